/*
 * Main debugger screen: at creation it restores the saved runtime mode into a ContentController,
 * passes it the launch intent, shows a loading bottom sheet and posts a version-check request to
 * the AppDebugManager handler with a VersionCheckCallback that holds this activity.
 * onVersionInfoReceived compares the engine package's "platformVersion" metadata with the required
 * minimum, dismisses the sheet, and shows a blocking update dialog when the engine is too old.
 * Font scale is pinned to 1 in both attachBaseContext and getResources. onDestroy stops the
 * manager's handler thread and clears its static instance, and the options menu opens the
 * settings, launch-test and signature screens.
 */
package com.dalrevex.hybrid.game.debugger;

import androidx.appcompat.app.AppCompatActivity;
import com.dalrevex.hybrid.game.debugger.utils.AppUtils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import game.debugger.support.app.common.VersionCheckCallback;
import com.dalrevex.hybrid.game.debugger.manager.AppDebugManager;
import game.debugger.support.app.common.ui.ContentController;
import app.info.EngineCheckInfo;
import app.install.DebugLog;
import app.install.MainThread;
import app.install.PermissionRequester;
import game.vendor.VendorConfigs;

public class MainActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener {
    /**
     * Created in onCreate; later callbacks null-check it before use.
     */
    public ContentController contentController;

    /**
     * Loading sheet shown during the version check, dismissed by onVersionInfoReceived or
     * onDestroy.
     */
    public BottomSheetDialog loadingDialog;

    /**
     * A missing metadata bundle counts as version 0, so any positive requirement shows the tip;
     * for example, a required 1050 against metadata 1040 dismisses the sheet and opens the dialog
     * with 1040 and 1050. If the engine package is not installed, the sheet is dismissed, a toast
     * is shown and the exception is logged, with no dialog.
     */
    public static void onVersionInfoReceived(MainActivity activity, EngineCheckInfo info) {
        int requiredVersion = info.minEngineVersion;
        try {
            String enginePkgName = VendorConfigs.getEnginePkgName();
            Bundle metaData = activity.getPackageManager().getApplicationInfo(enginePkgName, PackageManager.GET_META_DATA).metaData;
            // Bundle.getInt returns 0 when the key is absent.
            int platformVersion = metaData == null ? 0 : metaData.getInt("platformVersion");
            if (activity.loadingDialog != null) {
                activity.loadingDialog.dismiss();
            }
            if (platformVersion < requiredVersion) {
                activity.showVersionTipDialog(requiredVersion, platformVersion);
            }
        } catch (PackageManager.NameNotFoundException exception) {
            if (activity.loadingDialog != null) {
                activity.loadingDialog.dismiss();
            }
            AppUtils.makeToast(activity, R.string.game_text_platform_version_support_tips_engine_not_found, Toast.LENGTH_SHORT).show();
            DebugLog.logException("MainActivity", "Platform not found: ", exception);
        }
    }

    /**
     * The order matters: the window is styled before the layout is set, the controller exists
     * before the mode and intent are applied, and the sheet is shown before the check is posted so
     * a result can always find it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Dark status bar icons over a fully transparent (alpha 0) bar;
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is needed for setStatusBarColor to take effect.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        getWindow().setStatusBarColor(0x00FFFFFF);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        setContentView(R.layout.activity_main_game);

        contentController = new ContentController(this, R.id.container);

        // restore the last runtime mode, falling back to the first supported one
        int modeIndex = PreferenceManager.getDefaultSharedPreferences(contentController.context).getInt("runtime_mode", 0);
        ContentController.Mode mode;
        // A stored index outside the enum, such as -1 or one equal to values().length, falls back
        // to MODE_APP.
        if (modeIndex >= 0 && modeIndex < ContentController.Mode.values().length) {
            mode = ContentController.Mode.values()[modeIndex];
        } else {
            mode = ContentController.Mode.MODE_APP;
        }
        // Even a valid mode is replaced by the first supported one when the controller does not
        // list it, so modes must hold at least one entry here.
        contentController.setMode(!contentController.modes.contains(mode) ? contentController.modes.get(0) : mode);

        if (contentController != null) {
            contentController.handleIntent(getIntent());
        }

        // Touching outside cannot close the sheet; the field reference lets the result handler and
        // onDestroy dismiss it.
        BottomSheetDialog dialog = new BottomSheetDialog(this, R.style.BottomSheetDialog);
        View loadingView = LayoutInflater.from(this).inflate(R.layout.bottom_sheet_loading_layout, null);
        String result = this.getString(R.string.game_text_platform_version_support_tips_engine_version_check);
        ((TextView) loadingView.findViewById(R.id.title)).setText(result);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(loadingView);
        loadingDialog = dialog;
        dialog.show();

        // ask the debug manager to check the engine version
        AppDebugManager manager = AppDebugManager.getInstance(this);
        VersionCheckCallback callback = new VersionCheckCallback(this);
        // The callback travels as the message object with code 1012; the check runs on the
        // manager's handler, so the result arrives only after onCreate has returned.
        manager.handler.obtainMessage(1012, callback).sendToTarget();
    }

    /**
     * Message 1001 is sent before quitSafely, which still handles messages already queued, so it
     * is processed before the thread's looper stops.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        AppDebugManager manager = AppDebugManager.getInstance(this);
        manager.handler.sendEmptyMessage(1001);
        manager.handlerThread.quitSafely();
        AppDebugManager.instance = null;

        // Closes a sheet that is still open, such as when the check never answered, so its window
        // does not outlive the activity.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.game_menu_main, menu);
        return true;
    }

    /**
     * Sets the font scale on the incoming context's configuration object before super attaches it.
     */
    @Override
    public void attachBaseContext(Context newBase) {
        /**
         * 禁止跟随系统改变 FONT SIZE
         */
        newBase.getResources().getConfiguration().fontScale = 1f;

        super.attachBaseContext(newBase);
    }

    /**
     * Runs on every resource lookup through this activity, so sp-based sizes always resolve as if
     * the system font scale were 1.
     */
    @Override
    public Resources getResources(){
        Resources resources = super.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.fontScale = 1.0f; //禁止转换成大字体后的字体fontScale
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return resources;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        Intent intent;
        // Each known item builds an explicit intent to one of this app's screens and returns true;
        // unknown ids return whatever super returns.
        switch (id) {
            case R.id.action_settings:
                intent = new Intent();
                intent.setClass(this, SettingsActivity.class);
                break;
            case R.id.action_launch_app_test:
                intent = new Intent(this, AppLaunchTestActivity.class);
                break;
            case R.id.action_get_signature:
                intent = new Intent(this, SignatureActivity.class);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        startActivity(intent);
        return true;
    }

    /**
     * The format receives the installed version first, then the required one. The dialog cannot be
     * cancelled, so OK is the only way out: it opens the download page and 2000 ms later finishes
     * every activity in the task affinity and ends the process with System.exit(0).
     */
    public final void showVersionTipDialog(final int engineCode, final int platformVersionCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(this.getString(R.string.game_text_platform_version_support_tips_title))
                .setMessage(String.format(getResources().getString(R.string.game_text_platform_version_support_tips_content), platformVersionCode, engineCode))
                .setPositiveButton(this.getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openDownloadUrl(MainActivity.this,VendorConfigs.getDownloadUrl());
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                finishAffinity();
                                System.exit(0);
                            }
                        };
                        MainThread.handler.postDelayed(runnable, 2000);
                    }
                })
                .setCancelable(false).show();

    }

    /**
     * A null or empty URL gives a toast and starts nothing; otherwise the URL is viewed through
     * ACTION_VIEW by whichever app handles it.
     */
    public static void openDownloadUrl(MainActivity activity, String downloadUrl) {
        if (TextUtils.isEmpty(downloadUrl)) {
            AppUtils.makeToast(activity,R.string.toast_wrong_downloadurl, Toast.LENGTH_SHORT).show();
        } else {
            Uri uri = Uri.parse(downloadUrl);
            Intent intent = new Intent(Intent.ACTION_VIEW,uri);
            activity.startActivity(intent);
        }
    }

    /**
     * Intents delivered to an existing instance take the same handleIntent path as the launch
     * intent in onCreate.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (contentController != null) {
            contentController.handleIntent(intent);
        }
    }

    /**
     * Only results the requester does not claim reach super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (PermissionRequester.InstanceHolder.INSTANCE.handlePermissionResult(requestCode, permissions, grantResults)) {
            // 由 PermissionRequester 统一处理, 忽略
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Refreshes the shown platform version on every return, so an engine installed while away
     * appears at once; it is skipped before a fragment exists.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (contentController != null && contentController.curFragment != null) {
            contentController.curFragment.showPlatformVersion(VendorConfigs.getEnginePkgName());
        }
    }

    /**
     * The spinner position indexes straight into modes, so the adapter must list modes in that
     * same order.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        contentController.setMode(contentController.modes.get(position));
    }

    /**
     * The current mode stays unchanged.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

}
