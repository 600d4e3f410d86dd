/*
 * Supplies the debug core config and APKs. fetchConfig reads the remote JSON and saves it to the
 * app cache, getLocalConfig reads that cache or else a bundled asset, and download fetches one
 * core APK into the public Downloads folder. Failures become an empty config or a null file
 * instead of exceptions.
 */
package com.dalrevex.hybrid.game.debugger.utils;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.dalrevex.hybrid.game.debugger.GameDebuggerApplication;
import com.dalrevex.hybrid.game.debugger.pm.DebugCoreConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class DebugCoreUtils {
    private static final String TAG = "DebugCoreUtils";
    private static final String PREFFIX = "debug_core_";
    private static final String SUFFIX = ".apk";
    private static final String DEBUG_CORE_PACKAGE_NAME_PREFIX = "org.hapjs.debug.core.v";
    private static final String DEBUG_CORE_CONFIG = "debug_core.json";

    /**
     * For example, 1040 gives org.hapjs.debug.core.v1040. DebugCoreManager uses this name to check
     * which cores are installed.
     */
    public static String getPackageName(int versionCode) {
        return DEBUG_CORE_PACKAGE_NAME_PREFIX + versionCode;
    }

    public static DebugCoreConfig fetchConfig() {
        String url = "https://statres.example/tool/release/debugcore/" + DEBUG_CORE_CONFIG;
        Request request = new Request.Builder()
                .url(url)
                .build();
        try {
            Response response = HttpUtils.getOkHttpClient().newCall(request).execute();
            // A non-200 reply closes the response and falls through to the empty config, leaving
            // the cached file untouched.
            if (response.code() != 200) {
                Log.w(TAG, "response error: " + response.code());
                response.close();
            } else {
                ResponseBody body = response.body();
                String json = body.string();
                // The raw JSON is cached before parsing, so getLocalConfig can reuse it later.
                File configFile = getCacheConfigFile();
                FileUtils.saveToFile(json, configFile);
                return DebugCoreConfig.parse(json);
            }
        } catch (IOException e) {
            Log.e(TAG, "fetchConfig: ", e);
        }

        return DebugCoreConfig.empty();
    }

    private static File getCacheConfigFile() {
        // Uses the application singleton's Context, so no caller has to supply one.
        return new File(GameDebuggerApplication.getInstance().getContext().getCacheDir(), DEBUG_CORE_CONFIG);
    }

    public static DebugCoreConfig getLocalConfig(Context context) {
        // cache first
        File cacheConfigFile = getCacheConfigFile();
        // An unreadable cache falls through to the bundled asset rather than returning empty.
        if (cacheConfigFile.exists()) {
            try {
                String json = FileUtils.readFileAsString(cacheConfigFile.getAbsolutePath());
                return DebugCoreConfig.parse(json);
            } catch (IOException e) {
                Log.e(TAG, "fail to get local config file", e);
            }
        }

        // assets file second
        StringBuilder json = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(DEBUG_CORE_CONFIG), "utf-8"))) {
            String line = "";
            while ((line = reader.readLine()) != null) {
                json.append(line);
            }
        } catch (IOException e) {
            Log.e(TAG, "fail to get local config", e);
            return DebugCoreConfig.empty();
        }
        return DebugCoreConfig.parse(json.toString());
    }

    /**
     * Returns null when server is empty, the temp file can't be created, or the transfer fails.
     * The URL is server + platform + "/" + PREFFIX + apk version + SUFFIX, so server must end with
     * a separator. For example, platform 1040 and apk 7 give <server>1040/debug_core_7.apk.
     */
    public static File download(int platformVersionCode, int apkVersionCode, String server) {
        if (TextUtils.isEmpty(server)) {
            return null;
        }

        final File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (downloadDir != null && !downloadDir.exists()) {
            downloadDir.mkdirs();
        }

        final File apkFile;
        try {
            // createTempFile gives each download a unique name, so repeated downloads don't
            // overwrite each other. With a null directory, Java uses its default temp directory.
            apkFile = File.createTempFile("debug-core", SUFFIX, downloadDir);
        } catch (IOException e) {
            Log.e(TAG, "download: ", e);
            return null;
        }

        String url = server + platformVersionCode + "/" + PREFFIX + apkVersionCode + SUFFIX;
        boolean ret = HttpUtils.downloadFile(url, apkFile);
        if (!ret) {
            Log.e(TAG, "download: fail");
            return null;
        }
        return apkFile;
    }

}
