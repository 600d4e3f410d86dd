/*
 * Shows a fragment layout with an engine-type radio group and launches a game package by starting
 * an activity for the vendor launch action. The radio listener stores the chosen engine in
 * mEngineType, which the launch later reads when it builds the query-string path. debugPackage and
 * the public launchPackage both check the package name and then share the private launchPackage:
 * the first passes the given server, the second an empty one. Debug options are read from
 * PreferenceUtils at each launch, so preference changes apply to the next launch.
 */
package com.dalrevex.hybrid.game.debugger.vendor.xiaomi;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.dalrevex.hybrid.game.debugger.R;
import com.dalrevex.hybrid.game.debugger.fragment.GameFragment;
import com.dalrevex.hybrid.game.debugger.utils.AppUtils;
import com.dalrevex.hybrid.game.debugger.utils.PreferenceUtils;
import com.dalrevex.hybrid.game.debugger.vendor.VendorConfigs;

public class GameFragmentXiaomi extends GameFragment {
    private static final String TAG = "GameFragmentXiaomi";

    private static final String ENGINE_TYPE_COCOS = "cocos";
    private static final String ENGINE_TYPE_UNITY = "unity";
    private static final String ENGINE_TYPE_WEBVIEW = "webview";
    private static final String KEY_ENGINE_TYPE = "engineType";
    private static final String KEY_USE_VCONSOLE = "useVConsole";
    private static final String KEY_WAITING_DEBUGGER = "waitingDebugger";
    private static final String KEY_USE_ANALYZER = "use_analyzer";
    private static final String EXTRA_FROM_DEBUGGER = "EXTRA_FROM_DEBUGGER";
    private static final String EXTRA_WEB_DEBUG_ENABLED = "WEB_DEBUG_ENABLED";

    /**
     * Stays unity until the radio group reports a change. Any checked id other than the cocos
     * button also maps to unity, so this file never sets webview.
     */
    private String mEngineType = ENGINE_TYPE_UNITY;

    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup container) {
        View contentView = inflater.inflate(R.layout.game_content_main_xiaomi, container,
                false);
        setupEngineType(contentView);

        return contentView;
    }

    private void setupEngineType(View view) {
        RadioGroup radioGroup = view.findViewById(R.id.radioGroupEngineType);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.radioCocos) {
                    mEngineType = ENGINE_TYPE_COCOS;
                } else { // Unity
                    mEngineType = ENGINE_TYPE_UNITY;
                }
            }
        });
    }

    @Override
    protected boolean debugPackage(String packageName, String server, boolean showDialog,
                                   Bundle bundle) {
        // An empty or null name returns false without launching. The showDialog and bundle
        // arguments are not used.
        if (TextUtils.isEmpty(packageName)) {
            Log.e(TAG, "Invalid package: " + packageName);
            return false;
        }

        Context context = getActivity();
        try {
            launchPackage(context, packageName, server);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "debugPackage ActivityNotFoundException", e);
            return false;
        }
        return true;
    }

    @Override
    public void launchPackage(String packageName, Bundle bundle) {
        if (TextUtils.isEmpty(packageName)) {
            Log.e(TAG, "Invalid package: " + packageName);
            return;
        }

        Context context = getActivity();
        // The public launch passes no server, so DEBUG_SERVER is an empty string.
        launchPackage(context, packageName, "");
    }

    private void launchPackage(Context context, String packageName, String server) {
        boolean isUseAdb = PreferenceUtils.isUseADB(context);
        boolean waitingDebugger = PreferenceUtils.isWaitDevTools(context);

        Intent intent = new Intent(VendorConfigs.getLaunchAction());
        intent.putExtra("EXTRA_APP", packageName);
        intent.putExtra("EXTRA_MODE", 4);
        intent.putExtra("ENABLE_DEBUG", true);
        intent.putExtra("DEBUG_PACKAGE", packageName);
        // The serial number is sent only in ADB mode and is an empty string otherwise.
        intent.putExtra("DEBUG_SERIAL_NUMBER", isUseAdb ? AppUtils.getSerialNumber() : "");
        intent.putExtra("DEBUG_SERVER", server);
        intent.putExtra("DEBUG_USE_ADB", isUseAdb);

        boolean shouldReload = PreferenceUtils.shouldReloadPackage(context);
        boolean isAuditTest = PreferenceUtils.isAuditTest(context);
        boolean isDebugMode = PreferenceUtils.isDebugMode(context);

        // EXTRA_APP and EXTRA_MODE were already put above; putting the same key again replaces the
        // earlier value, here with an identical one.
        intent.putExtra("EXTRA_APP", packageName);
        intent.putExtra("EXTRA_PATH", buildExtraPath(mEngineType, isAuditTest, waitingDebugger,
                isDebugMode));
        intent.putExtra("EXTRA_MODE", 4);
        intent.putExtra("SHOULD_RELOAD", shouldReload);
        intent.putExtra(EXTRA_WEB_DEBUG_ENABLED, isDebugMode);
        intent.putExtra(EXTRA_FROM_DEBUGGER, true);
        // NEW_TASK makes the game start in its own task instead of on the debugger's back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private String buildExtraPath(String engineType, boolean isAuditTest, boolean waitingDebugger,
                                  boolean isDebugMode) {
        // The useVConsole flag comes from the audit-test preference and use_analyzer from debug
        // mode. For example, cocos with audit false, waiting true and debug false gives
        // "/?engineType=cocos&useVConsole=false&waitingDebugger=true&use_analyzer=false".
        return "/" + "?" +
                KEY_ENGINE_TYPE + "=" + getEngineType(engineType) + "&" +
                KEY_USE_VCONSOLE + "=" + isAuditTest + "&" +
                KEY_WAITING_DEBUGGER + "=" + waitingDebugger + "&" +
                KEY_USE_ANALYZER + "=" + isDebugMode;
    }

    /**
     * Turns the stored engine into a known lowercase name and falls back to unity for anything
     * else.
     */
    private String getEngineType(String engineType) {
        if (TextUtils.isEmpty(engineType)) {
            return ENGINE_TYPE_UNITY;
        }

        // The match ignores case, so "COCOS" passes here and becomes "cocos" below, while an
        // unknown value such as "godot" becomes "unity".
        if (!engineType.equalsIgnoreCase(ENGINE_TYPE_WEBVIEW) &&
                !engineType.equalsIgnoreCase(ENGINE_TYPE_UNITY) &&
                !engineType.equalsIgnoreCase(ENGINE_TYPE_COCOS)) {
            return ENGINE_TYPE_UNITY;
        }

        return engineType.toLowerCase();
    }
}
