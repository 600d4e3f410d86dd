/*
 * Customises the shared game screen for one vendor's runtime: it hides the ad test controls and
 * starts games through the vendor launch action with debug flags read from preferences.
 * debugPackage starts a session that connects back to a debug server. launchPackage starts a local
 * package and forwards its subpackage list, decoded from JSON. Both mark the intent as coming from
 * this debugger with the local-install type and pass the package file path from the extra bundle.
 * One-shot preferences are cleared only after the activity has started.
 */
package com.dalrevex.hybrid.game.debugger.vendor.honor;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalrevex.hybrid.game.debugger.fragment.GameFragment;
import com.dalrevex.hybrid.game.debugger.utils.AppUtils;
import com.dalrevex.hybrid.game.debugger.utils.GsonUtils;
import com.dalrevex.hybrid.game.debugger.utils.PreferenceUtils;
import com.dalrevex.hybrid.game.debugger.vendor.VendorConfigs;
import com.dalrevex.hybrid.game.debugger.vendor.honor.bean.SubpackageInfo;

import java.util.ArrayList;

public class GameFragmentHonor extends GameFragment {

    // 游戏DEBUG的配置选项类型
    // rt_game_debug_option_enable_fps (boolean)
    public static final String KEY_GAME_DEBUG_OPTION_ENABLE_FPS = "rt_game_debug_option_enable_fps";
    // rt_game_debug_option_enable_v_console (boolean)
    public static final String KEY_GAME_DEBUG_OPTION_ENABLE_V_CONSOLE = "rt_game_debug_option_enable_v_console";
    // rt_game_debug_option_enable_debugger_waiting (boolean)
    public static final String KEY_GAME_DEBUG_OPTION_ENABLE_DEBUGGER_WAITING = "rt_game_debug_option_enable_debugger_waiting";
    /**
     * These extra keys are read by the launched runtime, so renaming any of them breaks the
     * contract with that receiver.
     */
    public static final String KEY_GAME_DEBUG_OPTION_ENABLE_DEBUGGER_PORT = "rt_game_debug_option_enable_debugger_port";
    public static final String EXTRA_FROM_DEBUGGER = "EXTRA_FROM_DEBUGGER";
    public static final String EXTRA_DEBUGGER_RPK_PATH = "EXTRA_DEBUGGER_RPK_PATH";

    private static final String TAG = "GameFragmentHonor";
    //本地安装
    public static final int DEBUGGER_TYPE_LOCAL_INSTALL = 1;
    //扫码安装
    public static final int DEBUGGER_TYPE_SCAN_INSTALL = 2;

    /**
     * Carries one of the DEBUGGER_TYPE values; both launch paths in this class always send
     * DEBUGGER_TYPE_LOCAL_INSTALL.
     */
    public static final String EXTRA_FROM_DEBUGGER_INSTALL_TYPE = "EXTRA_FROM_DEBUGGER_INSTALL_TYPE";
    public static final String EXTRA_FROM_DEBUGGER_SUBPACKAGES = "EXTRA_FROM_DEBUGGER_SUBPACKAGES";

    /**
     * These keys are read from the caller's Bundle, not written to the intent: path holds the
     * package file path and subpackages_json holds a JSON array of SubpackageInfo.
     */
    public static final String EXTRA_RPK_PATH = "path";
    public static final String EXTRA_SUBPACKAGES_JSON = "subpackages_json";

    @Override
    protected View setupViews(LayoutInflater inflate, ViewGroup container) {
        View mainView = super.setupViews(inflate, container);
        // INVISIBLE rather than GONE keeps the space these views take, so the rest of the layout
        // does not shift.
        mTvAdTestSwitch.setVisibility(View.INVISIBLE);
        mAdTestSwitch.setVisibility(View.INVISIBLE);
        return mainView;
    }

    @Override
    protected boolean debugPackage(String pkg, String server, boolean showHint, Bundle extra) {
        Log.d(TAG, "debugPackage: " + pkg + ", " + server);
        // Each option is read once per call, so a change made after this point only affects the
        // next launch.
        boolean useADB = PreferenceUtils.isUseADB(getActivity());
        boolean waitDevTools = PreferenceUtils.isWaitDevTools(getActivity());
        boolean auditTest = PreferenceUtils.isAuditTest(getActivity());
        Intent intent = new Intent(VendorConfigs.getLaunchAction());
        intent.putExtra("EXTRA_APP", pkg);
        intent.putExtra("EXTRA_MODE", 4);
        intent.putExtra("ENABLE_DEBUG", true);
        intent.putExtra("DEBUG_PACKAGE", pkg);
        // The serial number is sent only in ADB mode; otherwise the extra is an empty string.
        intent.putExtra("DEBUG_SERIAL_NUMBER", useADB ? AppUtils.getSerialNumber() : "");
        intent.putExtra("DEBUG_SERVER", server);
        intent.putExtra("DEBUG_USE_ADB", useADB);
        intent.putExtra("DEBUG_WAIT_DEVTOOLS", waitDevTools);
        intent.putExtra("DEBUG_PLATFORM_VERSION_CODE", mUsedPlatformVersionCode);
        intent.putExtra("GAME_DEBUG_OPEN", true);
        intent.putExtra("GAME_UPDATE_ENABLE", PreferenceUtils.isUpdateMode(getActivity()));
        intent.putExtra("DEBUG_CLOUD_TEST", PreferenceUtils.isCloudTest(getActivity()));
        String path = "/";

        // The debug parameters are appended to the root path "/", and the combined string goes out
        // as EXTRA_PATH alongside the same values sent as separate extras.
        String debugParams = appendDebugParams(path, server, pkg,
                useADB ? AppUtils.getSerialNumber() : "", useADB,
                mUsedPlatformVersionCode, waitDevTools);
        intent.putExtra("EXTRA_PATH", debugParams);
        // FLAG_ACTIVITY_NEW_TASK opens the game in its own task instead of on top of the debugger.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(KEY_GAME_DEBUG_OPTION_ENABLE_DEBUGGER_WAITING, waitDevTools);
        // The audit test preference is what sets the V_CONSOLE option key here.
        intent.putExtra(KEY_GAME_DEBUG_OPTION_ENABLE_V_CONSOLE, auditTest);

        intent.putExtra(EXTRA_FROM_DEBUGGER, true);
        intent.putExtra(EXTRA_FROM_DEBUGGER_INSTALL_TYPE, DEBUGGER_TYPE_LOCAL_INSTALL);
        // A null extra only drops the package path; the launch still goes ahead.
        if (extra != null) {
            String rpkPath = extra.getString(EXTRA_RPK_PATH);
            intent.putExtra(EXTRA_DEBUGGER_RPK_PATH, rpkPath);
            Log.i(TAG, "debugPackage: " + rpkPath);
        } else {
            Log.e(TAG, "debugPackage: null of bundle");
        }
        try {
            startActivity(intent);
            // Wait-devtools and cloud test are reset only after a successful start, so each
            // applies to a single debug launch; if the start fails, they stay set for a retry.
            PreferenceUtils.setWaitDevTools(getActivity(), false);
            PreferenceUtils.setCloudTest(getActivity(), false);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "debugPackage ActivityNotFoundException", e);
        }
        // Returning false tells the caller that no activity handled the launch action.
        return false;
    }


    @Override
    public void launchPackage(String pkg, Bundle extra) {
        Log.d(TAG, "launchPackage: " + pkg);
        // An empty package name ends the call before any intent is built.
        if (TextUtils.isEmpty(pkg)) {
            Log.e(TAG, "Invalid package: " + pkg);
            return;
        }

        boolean auditTest = PreferenceUtils.isAuditTest(getActivity());
        boolean shouldReload = PreferenceUtils.shouldReloadPackage(getActivity());
        Intent intent = new Intent(VendorConfigs.getLaunchAction());
        intent.putExtra("EXTRA_APP", pkg);
        intent.putExtra("EXTRA_MODE", 4);
        intent.putExtra("SHOULD_RELOAD", shouldReload);
        intent.putExtra("GAME_DEBUG_OPEN", true);
        intent.putExtra("ENABLE_DEBUG", true);
        // Audit test is always sent as disabled here; the preference reaches the runtime only
        // through the V_CONSOLE key below.
        intent.putExtra("GAME_AUDIT_TEST_ENABLE", false);
        intent.putExtra("GAME_UPDATE_ENABLE", PreferenceUtils.isUpdateMode(getActivity()));
        intent.putExtra("DEBUG_CLOUD_TEST", PreferenceUtils.isCloudTest(getActivity()));
        intent.putExtra(EXTRA_FROM_DEBUGGER_INSTALL_TYPE, DEBUGGER_TYPE_LOCAL_INSTALL);
        intent.putExtra(KEY_GAME_DEBUG_OPTION_ENABLE_V_CONSOLE, auditTest);
        String path = extra.getString(EXTRA_RPK_PATH);
        intent.putExtra(EXTRA_DEBUGGER_RPK_PATH, path);
        intent.putExtra(EXTRA_FROM_DEBUGGER, true);


        //多包
        extra.getString("EXTRA_PATH");
        // A missing key yields an empty string, which leaves infoList empty, so the intent always
        // carries a list and never null.
        String subpackage = extra.getString(EXTRA_SUBPACKAGES_JSON, "");
        ArrayList<SubpackageInfo> infoList = new ArrayList<>();
        if (!TextUtils.isEmpty(subpackage)) {
            Log.i(TAG, "subpackage: " + subpackage.toString());
            Object parsed = GsonUtils.gsonToList(subpackage, SubpackageInfo.class);
            // Only an ArrayList result is accepted; any other type returned by the parser leaves
            // the empty list in place.
            if (parsed instanceof ArrayList) {
                infoList = (ArrayList) parsed;
            }
        }
        // The list goes in as a Serializable extra, so every SubpackageInfo element must itself be
        // serializable for the intent to be delivered.
        intent.putExtra(EXTRA_FROM_DEBUGGER_SUBPACKAGES, infoList);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
            // Unlike debugPackage, this path clears only cloud test; wait-devtools is neither read
            // nor reset here.
            PreferenceUtils.setCloudTest(getActivity(), false);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "debugPackage ActivityNotFoundException", e);
        }

    }


}
