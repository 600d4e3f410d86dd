/*
 * Wraps android.util.Log so that every tag carries a shared prefix, which can include the app's
 * versionCode and a card name. Debug output is enabled only when the system property
 * persist.sys.log.ctrl reads "yes" at class load, or when DEBUG is true. Every other level always
 * logs.
 */
package com.dalrevex.hybrid.game.debugger.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Method;

public class LogUtils {

    private static final String TAG = "LogUtils";
    private static final String TAG_BASE_PREFIX = "UnionGameDebug.";
    /**
     * Read once during class initialization, so changing the property later has no effect until
     * the process restarts.
     */
    private static final boolean isDLoggable = getSystemProperties("persist.sys.log.ctrl", "no")
            .equals("yes");
    private static final boolean DEBUG = false;

    private static String VERSION_CODE = "";
    /**
     * Starts as the base prefix until appendTagPrefix succeeds.
     */
    private static String TAG_PREFIX = TAG_BASE_PREFIX;

    /**
     * Calls the hidden SystemProperties.get(String) by reflection. Any failure or empty value
     * returns defaultValue; for example, an unset property gives "" and so the default.
     */
    public static String getSystemProperties(String key, String defaultValue) {
        String retValue = defaultValue;
        try {
            Class<?> spClass = Class.forName("android.os.SystemProperties");
            Method method = spClass.getMethod("get", String.class);
            retValue = (String) method.invoke(null, key);
        } catch (Exception e) {
            Log.e(TAG, "get system properties failed.", e);
        } catch (NoSuchMethodError e) {
            Log.e(TAG, "get system properties failed.no such method", e);
        }
        if (retValue == null || retValue.length() == 0) {
            retValue = defaultValue;
        }
        return retValue;
    }

    /**
     * Caches the versionCode in VERSION_CODE. A failed lookup leaves it empty, so the next call
     * tries again.
     */
    private static String getVersionCode(Context ctx){
        if(TextUtils.isEmpty(VERSION_CODE)){
            try {
                Context context = ctx.getApplicationContext();
                PackageManager manager = context.getPackageManager();
                PackageInfo info = manager.getPackageInfo(ctx.getPackageName(), 0);
                VERSION_CODE = String.valueOf(info.versionCode);
            } catch (Exception e) {
                LogUtils.e(TAG,"getVersionCode failed",e);
            }
        }
        return VERSION_CODE;
    }
    /**
     * Leaves the prefix unchanged if the versionCode is unknown. For example, versionCode 120
     * gives "120_UnionGameDebug.".
     */
    public static void appendTagPrefix(Context ctx) {
        if(!TextUtils.isEmpty(getVersionCode(ctx))){
            TAG_PREFIX = String.format("%s_%s",getVersionCode(ctx),TAG_BASE_PREFIX);
        }
    }

    /**
     * Inserts the card after the versionCode, as in "120_mycard_UnionGameDebug.". Each call
     * replaces the prefix rather than adding to it.
     */
    public static void appendTagPrefix(Context ctx, String card) {
        if(!TextUtils.isEmpty(getVersionCode(ctx))){
            TAG_PREFIX = String.format("%s_%s_%s",getVersionCode(ctx),card,TAG_BASE_PREFIX);
        }
    }

    public static boolean isDebug() {
        return isDLoggable || DEBUG;
    }

    /**
     * Debug messages are dropped unless isDebug() would return true.
     */
    public static void d(String tag, String msg) {
        if (isDLoggable || DEBUG) {
            Log.d(TAG_PREFIX + tag, msg);
        }
    }

    public static void d(String tag, String msg, Throwable e) {
        if (isDLoggable || DEBUG) {
            Log.d(TAG_PREFIX + tag, msg, e);
        }
    }

    public static void i(String tag, String msg) {
        Log.i(TAG_PREFIX + tag, msg);
    }

    public static void i(String tag, String msg, Throwable e) {
        Log.i(TAG_PREFIX + tag, msg, e);
    }

    public static void w(String tag, String msg) {
        Log.w(TAG_PREFIX + tag, msg);
    }

    public static void w(String tag, String msg, Throwable e) {
        Log.w(TAG_PREFIX + tag, msg, e);
    }

    public static void v(String tag, String msg) {
        Log.v(TAG_PREFIX + tag, msg);
    }

    public static void v(String tag, String msg, Throwable e) {
        Log.v(TAG_PREFIX + tag, msg, e);
    }

    public static void e(String tag, String msg) {
        Log.e(TAG_PREFIX + tag, msg);
    }

    public static void e(String tag, String msg, Throwable e) {
        Log.e(TAG_PREFIX + tag, msg, e);
    }

    public static void wtf(String tag, String msg) {
        Log.wtf(TAG_PREFIX + tag, msg);
    }

    public static void wtf(String tag, String msg, Throwable e) {
        Log.wtf(TAG_PREFIX + tag, msg, e);
    }
}
