/*
 * Holds one OkHttp client, which other classes also use for their requests, with a 10 s connect
 * timeout and a 30 s read timeout. Two helpers turn the saved server setting into a base URL, and
 * a third saves a URL's body to a file. download blocks the calling thread.
 */
package app.install;

import android.content.Context;
import android.util.Log;

import com.dalrevex.hybrid.game.debugger.utils.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * HTTP helpers for the IDE's debug server and the vendor's servers.
 */
public class DebugServerUtils {
    public static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    /**
     * The debug server as entered in the settings, for example "192.168.1.5:12306".
     */
    public static String getServerAddress(Context context) {
        return AppUtils.getServer(context);
    }

    /**
     * The debug server's base URL, "" when none is set.
     */
    public static String getDebugServer(Context context) {
        String server = getServerAddress(context);
        if (server.isEmpty() || server.startsWith("http://") || server.startsWith("https://")) {
            return server;
        }
        return "http://" + server;
    }

    /**
     * Saves url into file; false for any failure.
     */
    public static boolean download(String url, File file) {
        Response response = null;
        try {
            response = client.newCall(new Request.Builder().url(url).build()).execute();
            if (!response.isSuccessful()) {
                Log.e("DebugServerUtils", "download " + url + ": " + response.code());
                return false;
            }
            // This is reached only for a 2xx status. The whole body is read into memory and
            // written in one call.
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(response.body().bytes());
            } finally {
                AppUtils.closeQuietly(out);
            }
            return true;
        } catch (IOException | IllegalArgumentException e) {
            Log.e("DebugServerUtils", "download " + url, e);
            return false;
        } finally {
            // Closing the response in finally releases the connection on every path, including the
            // early false return.
            AppUtils.closeQuietly(response);
        }
    }
}
