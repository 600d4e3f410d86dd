/*
 * Runs pm and am commands as separate processes off the calling thread and reports a pass or fail
 * result through a listener. The static helpers build argument arrays and hand them to execute,
 * which starts a new ShellTask. The task runs the process in doInBackground, reads stdout and then
 * stderr to the end, and waits for the exit code. It counts as success only when either stream's
 * joined text equals "Success", ignoring case. The listener is then called from onPostExecute, on
 * the thread AsyncTask delivers results to.
 */
package com.dalrevex.hybrid.game.debugger.utils;

import android.content.ComponentName;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class Shell {

    private static final String TAG = "Shell";

    /**
     * A new task is built on every call because an AsyncTask instance can be executed only once.
     * The commands go to Runtime.exec as separate arguments, so no shell parses or splits them.
     */
    public static void execute(ShellTaskFinishListener listener, String... commands) {

        ShellTask task = new ShellTask(listener, commands);
        task.execute();
    }

    public static void clearData(ShellTaskFinishListener listener, String pkgName) {

        execute(listener, "pm", "clear", pkgName);
    }

    public static void uninstall(ShellTaskFinishListener listener, String pkgName) {

        execute(listener, "pm", "uninstall", pkgName);
    }

    public static void startActivity(ShellTaskFinishListener listener, ComponentName cn) {

        // flattenToShortString gives the package/class form that the -n option of am start takes.
        execute(listener, "am", "start", "-n", cn.flattenToShortString());
    }

    public interface ShellTaskFinishListener {
        void onShellTaskFinished(boolean isSuccess);
    }

    /**
     * 使用异步任务去执行命令行命令
     */
    private static class ShellTask extends AsyncTask<Void, Void, Boolean> {
        private String[] mCommands;
        private ShellTaskFinishListener mListener;

        public ShellTask(ShellTaskFinishListener listener, String ... commands) {
            mCommands = commands;
            mListener = listener;
        }

        @Override
        protected Boolean doInBackground(Void ... p) {
            // A null or empty command array reports failure without starting any process.
            if (mCommands == null || mCommands.length <= 0) {
                return false;
            }

            Process process;
            BufferedReader bufferedReader = null, errorReader = null;
            StringBuilder msg = new StringBuilder();
            StringBuilder errMsg = new StringBuilder();
            try {
                process = Runtime.getRuntime().exec(mCommands);
                bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                errorReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));

                String s;
                // Lines are joined with no separators, so the later check matches only when
                // "Success" is the whole output. Stdout is drained completely before stderr is
                // read.
                while ((s = bufferedReader.readLine()) != null) {
                    msg.append(s);
                }
                while ((s = errorReader.readLine()) != null) {
                    errMsg.append(s);
                }

                // A nonzero exit status is only logged; the result still depends on the output
                // text alone.
                int nStatus = process.waitFor();
                if (nStatus != 0) {
                    Log.e(TAG, "waitFor exit value = " + nStatus);
                }

                Log.d(TAG, "msg = " + msg + ", errMsg = " + errMsg);
                if ("Success".equalsIgnoreCase(errMsg.toString())
                        || "Success".equalsIgnoreCase(msg.toString())) {
                    return true;
                }
            } catch (IOException e) {
                Log.d(TAG, "ShellTask IOException: ", e);
            } catch (InterruptedException e) {
                Log.d(TAG, "ShellTask InterruptedException: ", e);
            } finally {
                if (errorReader != null) {
                    try {
                        errorReader.close();
                    } catch (IOException e) {
                        // Ignore
                    }
                }
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (IOException e) {
                        // Ignore
                    }
                }
            }

            // Reached after an IO or interrupt exception, or when neither stream is exactly
            // "Success".
            return false;
        }

        @Override
        protected void onPostExecute(Boolean isSuccess) {
            super.onPostExecute(isSuccess);
            // With a null listener the result is computed but dropped.
            if (mListener != null) {
                mListener.onShellTaskFinished(isSuccess);
            }
        }
    }

}
