/*
 * Game fragment variant that hides the ad test layout and starts the game engine with an Intent
 * built for VendorConfigs.getLaunchAction(). launchGame starts an installed package, and
 * startDebugging starts one attached to a debug server. Both read their switches from AppUtils
 * settings on the host context and pass on the rpk path and subpackage JSON from the given Bundle.
 * After a successful start they clear some of those settings, so those switches apply to one
 * launch only.
 */
package game.debug;

import com.dalrevex.hybrid.game.debugger.utils.AppUtils;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import game.debugger.ui.GameFragment;
import game.vendor.VendorConfigs;

public class HonorGameFragment extends GameFragment {

    private static final String TAG = "GameFragmentHonor";

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        // The base view is built by super first, and the ad test layout is then removed from view
        // with GONE.
        View contentView = super.createContentView(inflater, container);
        adTestLayout.setVisibility(View.GONE);
        return contentView;
    }

    @Override
    public void launchGame(String pkgName, Bundle bundle) {
        Log.d(TAG, "launchPackage: " + pkgName);
        // An empty package name is logged and nothing is started.
        if (TextUtils.isEmpty(pkgName)) {
            Log.e(TAG, "Invalid package: " + pkgName);
            return;
        }
        boolean waitForDebug = AppUtils.isWaitDevTools(getHostContext());
        boolean vConsoleEnabled = AppUtils.isAuditTest(getHostContext());
        boolean shouldReload = AppUtils.shouldReloadPackage(getHostContext());
        final boolean shouldUpdate = AppUtils.isUpdateMode(getHostContext());
        final boolean isCloudDebug = AppUtils.isCloudTest(getHostContext());
        int miniGameDebugPort = 5086;
        Intent launchIntent = new Intent(VendorConfigs.getLaunchAction());
        launchIntent.putExtra("EXTRA_APP", pkgName);
        launchIntent.putExtra("EXTRA_MODE", 4);
        launchIntent.putExtra("SHOULD_RELOAD", shouldReload);
        launchIntent.putExtra("GAME_DEBUG_OPEN", true);
        launchIntent.putExtra("ENABLE_DEBUG", true);
        launchIntent.putExtra("GAME_AUDIT_TEST_ENABLE", false);
        launchIntent.putExtra("GAME_UPDATE_ENABLE", shouldUpdate);
        launchIntent.putExtra("DEBUG_CLOUD_TEST", isCloudDebug);
        launchIntent.putExtra("EXTRA_FROM_DEBUGGER_INSTALL_TYPE", 1);
        // The console switch comes from AppUtils.isAuditTest, while GAME_AUDIT_TEST_ENABLE is
        // always false in this intent.
        launchIntent.putExtra("rt_game_debug_option_enable_v_console", vConsoleEnabled);
        launchIntent.putExtra("rt_game_debug_option_enable_debugger_port", miniGameDebugPort);
        // bundle must be non-null here, because path and subpackages_json are read from it; the
        // latter defaults to null when absent.
        launchIntent.putExtra("EXTRA_DEBUGGER_RPK_PATH", bundle.getString("path"));
        launchIntent.putExtra("EXTRA_FROM_DEBUGGER", true);
        String debugPath = bundle.getString("EXTRA_PATH");
        launchIntent.putExtra("EXTRA_FROM_DEBUGGER_SUBPACKAGES", bundle.getString("subpackages_json", null));
        launchIntent.putExtra("rt_game_debug_option_enable_debugger_waiting", waitForDebug);
        // The engine activity is started in a new task.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            launchIntent(launchIntent);
            // AppUtils.setCloudTest(getHostContext(), false) runs only after the activity starts; when no activity
            // is found it stays unchanged.
            AppUtils.setCloudTest(getHostContext(), false);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "debugPackage ActivityNotFoundException", e);
        }
    }
    /**
     * Start debugging
     */
    @Override
    public boolean startDebugging(String pkgName, String debugUrl, boolean isSubMode, Bundle bundle) {
        Log.d(TAG, "debugPackage: " + pkgName + ", " + debugUrl);
        final boolean useAdb = AppUtils.isUseADB(getHostContext());
        final boolean waitForDebug = AppUtils.isWaitDevTools(getHostContext());
        boolean vConsoleEnabled = AppUtils.isAuditTest(getHostContext());
        Intent launchIntent = new Intent(VendorConfigs.getLaunchAction());
        launchIntent.putExtra("EXTRA_APP", pkgName);
        launchIntent.putExtra("EXTRA_MODE", 4);
        launchIntent.putExtra("ENABLE_DEBUG", true);
        launchIntent.putExtra("DEBUG_PACKAGE", pkgName);
        // The serial number is sent only when ADB is used; otherwise an empty string goes into
        // DEBUG_SERIAL_NUMBER and into the built debug path.
        launchIntent.putExtra("DEBUG_SERIAL_NUMBER", useAdb ? AppUtils.getSerialNumber() : "");
        launchIntent.putExtra("DEBUG_SERVER", debugUrl);
        launchIntent.putExtra("DEBUG_USE_ADB", useAdb);
        launchIntent.putExtra("DEBUG_WAIT_DEVTOOLS", waitForDebug);
        launchIntent.putExtra("DEBUG_PLATFORM_VERSION_CODE", platformVersionCode);
        launchIntent.putExtra("GAME_DEBUG_OPEN", true);
        launchIntent.putExtra("GAME_UPDATE_ENABLE", AppUtils.isUpdateMode(getHostContext()));
        launchIntent.putExtra("DEBUG_CLOUD_TEST", AppUtils.isCloudTest(getHostContext()));
        // The same server, package, serial, ADB flag, platformVersionCode and wait flag sent as
        // extras are also passed to buildDebugUrl, and its result goes into EXTRA_PATH.
        String debugPath = buildDebugUrl("/", debugUrl, pkgName,
                useAdb ? AppUtils.getSerialNumber() : "",
                useAdb, platformVersionCode, waitForDebug);
        launchIntent.putExtra("EXTRA_PATH", debugPath);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        launchIntent.putExtra("rt_game_debug_option_enable_debugger_waiting", waitForDebug);
        launchIntent.putExtra("rt_game_debug_option_enable_v_console", vConsoleEnabled);
        launchIntent.putExtra("rt_game_debug_option_enable_debugger_port", 5086);
        launchIntent.putExtra("EXTRA_FROM_DEBUGGER", true);
        launchIntent.putExtra("EXTRA_FROM_DEBUGGER_INSTALL_TYPE", 1);
        // With a bundle the engine gets the rpk path, the subpackage JSON and
        // EXTRA_DIRECT_START_DEBUG false; without one it gets only EXTRA_DIRECT_START_DEBUG true.
        if(bundle != null){
            String path = bundle.getString("path");
            launchIntent.putExtra("EXTRA_DEBUGGER_RPK_PATH", path);
            launchIntent.putExtra("EXTRA_DIRECT_START_DEBUG", false);
            launchIntent.putExtra("EXTRA_FROM_DEBUGGER_SUBPACKAGES", bundle.getString("subpackages_json", null));
            Log.i(TAG, "debugPackage: " + path);
        }else{
            Log.i(TAG, "bundle is null");
            launchIntent.putExtra("EXTRA_DIRECT_START_DEBUG", true);
        }
        try {
            launchIntent(launchIntent);
            // The wait-for-devtools and cloud-test settings are cleared only after a successful
            // start, so a failed start keeps them for the next try.
            AppUtils.setWaitDevTools(getHostContext(), false);
            AppUtils.setCloudTest(getHostContext(), false);
            // true means an activity was found for the intent, not that a debug session connected.
            return true;
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "debugPackage ActivityNotFoundException", e);
            return false;
        }
    }


}
