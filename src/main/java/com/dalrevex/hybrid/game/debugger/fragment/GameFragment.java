/*
 * A fragment screen for installing a mini game package and launching it in an engine app, either
 * normally or with debugging turned on. setupViews builds the controls and saves each switch
 * through PreferenceUtils, and setupDebug registers an install listener on the AppDebugManager
 * singleton. On install success the listener chooses between launchPackage and the inherited
 * prepareDebugging. Both launch paths build an intent for the engine's launch action, and
 * debugPackage also packs the debug settings into a query-encoded path through appendDebugParams.
 * The wait-for-devtools and cloud-test flags are cleared in preferences right after each launch,
 * so each applies to one start only.
 */
package com.dalrevex.hybrid.game.debugger.fragment;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import com.dalrevex.hybrid.game.debugger.R;
import com.dalrevex.hybrid.game.debugger.debug.AppDebugManager;
import com.dalrevex.hybrid.game.debugger.utils.AppUtils;
import com.dalrevex.hybrid.game.debugger.utils.HttpUtils;
import com.dalrevex.hybrid.game.debugger.utils.LogUtils;
import com.dalrevex.hybrid.game.debugger.utils.PreferenceUtils;
import com.dalrevex.hybrid.game.debugger.utils.Shell;
import com.dalrevex.hybrid.game.debugger.vendor.VendorConfigs;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Also listens to a spinner: position 0 is ignored, and any later position re-applies the engine
 * chosen by VendorConfigs rather than the selected item.
 */
public class GameFragment extends DebugFragment implements AdapterView.OnItemSelectedListener {

    private static final String TAG = "GameFragment";

    public static final String DEBUG_ALL_OPEN_PKG = "com.vivominigame.sdkdemo.debugall";

    public static final String EXTRA_ENABLE_DEBUG = "ENABLE_DEBUG";
    public static final String EXTRA_MODE = "EXTRA_MODE";
    public static final String EXTRA_APP = "EXTRA_APP";
    public static final String EXTRA_PATH = "EXTRA_PATH";
    public static final String EXTRA_SHOULD_RELOAD = "SHOULD_RELOAD";
    /**
     * Sent under EXTRA_MODE on every launch intent built here, both plain and debug.
     */
    public static final int MODE_CLEAR_TASK = 4;

    public static final String EXTRA_GAME_DEBUG_OPEN = "GAME_DEBUG_OPEN";

    /**
     * These PARAM_KEY and DEBUG_PARAM names serve twice: as intent extra keys, and as query
     * parameter names inside the DEBUG_PARAMS value built by appendDebugParams.
     */
    public static final String PARAM_KEY_DEBUG_SERIAL_NUMBER = "DEBUG_SERIAL_NUMBER";
    public static final String PARAM_KEY_DEBUG_USE_ADB= "DEBUG_USE_ADB";
    public static final String PARAM_KEY_DEBUG_PACKAGE = "DEBUG_PACKAGE";
    public static final String PARAM_KEY_DEBUG_SERVER = "DEBUG_SERVER";
    public static final String PARAM_KEY_UPDATE_ENABLE = "GAME_UPDATE_ENABLE";
    // 是否等待开发者工具连接
    public static final String DEBUG_PARAM_WAIT_DEVTOOLS = "DEBUG_WAIT_DEVTOOLS";
    // 小游戏引擎版本号
    public static final String DEBUG_PARAM_PLATFORM_VERSION_CODE = "DEBUG_PLATFORM_VERSION_CODE";
    public static final String PARAM_KEY_DEBUG_CLOUD_TEST = "DEBUG_CLOUD_TEST";
    public static final String PARAM_KEY_AUDIT_TEST_ENABLE = "GAME_AUDIT_TEST_ENABLE";

    /**
     * Name of the single outer query parameter whose value is a whole encoded query string of
     * debug settings.
     */
    public static final String DEBUG_PARAMS = "__DEBUG_PARAMS__";

    private TextView mTxtDebuggablePackage;
    /**
     * Protected so subclasses that override getContentView or setupViews can reach the switches.
     */
    protected SwitchCompat mUsbDebugSwitch;
    protected SwitchCompat mDebugModeSwitch;
    protected SwitchCompat mAuditTestSwitch;
    protected SwitchCompat mAdTestSwitch;
    private TextView mTxtPlatform;
    private TextView mPlatformVersionTv;
    private TextView mPlatformVersionNameTv;

    private TextView mTextTip;

    private Button mScanInstallBtn;
    private Button mLocalInstallBtn;
    private Button mUpdateOnlineBtn;
    private Button mStartDebugBtn;
    private Button mClearDataBtn;
    private Button mUninstallBtn;
    private Button mDownloadBtn;
    private Button mPlatformManualBtn;
    private Button mFeedbackBtn;
    private Button mWaitDebuggerBtn;

    protected TextView mTvAdTestSwitch;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtils.d(TAG, "onCreateView");
        // Views must exist before setupDebug, because its install callback writes to
        // mTxtDebuggablePackage. The activity intent goes to the inherited handleIDERequest only
        // after the listener and server setup are in place.
        View rootView = setupViews(inflater, container);
        setupDebug();
        setupServer();
        handleIDERequest(getActivity().getIntent());
        return rootView;
    }

    /**
     * An overriding layout must contain every id that setupViews looks up, or findViewById returns
     * null and the later setter calls throw.
     */
    protected View getContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.game_content_main, container, false);
    }

    protected View setupViews(LayoutInflater inflater, ViewGroup container) {
        View rootView = getContentView(inflater, container);

        // One shared listener dispatches on view id. A view whose id matches none of the branches,
        // such as the version label given this listener below, does nothing when clicked.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if(id == R.id.btnScanInstall){
                    startScanner();
                }else if(id == R.id.btnLocalInstall){
                    pickPackage();
                }else if(id == R.id.btnUpdateOnline){
                    updateOnline();
                }else if(id == R.id.btnStartDebugging){
                    prepareDebugging(null);
                }else if(id == R.id.btnClearData){
                    clearData(getActivity(), VendorConfigs.getEnginePkgName());
                }else if(id == R.id.btnUninstall){
                    uninstall(getActivity(), VendorConfigs.getEnginePkgName());
                }else if(id == R.id.btnDownload) {
                    deeplinkJump(VendorConfigs.getPlatformDownloadUrl());
                }else if(id == R.id.btnWaitDebuger) {
                    waitForDebugger();
                }else if(id == R.id.btnManual) {
                    deeplinkJump(VendorConfigs.getPlatformManualUrl());
                }else if(id == R.id.btnFeedback) {
                    deeplinkJump(VendorConfigs.getPlatformFeedbackUrl());
                }
            }
        };

        mTxtPlatform = (TextView) rootView.findViewById(R.id.tv_minigame_platform);
        // String.valueOf makes a null engine package name appear as the text "null" instead of
        // throwing.
        mTxtPlatform.setText(String.format(getResources().getString(R.string.text_minigame_platform), String.valueOf(VendorConfigs.getEnginePkgName())));
        mTxtDebuggablePackage = (TextView) rootView.findViewById(R.id.txtDebuggablePackage);
        mPlatformVersionTv = (TextView) rootView.findViewById(R.id.platform_version_text);
        mPlatformVersionNameTv = (TextView) rootView.findViewById(R.id.platform_version_name_text);
        mTextTip = (TextView) rootView.findViewById(R.id.text_tip_message);

        mScanInstallBtn = (Button) rootView.findViewById(R.id.btnScanInstall);
        mLocalInstallBtn = (Button) rootView.findViewById(R.id.btnLocalInstall);
        mUpdateOnlineBtn = (Button) rootView.findViewById(R.id.btnUpdateOnline);
        mStartDebugBtn = (Button) rootView.findViewById(R.id.btnStartDebugging);
        mClearDataBtn = (Button) rootView.findViewById(R.id.btnClearData);
        mUninstallBtn = (Button) rootView.findViewById(R.id.btnUninstall);
        mDownloadBtn = (Button) rootView.findViewById(R.id.btnDownload);
        mWaitDebuggerBtn = (Button) rootView.findViewById(R.id.btnWaitDebuger);
        mPlatformManualBtn = (Button) rootView.findViewById(R.id.btnManual);
        mFeedbackBtn = (Button) rootView.findViewById(R.id.btnFeedback);

        mPlatformVersionTv.setOnClickListener(onClickListener);
        mClearDataBtn.setOnClickListener(onClickListener);
        mUninstallBtn.setOnClickListener(onClickListener);
        mDownloadBtn.setOnClickListener(onClickListener);
        mWaitDebuggerBtn.setOnClickListener(onClickListener);
        mPlatformManualBtn.setOnClickListener(onClickListener);
        mFeedbackBtn.setOnClickListener(onClickListener);

        mScanInstallBtn.setOnClickListener(onClickListener);
        mLocalInstallBtn.setOnClickListener(onClickListener);
        mUpdateOnlineBtn.setOnClickListener(onClickListener);
        mStartDebugBtn.setOnClickListener(onClickListener);


        mUsbDebugSwitch = (SwitchCompat) rootView.findViewById(R.id.usb_debug_switch);
        // The listener is attached before setChecked, so restoring a saved value that differs from
        // the current state also runs it: the scan button is hidden and, for true, the phone-state
        // permission is requested.
        mUsbDebugSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The scan-install button is hidden while ADB debugging is on and shown again when
                // it is off.
                mScanInstallBtn.setVisibility(isChecked ? View.GONE : View.VISIBLE);
                PreferenceUtils.setUseADB(getActivity(), isChecked);
                if (isChecked) {
                    //打开ADB开关时需要获取序列号，提前申请权限
                    requestReadPhoneStatePermissionIfNeeded();
                }
            }
        });
        mUsbDebugSwitch.setChecked(PreferenceUtils.isUseADB(getActivity()));


        mDebugModeSwitch = (SwitchCompat) rootView.findViewById(R.id.debug_mode_switch);
        mDebugModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceUtils.setDebugMode(getActivity(), isChecked);
            }
        });
        mDebugModeSwitch.setChecked(PreferenceUtils.isDebugMode(getActivity()));

        mAuditTestSwitch = (SwitchCompat) rootView.findViewById(R.id.vConsole_debug);
        mAuditTestSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceUtils.setAuditTest(getActivity(), isChecked);
            }
        });
        mAuditTestSwitch.setChecked(PreferenceUtils.isAuditTest(getActivity()));


        mTvAdTestSwitch = (TextView) rootView.findViewById(R.id.tv_ad_test_debug);
        mAdTestSwitch = (SwitchCompat)rootView.findViewById(R.id.ad_test_debug);
        // Because setChecked on the other switches fires their listeners, this rule also persists
        // the debug-mode and audit preferences. Checking the switch forces both on; unchecking
        // forces audit off but still forces debug mode on.
        mAdTestSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                PreferenceUtils.setAdTest(getActivity(), isChecked);
                if (isChecked) {
                    mAuditTestSwitch.setChecked(true);
                    mDebugModeSwitch.setChecked(true);
                } else {
                    mAuditTestSwitch.setChecked(false);
                    mDebugModeSwitch.setChecked(true);
                }
            }
        });
        // This restore runs after the debug and audit switches are restored. If it changes the
        // switch state, the rule above overrides their saved values; for example, saved ad=true
        // with audit=false ends with audit=true.
        mAdTestSwitch.setChecked(PreferenceUtils.isAdTest(getActivity()));


        // A stored message may hold a literal backslash-n, which is turned into a real line break
        // for display.
        if(!TextUtils.isEmpty(PreferenceUtils.getDebuggerMessage(getActivity()))){
            mTextTip.append("\n");
            mTextTip.append("【通知消息】"+"\n");
            mTextTip.append(PreferenceUtils.getDebuggerMessage(getActivity()).replace("\\n","\n"));
        }

        return rootView;
    }


    private void setupDebug() {
        AppDebugManager appDebugManager = AppDebugManager.getInstance(getActivity());
        // The singleton keeps this listener, and it is replaced whenever a new instance of the
        // fragment runs setupDebug.
        appDebugManager.setDebugListener(new AppDebugListener() {
            @Override
            protected void onInstallSuccess(final String pkg, final Bundle params) {
                PreferenceUtils.setDebugPackage(getActivity(), pkg);
                // Read after the package is stored, so the label shows the minimum version
                // recorded for this package.
                final String  platformVersion = PreferenceUtils.getDebugPkgMiniPlatform(getActivity());
                // The label update is posted to the UI thread, so the callback is not assumed to
                // arrive on it.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(!TextUtils.isEmpty(pkg)){
                            mTxtDebuggablePackage.setText("最低版本号:"+platformVersion+"\n"+pkg);
                        }
                    }
                });
                // Installs that came from the IDE, or any install while debug mode is on, go into
                // the debugging flow; all others launch normally. The flag is then cleared, so
                // later installs depend only on the debug-mode preference.
                if (mIsIdeDebug || PreferenceUtils.isDebugMode(getActivity())) {
                    prepareDebugging(params);
                } else {
                    launchPackage(pkg, params);
                }
                mIsIdeDebug = false;
            }
        });
        //检查调试包更新
        appDebugManager.checkUpdate();
    }

    @Override
    public void onStart() {
        super.onStart();

        List<String> platformPackages = AppDebugManager.getInstance(getActivity()).getPlatformPackages();
        // If the configured engine is not among the installed platform packages, only the four
        // install and debug buttons are disabled and no version info is read. Clear, uninstall and
        // download stay usable.
        if(platformPackages.size() == 0 || !platformPackages.contains(VendorConfigs.getEnginePkgName())){
            enableButtons(false);
            return;
        }
        PreferenceUtils.setPlatformPackage(getActivity(), VendorConfigs.getEnginePkgName());
        setupPlatformInfo(VendorConfigs.getEnginePkgName());
        enableButtons(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshed on every resume so that labels track an engine or debug package that changed
        // while the screen was hidden.
        setupPlatformInfo(VendorConfigs.getEnginePkgName());
        String packageName = PreferenceUtils.getDebugPackage(getActivity());
        PreferenceUtils.setDebugPackage(getActivity(), packageName);
        String  platformVersion = PreferenceUtils.getDebugPkgMiniPlatform(getActivity());
        if(!TextUtils.isEmpty(packageName)){
            mTxtDebuggablePackage.setText("最低版本号:"+platformVersion+"\n"+packageName);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the debug service binding held by the shared AppDebugManager when this fragment
        // goes away.
        AppDebugManager.getInstance(getActivity()).unbindDebugService();
    }

    private void setupPlatformInfo(String platformPackage) {
        try {

            PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(platformPackage, PackageManager.GET_ACTIVITIES);
            ApplicationInfo info = getActivity().getPackageManager().getApplicationInfo(platformPackage, PackageManager.GET_META_DATA);
            // A package without meta-data, or without this key, reads 0, and 0 takes the beta
            // branch below.
            int platformVersion = info.metaData == null ? 0 : info.metaData.getInt("platformVersion");
            String packageVersionName = packageInfo.versionName;
            String platformVersionText = String.format(getActivity().getResources().getString(R.string.game_text_platform_version_code), String.valueOf(platformVersion));
            String packageVersionNameText = String.format(getActivity().getResources().getString(R.string.game_text_platform_version_name), packageVersionName);

            // Versions below 1000 are shown as beta: 900 hides the code label and shows the beta
            // string as the name, while 1080 shows "1080" and the package's versionName.
            if(platformVersion < 1000) {
                packageVersionNameText = String.format(getActivity().getResources().getString(R.string.game_text_platform_version_name), getActivity().getResources().getString(R.string.text_platform_version_beta));
                mPlatformVersionTv.setVisibility(View.GONE);
            }else {
                mPlatformVersionTv.setVisibility(View.VISIBLE);
                mPlatformVersionTv.setText(platformVersionText);
            }

            mPlatformVersionNameTv.setVisibility(View.VISIBLE);
            mPlatformVersionNameTv.setText(packageVersionNameText);
            //记录调试的小游戏引擎版本代码
            AppDebugManager.setCurrentPlatformVersion(platformVersion);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Platform not found: ", e);
        }
    }


    public void launchPackage(String pkg, Bundle params) {
        // An empty or null package is logged and nothing is launched.
        if (TextUtils.isEmpty(pkg)) {
            Log.e(TAG, "Invalid package: " + pkg);
            return;
        }
        boolean shouldReload = PreferenceUtils.shouldReloadPackage(getActivity());
        Intent intent = new Intent(VendorConfigs.getLaunchAction());
        intent.putExtra(EXTRA_APP, pkg);
        intent.putExtra(EXTRA_MODE, MODE_CLEAR_TASK);
        intent.putExtra(EXTRA_SHOULD_RELOAD, shouldReload);

        intent.putExtra(EXTRA_GAME_DEBUG_OPEN,true);
        intent.putExtra("ad_test", PreferenceUtils.isAdTest(getActivity()));
        // With ad testing on, the audit flag follows its preference. Otherwise debug is enabled
        // and audit is forced off.
        if (PreferenceUtils.isAdTest(getActivity())) {
            intent.putExtra(PARAM_KEY_AUDIT_TEST_ENABLE, PreferenceUtils.isAuditTest(getActivity()));
        } else {
            intent.putExtra(EXTRA_ENABLE_DEBUG, true);
            intent.putExtra(PARAM_KEY_AUDIT_TEST_ENABLE, false);
        }
        intent.putExtra(PARAM_KEY_UPDATE_ENABLE, PreferenceUtils.isUpdateMode(getActivity()));

        intent.putExtra(PARAM_KEY_DEBUG_CLOUD_TEST, PreferenceUtils.isCloudTest(getActivity()));

        // The engine activity is started in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);

        // Cloud test is a one-shot flag, cleared after the intent has been sent.
        PreferenceUtils.setCloudTest(getActivity(), false);
    }

    /**
     * vivo平台apk清除数据函数
     */
    private void clearData(final Context context, final String packageName) {
        // Runs when the shell clear-data task reports its result.
        Shell.ShellTaskFinishListener shellTaskFinishListener = new Shell.ShellTaskFinishListener() {
            @Override
            public void onShellTaskFinished(boolean result) {
                try {
                    ActivityManager am = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
                    // forceStopPackage is called by reflection. Any failure, such as a missing
                    // permission, is only logged and does not stop the result handling below.
                    Class cmdClass = Class.forName("android.app.ActivityManager");
                    Method method = cmdClass.getMethod("forceStopPackage", String.class);
                    method.invoke(am, VendorConfigs.getEnginePkgName());
                } catch (Exception e) {
                    Log.e(TAG, "forceStop com.vivo.hybrid error！");
                }

                //清除失败时打开系统设置页，由用户手动清除
                if (!result) {
                    // On failure the user is sent to the engine's app settings page to clear it by
                    // hand. Only success shows a toast.
                    openHybridSettings();
                } else {
                    Toast.makeText(context, result ? R.string.clear_data_success : R.string.clear_data_fail, Toast.LENGTH_SHORT).show();
                }
            }
        };
        Shell.clearData(shellTaskFinishListener, packageName);
    }

    public void openHybridSettings() {
        // Opens the system app-details page for the engine package, for both clear-data and
        // uninstall failures.
        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
        Uri uri = Uri.fromParts("package", VendorConfigs.getEnginePkgName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * vivo平台apk卸载函数
     */
    private void uninstall(final Context context, final String packageName) {
        // Runs when the shell task started below reports its result.
        Shell.ShellTaskFinishListener shellTaskFinishListener = new Shell.ShellTaskFinishListener() {
            @Override
            public void onShellTaskFinished(boolean result) {
                //执行失败时打开系统设置页
                if (!result) {
                    openHybridSettings();
                } else {
                    Uri packageURI = Uri.parse("package:" + packageName);
                    Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
                    // Started on the activity with request code 30001, so the result is delivered
                    // to the activity's onActivityResult, not to this fragment.
                    getActivity().startActivityForResult(uninstallIntent, 30001);
                }
            }
        };
        Shell.clearData(shellTaskFinishListener, packageName);
    }

    private void deeplinkJump(String deeplink){
        // An empty or null URL shows a toast and opens nothing. A URL that no installed app can
        // handle makes startActivity throw ActivityNotFoundException.
        if(TextUtils.isEmpty(deeplink)){
            Toast.makeText(getContext(),R.string.toast_wrong_downloadurl,Toast.LENGTH_SHORT).show();
            return;
        }
        Uri uri = Uri.parse (deeplink);
        Intent intent = new Intent(Intent.ACTION_VIEW,uri);
        startActivity(intent);
    }

    private void waitForDebugger(){
        // The flag is read and then reset by debugPackage, so waiting for devtools applies only to
        // the next debug launch.
        PreferenceUtils.setWaitDevTools(getActivity(), true);
        prepareDebugging(null);
    }

    /**
     * Only the actions that need an installed engine are toggled here.
     */
    private void enableButtons(boolean enable) {
        mScanInstallBtn.setEnabled(enable);
        mLocalInstallBtn.setEnabled(enable);
        mUpdateOnlineBtn.setEnabled(enable);
        mStartDebugBtn.setEnabled(enable);
    }

    @Override
    protected void startDebugging(Bundle params) {
        // Missing values only show a toast. An empty package then makes debugPackage return false,
        // while an empty server still launches with an empty server value.
        String packageName = PreferenceUtils.getDebugPackage(getActivity());
        if (TextUtils.isEmpty(packageName)) {
            Toast.makeText(getActivity(), R.string.toast_no_debuggable_package, Toast.LENGTH_SHORT).show();
        }
        String server = HttpUtils.getDebugServer(getActivity());
        if (TextUtils.isEmpty(server)) {
            Toast.makeText(getActivity(), R.string.toast_no_server, Toast.LENGTH_SHORT).show();
        }
        debugPackage(packageName, server, true, params);
    }

    /**
     * Each debug setting is sent both as its own extra and inside EXTRA_PATH. The serial number is
     * included only when ADB is on; otherwise an empty string is sent.
     */
    protected boolean debugPackage(String pkg, String server, boolean showDialog, Bundle params) {
        if (TextUtils.isEmpty(pkg)) {
            Log.e(TAG, "Invalid package: " + pkg);
            return false;
        }

        boolean useADB = PreferenceUtils.isUseADB(getActivity());
        boolean waitDevTools = PreferenceUtils.isWaitDevTools(getActivity());

        Intent intent = new Intent(VendorConfigs.getLaunchAction());
        intent.putExtra(EXTRA_APP, pkg);
        intent.putExtra(EXTRA_MODE, MODE_CLEAR_TASK);

        intent.putExtra(EXTRA_ENABLE_DEBUG, true);
        intent.putExtra(PARAM_KEY_DEBUG_PACKAGE, pkg);
        intent.putExtra(PARAM_KEY_DEBUG_SERIAL_NUMBER, useADB ? AppUtils.getSerialNumber() : "");
        intent.putExtra(PARAM_KEY_DEBUG_SERVER, server);
        intent.putExtra(PARAM_KEY_DEBUG_USE_ADB, useADB);
        intent.putExtra("ad_test", PreferenceUtils.isAdTest(getActivity()));
        if (PreferenceUtils.isAdTest(getActivity())) {
            intent.putExtra(PARAM_KEY_AUDIT_TEST_ENABLE, PreferenceUtils.isAuditTest(getActivity()));
        } else {
            intent.putExtra(EXTRA_ENABLE_DEBUG, true);
            intent.putExtra(PARAM_KEY_AUDIT_TEST_ENABLE, false);
        }
        intent.putExtra(DEBUG_PARAM_WAIT_DEVTOOLS, waitDevTools);
        // mUsedPlatformVersionCode is inherited state, sent unchanged here and in the path.
        intent.putExtra(DEBUG_PARAM_PLATFORM_VERSION_CODE, mUsedPlatformVersionCode);
        intent.putExtra(EXTRA_GAME_DEBUG_OPEN,true);
        intent.putExtra(PARAM_KEY_UPDATE_ENABLE, PreferenceUtils.isUpdateMode(getActivity()));

        intent.putExtra(PARAM_KEY_DEBUG_CLOUD_TEST, PreferenceUtils.isCloudTest(getActivity()));

        String path = "/";

        path = appendDebugParams(
                path, server, pkg, useADB ? AppUtils.getSerialNumber() : "",
                useADB, mUsedPlatformVersionCode, waitDevTools);
        intent.putExtra(EXTRA_PATH, path);

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);

        // Both one-shot flags are reset after the launch, so a later plain start does not inherit
        // them.
        PreferenceUtils.setWaitDevTools(getActivity(), false);
        PreferenceUtils.setCloudTest(getActivity(), false);
        return true;
    }

    /**
     * The inner Uri.Builder has no scheme or path, so its string is just "?DEBUG_PACKAGE=…&…",
     * with a leading "?". appendQueryParameter then percent-encodes that whole string as one
     * value.
     */
    public String appendDebugParams(String path, String server, String pkg,
                                    String serial, boolean useADB,
                                    int platformVersionCode, boolean waitDevTools) {
        Uri.Builder builder = new Uri.Builder();
        // 调试包包名
        builder.appendQueryParameter(PARAM_KEY_DEBUG_PACKAGE, pkg);
        // 设备序列号
        builder.appendQueryParameter(PARAM_KEY_DEBUG_SERIAL_NUMBER, serial);
        // 开发者工具所在服务器
        builder.appendQueryParameter(PARAM_KEY_DEBUG_SERVER, server);
        // 是否使用 ADB
        builder.appendQueryParameter(PARAM_KEY_DEBUG_USE_ADB, String.valueOf(useADB));
        // 是否等待开发者工具连接
        builder.appendQueryParameter(DEBUG_PARAM_WAIT_DEVTOOLS, String.valueOf(waitDevTools));
        // 引擎版本号
        builder.appendQueryParameter(DEBUG_PARAM_PLATFORM_VERSION_CODE, String.valueOf(platformVersionCode));

        String params = builder.toString();
        // 调试相关信息统一放在 __DEBUG_PARAMS__ 参数中传递
        return Uri.parse(path).buildUpon().appendQueryParameter(DEBUG_PARAMS, params).toString();
    }

    @Override
    protected void onUsbDebugDisable() {
        // When the switch is already off, setChecked does not fire its listener, so the preference
        // is also written explicitly.
        mUsbDebugSwitch.setChecked(false);
        PreferenceUtils.setUseADB(getActivity(), false);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 is skipped. Every other position uses the VendorConfigs engine package,
        // whatever the item is.
        if(position < 1){
            return;
        }
        PreferenceUtils.setPlatformPackage(getActivity(), VendorConfigs.getEnginePkgName());
        setupPlatformInfo(VendorConfigs.getEnginePkgName());
        enableButtons(true);

        // 重置调试服务连接
        AppDebugManager.getInstance(getActivity()).unbindDebugService();

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
