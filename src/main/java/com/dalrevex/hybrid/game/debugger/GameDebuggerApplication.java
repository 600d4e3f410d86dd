/*
 * Application that publishes itself through a static instance, works out the current process name
 * and, only in the main process, hands itself to DebugCoreManager; in every process it then pins
 * the font scale to 1.0.
 */
package com.dalrevex.hybrid.game.debugger;

import com.dalrevex.hybrid.game.debugger.utils.AppUtils;

import android.app.Application;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.Log;

import app.install.DebugCoreManager;

import java.io.IOException;
import java.util.Locale;

public class GameDebuggerApplication extends Application {

    public static GameDebuggerApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // 初始化ProcessUtils
        if (AppUtils.processName == null) {
            int myPid = android.os.Process.myPid();
            // For pid 1234 this reads /proc/1234/cmdline, which holds the process name followed by
            // a NUL.
            String cmdlinePath = String.format(Locale.US, "/proc/%d/cmdline", myPid);
            String name;
            try {
                name = AppUtils.readFileAsString(cmdlinePath);
                // The cmdline content is terminated by a NUL character.
                int end = name.indexOf(0);
                if (end >= 0) {
                    name = name.substring(0, end);
                }
            } catch (IOException e) {
                Log.e("ProcessUtils", "Fail to read cmdline: " + cmdlinePath, e);
                name = null;
            }
            // The name is cached even when null, and a null or empty name aborts startup with a
            // RuntimeException.
            AppUtils.processName = name;
            if (name == null || name.isEmpty()) {
                throw new RuntimeException("Can't get current process name: " + AppUtils.processName);
            }
        }
        String processName = AppUtils.processName;
        Log.i("GameDebuggerApplication", " onCreate");
        // Only the process named exactly after the package initializes the debug core; a process
        // such as package:remote skips it.
        if (getPackageName().equals(processName)) {
            Log.i("GameDebuggerApplication", " DebugCoreManager.getInstance().initialize");
            DebugCoreManager debugCoreManager = DebugCoreManager.InstanceHolder.INSTANCE;
            // context is set before message 1 is sent, so the handler can use it.
            debugCoreManager.context = instance;
            debugCoreManager.handler.obtainMessage(1).sendToTarget();
        }

        Resources resources = getResources();
        Configuration configuration = resources.getConfiguration();
        // A font scale of 1.0 makes sp-sized text ignore the system font size setting for these
        // resources.
        configuration.fontScale = 1.0f;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    public static synchronized GameDebuggerApplication getInstance() {
        return instance;
    }

}
