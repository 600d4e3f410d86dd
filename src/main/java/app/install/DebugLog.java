/*
 * Wraps android.util.Log so that every tag gets a shared "UnionGameDebug." prefix. Debug output is
 * switched on or off by a system property, read once by reflection when the class loads.
 */
package app.install;

import android.util.Log;

public class DebugLog {
    private static final String TAG = "UnionGameDebug";
    public static final boolean debugEnabled;

    static {
        String value = "no";
        try {
            // SystemProperties is a hidden class, so it is reached by reflection; any failure
            // leaves the value "no".
            Object obj = Class.forName("android.os.SystemProperties").getMethod("get", String.class)
                    .invoke(null, "persist.sys.log.ctrl");
            if (obj != null) {
                value = (String) obj;
            }
        } catch (Exception e) {
            Log.e("LogUtils", "get system properties failed.", e);
            value = "no";
        } catch (NoSuchMethodError e2) {
            Log.e("LogUtils", "get system properties failed.no such method", e2);
            value = "no";
        }

        // A null or empty property value falls back to "no".
        if (value == null || value.length() == 0) {
            value = "no";
        }

        // Only the exact, case-sensitive string "yes" enables debug logging, and the setting stays
        // fixed for the life of the process.
        debugEnabled = "yes".equals(value);
    }

    public static void logDebug(String tag, String message) {
        // Debug output only when persist.sys.log.ctrl is "yes".
        if (debugEnabled) {
            Log.d(TAG + "." + tag, message);
        }
    }

    public static void logException(String tag, String message, Throwable e) {
        Log.e(TAG + "." + tag, message, e);
    }

    public static void logError(String tag, String message) {
        Log.e(TAG + "." + tag, message);
    }

    public static void logInfo(String tag, String message) {
        Log.i(TAG + "." + tag, message);
    }

    public static void logWarning(String tag, String message) {
        Log.w(TAG + "." + tag, message);
    }
}
