/*
 * Screen with two tabs, page path and deep link, that turns the user's input into a URI and
 * launches it as a view intent carrying debug extras. The view model is obtained before the base
 * setup runs. initViews then builds both fragments, wires the clicks and observes validLiveData. A
 * tab click restyles the two labels and calls showTab, which records currentIndex. The start
 * button reads currentIndex to choose its source: package name plus page path on tab 0, or the raw
 * deep link on tab 1, both sent through launchDeeplink.
 */
package com.dalrevex.hybrid.game.debugger;

import com.dalrevex.hybrid.game.debugger.utils.AppUtils;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import game.debugger.support.app.common.BaseActivity;
import tool.debug.client.app.core.OnLaunchListener;
import game.debugger.ui.DeepLinkFragment;
import game.debugger.ui.PagePathFragment;
import app.install.DebugServerUtils;
import game.debugger.viewmodel.DebuggerViewModel;

public class AppLaunchTestActivity extends BaseActivity implements View.OnClickListener{
    public TextView tvPath;
    public TextView tvDeeplink;
    public Button startButton;
    public Fragment pathFragment;
    public Fragment deeplinkFragment;

    public DebuggerViewModel viewModel;

    /**
     * Tab shown last: 0 is the page path and 1 the deep link; any other value makes the start
     * button only log an error.
     */
    public int currentIndex;

    @SuppressLint("NonConstantResourceId")
    public final void showTab(int index) {
        // currentIndex is stored before the index is checked, so an unknown index is kept even
        // though no fragment changes.
        currentIndex = index;
        FragmentTransaction transaction;
        Fragment fragment;
        switch (index) {
            case 0:
                transaction = getSupportFragmentManager().beginTransaction();
                fragment = pathFragment;
                break;
            case 1:
                transaction = getSupportFragmentManager().beginTransaction();
                fragment = deeplinkFragment;
                break;
            default:
                return;
        }
        // replace removes whatever fragment fl_content holds, so only one tab's fragment is
        // attached at a time, and the same two instances are reused on every switch.
        transaction.replace(R.id.fl_content, fragment);
        transaction.commit();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation calls AppManager.finishAll instead of going to a parent screen, and true
        // marks the event as handled.
        AppManager.finishAll();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // initViews reads viewModel.validLiveData, so viewModel must be assigned before any call to
        // initViews.
        ViewModelProvider.AndroidViewModelFactory androidViewModelFactory = ViewModelProvider.AndroidViewModelFactory.getInstance(getApplication());
        viewModel = new ViewModelProvider(this, androidViewModelFactory).get(DebuggerViewModel.class);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void initViews() {
        pathFragment = new PagePathFragment();
        deeplinkFragment = new DeepLinkFragment();
        tvPath = findViewById(R.id.tv_path);
        tvDeeplink = findViewById(R.id.tv_deeplink);
        FrameLayout fragmentHolder = findViewById(R.id.fl_content);
        startButton = findViewById(R.id.btn_start_app_test);

        tvPath.setOnClickListener(this);
        tvDeeplink.setOnClickListener(this);
        startButton.setOnClickListener(this);

        showTab(0);
        // The observer is bound to this activity's lifecycle, so it stops receiving updates once
        // the activity is destroyed.
        viewModel.validLiveData.observe(this, new OnLaunchListener(this));
    }

    @Override
    public int getTitleResId() {
        return R.string.menu_label_launch_app_test;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.activity_app_launch_test;
    }

    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(View v) {
        // The two tab cases mirror each other: the chosen label gets the white background, cancel
        // color and bold, while the other loses its background and goes back to grey with the
        // regular typeface.
        switch (v.getId()) {
            case R.id.tv_path:
                tvPath.setBackgroundResource(R.drawable.shape_common_white_bg);
                tvPath.setTextColor(getColor(R.color.color_cancel));
                tvPath.setTypeface(tvPath.getTypeface(), Typeface.BOLD);

                tvDeeplink.setBackground(null);
                tvDeeplink.setTextColor(getColor(R.color.text_color_grey));
                tvDeeplink.setTypeface(createRegularTypeface());
                showTab(0);
                break;
            case R.id.tv_deeplink:
                tvDeeplink.setBackgroundResource(R.drawable.shape_common_white_bg);
                tvDeeplink.setTextColor(getColor(R.color.color_cancel));
                tvDeeplink.setTypeface(tvPath.getTypeface(), Typeface.BOLD);

                tvPath.setBackground(null);
                tvPath.setTextColor(getColor(R.color.text_color_grey));
                tvPath.setTypeface(createRegularTypeface());
                showTab(1);
                break;
            case R.id.btn_start_app_test:
                if (currentIndex == 0) {
                    String gameListItem = viewModel.packageName;
                    String path = viewModel.pagePath;
                    if (TextUtils.isEmpty(gameListItem)) {
                        AppUtils.makeToast(this, R.string.toast_no_package, Toast.LENGTH_LONG).show();
                    } else {
                        String deepLink = "hap://app/".concat(gameListItem)
                                .concat(TextUtils.isEmpty(path) || path.startsWith("/") ? "" : "/").concat(path == null ? "" : path);
                        launchDeeplink(deepLink);
                    }

                } else if (currentIndex == 1) {
                    // The deep link tab passes the text through unchanged; launchDeeplink deals
                    // with an empty or null value.
                    String deepLink = viewModel.deepLink;
                    launchDeeplink(deepLink);

                } else {
                    Log.e("AppLaunchTestActivity", "onClick: currIndex is invalid");
                }
                break;
        }
    }

    /**
     * Opens deepLink through an ACTION_VIEW intent, or only shows a toast if the link is empty or
     * null. The server address and the ADB, ad test, debug, audit, update and cloud test settings
     * are read fresh on each call and sent as extras.
     */
    public final void launchDeeplink(String deepLink) {
        if (TextUtils.isEmpty(deepLink)) {
            AppUtils.makeToast(this, R.string.toast_no_deeplink, Toast.LENGTH_LONG).show();
            return;
        }
        boolean useAdb = AppUtils.isUseADB(this);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(deepLink));
        String server = DebugServerUtils.getServerAddress(this);
        intent.putExtra("DEBUG_SERVER", server);
        // setFlags replaces any existing flags, leaving FLAG_ACTIVITY_NEW_TASK as the only one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("EXTRA_MODE", 4);
        // The serial number is sent only when ADB use is on; otherwise the extra is an empty
        // string.
        intent.putExtra("DEBUG_SERIAL_NUMBER",
                useAdb ? AppUtils.getSerialNumber() : "");
        boolean adTest = AppUtils.isAdTest(this);
        intent.putExtra("ad_test", adTest);
        // Defaults for when ad test is off: debug enabled and audit test disabled. With ad test
        // on, both values come from the stored settings.
        boolean debugEnabled = true;
        boolean auditTestEnabled = false;
        if (AppUtils.isAdTest(this)) {
            debugEnabled = AppUtils.isDebugMode(this);
            auditTestEnabled = AppUtils.isAuditTest(this);
        }
        intent.putExtra("ENABLE_DEBUG", debugEnabled);
        intent.putExtra("GAME_AUDIT_TEST_ENABLE", auditTestEnabled);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("GAME_DEBUG_OPEN", true);
        intent.putExtra("DEBUG_USE_ADB", useAdb);
        intent.putExtra("GAME_UPDATE_ENABLE",
                AppUtils.isUpdateMode(this));
        intent.putExtra("DEBUG_CLOUD_TEST",
                AppUtils.isCloudTest(this));
        intent.putExtra("GAME_DEBUG_OPEN_NOT_KILL", true);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e("AppLaunchTestActivity", "launchDeeplink: ", e);
            AppUtils.makeToast(this, R.string.toast_wrong_deeplink, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Typeface for the unselected tab label, built from the text_font_family_regular string with
     * weight 400.
     */
    public final Typeface createRegularTypeface() {
        return new Typeface.Builder(getString(R.string.text_font_family_regular))
                .setWeight(400).build();
    }
}
