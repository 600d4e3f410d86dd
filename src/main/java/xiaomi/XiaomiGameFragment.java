/*
 * Drives debugging for this platform from the UI: it shows an engine-type radio group, builds a
 * query-string debug path from engineType and settings, and either hands launch parameters to the
 * shared AppDebugManager or starts the launch action directly. onActivityCreated packs target
 * package, server and flags into a Bundle and sends it as message 1006 on the manager's handler.
 * queueDebugLaunch runs a storage-permission check, deferring it in pendingTasks until onAttach
 * when no activity is attached, and after the permission result sends message 1010 with the
 * package. startDebugging and launchGame both go through launchDebugIntent.
 */
package xiaomi;

import com.dalrevex.hybrid.game.debugger.utils.AppUtils;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dalrevex.hybrid.game.debugger.R;
import com.dalrevex.hybrid.game.debugger.manager.AppDebugManager;
import game.debugger.ui.GameFragment;
import app.install.DebugServerUtils;
import app.install.PermissionRequester;
import game.vendor.VendorConfigs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class XiaomiGameFragment extends GameFragment {
    private static final String TAG = "GameFragmentXiaomi";

    /**
     * Set by EngineTypeListener and read whenever a debug path is built, so a change affects only
     * later launches.
     */
    public String engineType = "unity";

    /**
     * Guards pendingTasks, which queueDebugLaunch fills and onAttach drains.
     */
    public final Object lock = new Object();
    public final List<Runnable> pendingTasks = new ArrayList<>();

    //拼装调试路径
    public final String buildDebugPath(String engineType, boolean useVConsole, boolean waitingDebugger, boolean useAnalyzer) {
        // An empty or null value, or anything other than webview, unity or cocos compared ignoring
        // case, becomes "unity". Example: "Cocos" with useVConsole true and the others false gives
        // /?engineType=cocos&useVConsole=true&waitingDebugger=false&use_analyzer=false.
        String type = engineType;
        if (TextUtils.isEmpty(type)
                || (!engineType.equalsIgnoreCase("webview") && !engineType.equalsIgnoreCase("unity") && !engineType.equalsIgnoreCase("cocos"))) {
            type = "unity";
        }
        return "/"
                + "?"
                + "engineType" + "=" + type.toLowerCase()
                + "&"
                + "useVConsole" + "=" + useVConsole
                + "&"
                + "waitingDebugger" + "=" + waitingDebugger
                + "&"
                + "use_analyzer" + "=" + useAnalyzer;
    }

    //填充调试内容布局
    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        View view = super.createContentView(inflater, container);
        // Makes the superclass's engineTypeLayout visible and links the radio group to engineType
        // through EngineTypeListener.
        engineTypeLayout.setVisibility(View.VISIBLE);
        ((RadioGroup) view.findViewById(R.id.radioGroupEngineType)).setOnCheckedChangeListener(new EngineTypeListener(this));
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        //获取被调试包信息
        String targetPackage = AppUtils.getDebugPackage(getActivity());
        // These toasts only warn; an empty package or server is still put into the bundle below.
        if (TextUtils.isEmpty(targetPackage)) {
            Toast.makeText(getActivity(), R.string.toast_no_debuggable_package, Toast.LENGTH_SHORT).show();
        }
        //获取调试服务器地址
        String debugServer = DebugServerUtils.getDebugServer(getActivity());
        if (TextUtils.isEmpty(debugServer)) {
            Toast.makeText(getActivity(), R.string.toast_no_server, Toast.LENGTH_SHORT).show();
        }
        //构建调试模式和调试路径等参数
        String serialNumber = AppUtils.getSerialNumber();
        Activity context = getActivity();
        // A detached fragment stops here, before any AppUtils setting is read or a message is
        // sent.
        if (context == null) {
            Log.i(TAG, "note: activity that the fragment is attached to has been destroyed");
            return;
        }
        boolean useAdb = AppUtils.isUseADB(context);
        boolean reload = AppUtils.shouldReloadPackage(context);
        boolean waitingDebugger = false;
        boolean useVConsole = AppUtils.isAuditTest(context);
        boolean useAnalyzer = AppUtils.isDebugMode(context);
        Bundle pathParams = new Bundle();
        // waitingDebugger is fixed at false, so the path always carries waitingDebugger=false and
        // waitDevTools is false.
        pathParams.putString("path", buildDebugPath(engineType, useVConsole, waitingDebugger, useAnalyzer));
        pathParams.putString("EXTRA_APP", targetPackage);
        pathParams.putString("package", targetPackage);
        pathParams.putString("server", debugServer);
        pathParams.putString("debugTarget", null);
        pathParams.putBoolean("waitDevTools", waitingDebugger);
        pathParams.putBoolean("useADB", useAdb);
        // A null serial number is stored as an empty string.
        pathParams.putString("serialNumber", AppUtils.getSerialNumber() == null ? "" : AppUtils.getSerialNumber());
        pathParams.putInt("EXTRA_MODE", 4);
        pathParams.putBoolean("ENABLE_DEBUG", true);
        pathParams.putBoolean("WEB_DEBUG_ENABLED", useAnalyzer);
        pathParams.putBoolean("useAnalyzer", useAnalyzer);
        pathParams.putString("sentryTraceId", "");
        pathParams.putBoolean("SHOULD_RELOAD", reload);

        if (AppUtils.isUseADB(getActivity()) && (TextUtils.isEmpty(serialNumber))) {
            Log.i(TAG, "now using ADB type");
        }

        // On a device VendorConfigs does not report as this vendor, nothing is sent.
        if (!VendorConfigs.isXiaomiDevice()) {
            Log.e(TAG, "it isn't XIAOMI/REDMI device, but create xiaomi debug fragment");
            return;
        }
        // The cast throws ClassCastException if getInstance returns any other AppDebugManager
        // type.
        XiaomiAppDebugManager debugManager = (XiaomiAppDebugManager) AppDebugManager.getInstance(getActivity());
        // obj carries the two-element array of package and server, while setData attaches
        // pathParams.
        Message message = Message.obtain();
        message.what = 1006;
        message.obj = new String[]{targetPackage, debugServer};
        message.setData(pathParams);
        debugManager.handler.sendMessage(message);
    }

    //发送调试包名到调试管理器
    public static void sendDebugMessage(XiaomiGameFragment fragment, Context context, String targetPackage) {
        // Sends message 1010 on the manager's handler with the package name as obj.
        AppDebugManager xiaomiDebugManager = AppDebugManager.getInstance(context);
        xiaomiDebugManager.handler.obtainMessage(1010, targetPackage).sendToTarget();
    }

    /**
     * Checks READ_EXTERNAL_STORAGE for the host activity and, once the permissions are already
     * granted or the request is answered, sends the package to the debug manager through
     * sendDebugMessage. Each task holds the package name it was queued with.
     */
    public class StoragePermissionTask implements Runnable {
        public final String packageName;

        public StoragePermissionTask(String packageName) {
            this.packageName = packageName;
        }

        @Override
        public void run() {
            Activity activity = getActivity();
            // A task run while detached does nothing and is not queued again.
            if (activity == null) {
                return;
            }
            PermissionRequester requester = PermissionRequester.InstanceHolder.INSTANCE;
            String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE};
            PermissionRequester.PermissionCallback listener = new PermissionRequestListener(this, activity);
            PermissionRequester.PendingRequest request = new PermissionRequester.PendingRequest(listener);
            // The request is registered before the check, so its code can serve requestPermissions
            // or be unregistered at once when all are granted.
            int requestCode = requester.registerRequest(request);
            //记录各权限授予情况，收集未授予的权限
            List<String> missing = new ArrayList<>();
            // Each permission's current grant state is recorded in request.results, and the
            // ungranted ones are collected for the system request.
            for (String permission : permissions) {
                boolean granted = ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
                if (!granted) {
                    missing.add(permission);
                }
                request.results.put(permission, granted);
            }
            // When nothing is missing, the request is removed from the requester and its callback
            // runs at once with all-true results and allGranted true.
            if (missing.isEmpty()) {
                //已全部授予，直接回调
                boolean[] grantResults = new boolean[permissions.length];
                Arrays.fill(grantResults, true);
                PermissionRequester.PendingRequest pending = requester.unregisterRequest(requestCode);
                if (pending != null) {
                    pending.callback.onPermissionsResult(permissions, grantResults, true);
                }
            } else {
                // Only the missing permissions are asked for, under the requestCode from
                // registerRequest.
                ActivityCompat.requestPermissions(activity, missing.toArray(new String[missing.size()]), requestCode);
            }
        }

        /**
         * The debug message is sent on every result, granted or denied, since grantResults and
         * allGranted are not checked.
         */
        private class PermissionRequestListener implements PermissionRequester.PermissionCallback {
            private final Context activity;
            private final StoragePermissionTask outer;

            public PermissionRequestListener(StoragePermissionTask storagePermissionTask, Activity activity) {
                this.outer = storagePermissionTask;
                this.activity = activity;
            }

            @Override
            public void onPermissionsResult(String[] permissions, boolean[] grantResults, boolean allGranted) {
                sendDebugMessage(XiaomiGameFragment.this, this.activity, this.outer.packageName);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Tasks queued before attachment run here, under lock, in the order queueDebugLaunch added
        // them; clearing afterwards keeps any from running twice.
        synchronized (lock) {
            for (Runnable task : pendingTasks) {
                task.run();
            }

            pendingTasks.clear();
        }
    }

    @Override
    public void queueDebugLaunch(Context activity, String pkgName) {
        // With no host activity the task is deferred to onAttach; otherwise it runs at once on the
        // calling thread.
        Activity hostActivity = getActivity();
        if (hostActivity == null) {
            synchronized (lock) {
                pendingTasks.add(new StoragePermissionTask(pkgName));
            }
        } else {
            new StoragePermissionTask(pkgName).run();
        }
    }

    /**
     * Builds the launch intent directly, without the debug manager: the package goes into three
     * extras and the server into two, the path comes from buildDebugPath with waitingDebugger
     * false, and both serial-number extras are filled only when ADB is in use, else an empty
     * string. FLAG_ACTIVITY_NEW_TASK is added, and callers catch ActivityNotFoundException from
     * the launch.
     */
    public final void launchDebugIntent(Context activity, String targetPackage, String server) {
        boolean waitingDebugger = false;
        boolean useAdb = AppUtils.isUseADB(activity);
        Intent intent = new Intent(VendorConfigs.getLaunchAction());
        intent.putExtra("EXTRA_APP", targetPackage);
        intent.putExtra("package", targetPackage);
        intent.putExtra("server", server);
        intent.putExtra("EXTRA_MODE", 4);
        intent.putExtra("ENABLE_DEBUG", true);
        boolean reload = AppUtils.shouldReloadPackage(activity);
        boolean useVConsole = AppUtils.isAuditTest(activity);
        boolean useAnalyzer = AppUtils.isDebugMode(activity);
        intent.putExtra("EXTRA_PATH", buildDebugPath(engineType, useVConsole, waitingDebugger, useAnalyzer));
        intent.putExtra("SHOULD_RELOAD", reload);
        intent.putExtra("EXTRA_FROM_DEBUGGER", true);
        intent.putExtra("serialNumber", useAdb ? AppUtils.getSerialNumber() : "");
        intent.putExtra("DEBUG_PACKAGE", targetPackage);
        intent.putExtra("DEBUG_SERIAL_NUMBER", useAdb ? AppUtils.getSerialNumber() : "");
        intent.putExtra("DEBUG_SERVER", server);
        intent.putExtra("DEBUG_USE_ADB", useAdb);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        launchIntent(intent);
    }

    @Override
    public void launchGame(String targetPackage, Bundle bundle) {
        // An empty package is logged and ignored; otherwise the launch uses an empty server and
        // the bundle is not read.
        if (TextUtils.isEmpty(targetPackage)) {
            Log.e(TAG, "Invalid package: " + targetPackage);
            return;
        }
        try {
            launchDebugIntent(getActivity(), targetPackage, "");
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "launchGame ActivityNotFoundException", e);
        }
    }

    @Override
    public boolean startDebugging(String targetPackage, String server, boolean waitForDebugger, Bundle bundle) {
        // waitForDebugger and bundle are ignored. True means an installed engine took the
        // launch intent.
        if (TextUtils.isEmpty(targetPackage)) {
            // An empty or null package returns false before any intent is built.
            Log.e(TAG, "Invalid package: " + targetPackage);
            return false;
        } else {
            try {
                launchDebugIntent(getActivity(), targetPackage, server);
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, "debugPackage ActivityNotFoundException", e);
                return false;
            }
            return true;
        }
    }
}
