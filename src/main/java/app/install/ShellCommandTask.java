/*
 * Runs one external command off the UI thread and reports whether it printed exactly "Success".
 * onPreExecute calls the callback's onReady, and doInBackground runs the command and reads its
 * output. onPostExecute then passes the boolean result to onResult on the UI thread.
 */
package app.install;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class ShellCommandTask extends AsyncTask<Void, Void, Boolean> {
    public StateCallback callback;
    public String[] commands = null;

    public ShellCommandTask(StateCallback callback, String... commands) {
        super();
        // The array goes straight to Runtime.exec as program and arguments, with no shell, so
        // pipes and redirects are not interpreted.
        this.commands = commands;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (callback != null)
            callback.onReady();
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        boolean result = false;
        // A null or empty command list reports false without starting a process.
        if (commands == null || commands.length <= 0)
            return false;

        BufferedReader errReader = null, inReader = null;
        StringBuilder msg = new StringBuilder();
        StringBuilder errMsg = new StringBuilder();

        try {
            Process proc = Runtime.getRuntime().exec(commands);

            inReader = new BufferedReader(new InputStreamReader(
                    proc.getInputStream()));
            errReader = new BufferedReader(new InputStreamReader(
                    proc.getErrorStream()));

            String line = null;

            while ((line = inReader.readLine()) != null) {
                // Lines are joined with no separator, so output spread over two lines can never
                // equal "Success".
                msg.append(line);
            }

            while ((line = errReader.readLine()) != null) {
                errMsg.append(line);
            }
            proc.waitFor();
            // A non-zero exit code is only logged; the result depends on the output text alone.
            if (proc.exitValue() != 0) {
                Log.e("Shell", "waitFor exit value = " + proc.exitValue());
            }
            Log.d("Shell", "msg = " + msg + ", errMsg = " + errMsg);
            // Either stream counts, and the match ignores case, so output of exactly success,
            // SUCCESS or Success gives true.
            if ("Success".equalsIgnoreCase(errMsg.toString())
                    || "Success".equalsIgnoreCase(msg.toString())) {
                result = true;
            }

        } catch (IOException e) {
            Log.d("Shell", "ShellTask IOException: ", e);
        } catch (InterruptedException e) {
            Log.d("Shell", "ShellTask InterruptedException: ", e);
        } finally {
            // Errors on close are ignored, since the result is already decided by this point.
            if (errReader != null) {
                try {
                    errReader.close();
                } catch (IOException e) {
                }
            }
            if (inReader != null) {
                try {
                    inReader.close();
                } catch (IOException e) {

                }
            }
        }

        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (callback != null)
            callback.onResult(result);
    }
}
