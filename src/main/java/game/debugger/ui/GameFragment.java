/*
 * Runs the main debugger screen for a mini-game engine. It inflates the layout and wires its
 * buttons to one shared click handler, and each switch to its own listener that saves the choice
 * in default shared preferences. It also shows the version of the installed engine package.
 * onCreateView builds the views, registers a callback with AppDebugManager, posts message 1008 and
 * starts a LocalServer thread that onDestroyView closes. onResume enables the action buttons only
 * when the engine package is among AppDebugManager's platform packages. Launches go through
 * startDebugging or launchGame, which build a launch-action intent in mode 4 from the stored
 * flags, while clearAppData and uninstallApp run pm commands through ShellCommandTask.
 */
package game.debugger.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.dalrevex.hybrid.game.debugger.utils.AppUtils;

import app.ConfirmCallback;
import com.dalrevex.hybrid.game.debugger.manager.AppDebugManager;
import game.debugger.server.LocalServer;
import game.debugger.server.ServerRunnable;
import app.install.DebugLog;
import app.install.DebugServerUtils;
import app.install.ShellCommandTask;
import game.vendor.VendorConfigs;

import com.dalrevex.hybrid.game.debugger.AppLaunchTestActivity;
import com.dalrevex.hybrid.game.debugger.GameDebuggerApplication;
import com.dalrevex.hybrid.game.debugger.R;
import com.dalrevex.hybrid.game.debugger.SettingsActivity;
import com.dalrevex.hybrid.game.debugger.SignatureActivity;
import com.dalrevex.hybrid.game.debugger.barcode.CaptureActivity;

import java.util.List;

/**
 * The fragment is also the item-selected listener for a picker whose position 0 acts as a
 * no-choice entry, because onItemSelected ignores any position below 1.
 */
@SuppressLint("UseSwitchCompatOrMaterialCode")
public class GameFragment extends BaseFragment implements AdapterView.OnItemSelectedListener {

    /**
     * Shows the engine package name, formatted into text_minigame_platform once in
     * createContentView.
     */
    public TextView platformText;
    /**
     * Shows the engine version code; showPlatformVersion hides it for beta versions (codes below
     * 1000).
     */
    public TextView platformVersionText;
    /**
     * Shows the engine version name, or the beta name when the version code is below 1000.
     */
    public TextView platformVersionNameText;
    /**
     * This button and the next three are enabled or disabled together by setActionButtonsEnabled,
     * depending on whether the engine package is installed.
     */
    public LinearLayout scanInstallButton;
    public LinearLayout localInstallButton;
    public LinearLayout updateOnlineButton;
    /**
     * Changed both by setActionButtonsEnabled (enabled state only) and by setStartButtonEnabled
     * (enabled state plus background).
     */
    public Button startDebugButton;
    /**
     * These labels and icons are looked up in createContentView and held for other code to
     * restyle.
     */
    public TextView scanLabel;
    public TextView localInstallLabel;
    public TextView updateOnlineLabel;
    public ImageView scanIcon;
    public ImageView localInstallIcon;
    public ImageView updateOnlineIcon;
    /**
     * Mirrors the "audit_test" preference; the ad test switch also sets it.
     */
    public Switch vConsoleSwitch;
    /**
     * Mirrors the "use_adb" preference; while it is on, the scan-install button is hidden.
     */
    public Switch usbDebugSwitch;
    /**
     * Mirrors the stored debug mode through AppUtils.setDebugMode; turning the ad test switch
     * either way also turns this on.
     */
    public Switch debugModeSwitch;
    /**
     * Mirrors the stored wait-devtools flag, which startDebugging resets to false after each
     * successful launch.
     */
    public Switch waitDebugerSwitch;
    public LinearLayout adTestLayout;
    /**
     * Mirrors the "ad_test" preference; its listener also drives vConsoleSwitch and
     * debugModeSwitch.
     */
    public Switch adTestSwitch;
    public LinearLayout clearDataButton;
    public LinearLayout uninstallButton;
    public LinearLayout downloadButton;
    public LinearLayout manualButton;
    public RelativeLayout feedbackButton;
    public LinearLayout settingEntry;
    public View appTestEntry;
    public View signatureEntry;

    /**
     * While true, clicks on the update-online button are ignored, so only one updateOnline run
     * starts at a time.
     */
    public boolean updateRunning;
    public LinearLayout engineTypeLayout;

    /**
     * A null or empty URL gives a toast and starts nothing; any other string is handed to the
     * system as an ACTION_VIEW intent, and the system picks the app that opens it.
     */
    public static void openUrl(GameFragment fragment, final String url) {
        if (TextUtils.isEmpty(url)) {
            AppUtils.makeToast(fragment.getContext(), R.string.toast_wrong_downloadurl,
                    Toast.LENGTH_SHORT).show();
            return;
        }
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        fragment.startActivity(intent);
    }

    /**
     * Reads the engine package's info and version, fills the two version views and publishes the
     * version to AppDebugManager; if the package is missing, it logs and leaves the views
     * unchanged.
     */
    public final void showPlatformVersion(String platformPkg) {
        try {
            // Throws NameNotFoundException when the package is not installed; the catch below then
            // skips every view update and the static version assignment.
            final PackageInfo pi = getActivity().getPackageManager()
                                                .getPackageInfo(platformPkg,
                                                        PackageManager.GET_ACTIVITIES);
            // A package without meta-data, or without this entry, reads 0 and falls into the
            // below-1000 beta branch below.
            final int platformVersion = AppUtils.getPlatformVersion(getActivity(), platformPkg);
            final String platformVersionName = pi.versionName;

            // Formatted up front but used only in the non-beta branch.
            String textVersionCode = String.format(getActivity().getResources()
                                                                .getString(R.string.game_text_platform_version_code),
                    String.valueOf(platformVersion));

            String textVersionName = String.format(getActivity().getResources()
                                                                .getString(R.string.game_text_platform_version_name),
                    platformVersionName);

            /*
             * Version codes below 1000 mark a beta platform: show the beta name
             * and hide the version code.
             */
            if (platformVersion < 1000) {
                // Example: a version of 980 shows the beta name and hides the code, while 1050
                // shows "1050" and keeps the real version name.
                textVersionName = String.format(getActivity().getResources()
                                                             .getString(R.string.game_text_platform_version_name),
                        getActivity().getResources().getString(R.string.text_platform_version_beta));
                platformVersionText.setVisibility(View.GONE);
            } else {
                platformVersionText.setVisibility(View.VISIBLE);
                platformVersionText.setText(textVersionCode);
            }
            // The name view is made visible in both branches, since it may start out hidden.
            platformVersionNameText.setVisibility(View.VISIBLE);
            platformVersionNameText.setText(textVersionName);
            // A static field, so any code reading AppDebugManager.platformVersion sees the last
            // version read here; it is set only when the package lookup succeeds.
            AppDebugManager.platformVersion = platformVersion;
        } catch (final PackageManager.NameNotFoundException e) {
            Log.e("GameFragment", "Platform not found: ", e);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 is the placeholder entry, so selecting it changes nothing.
        if (position < 1) {
            return;
        }
        // The package saved is always the configured engine package, whatever item was picked at
        // position 1 or above.
        String platformPkg = VendorConfigs.getEnginePkgName();
        PreferenceManager.getDefaultSharedPreferences(getActivity())
                         .edit()
                         .putString("platform_package",
                                 platformPkg)
                         .apply();

        // Refreshes the version views, enables the four action buttons and posts message 1001, the
        // same message onStart posts.
        showPlatformVersion(platformPkg);
        setActionButtonsEnabled(true);
        AppDebugManager.getInstance(getActivity()).handler.obtainMessage(1001).sendToTarget();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Each pause refreshes the version views and saves the current debug package under
     * "debug_package", so the value is stored whenever the screen is left.
     */
    @Override
    public void onPause() {
        super.onPause();
        String platformPkg = VendorConfigs.getEnginePkgName();
        showPlatformVersion(platformPkg);

        String debugPkg = AppUtils.getDebugPackage(getActivity());
        PreferenceManager.getDefaultSharedPreferences(getActivity())
                         .edit()
                         .putString("debug_package",
                                 debugPkg)
                         .apply();
    }

    /**
     * Posts message 1001 to the manager's handler every time the fragment becomes visible;
     * onItemSelected posts the same message.
     */
    @Override
    public void onStart() {
        super.onStart();
        AppDebugManager.getInstance(getActivity()).handler.obtainMessage(1001)
                                                          .sendToTarget();
    }

    /**
     * Enables the action buttons only when the engine package appears in the manager's platform
     * list; in that case it also saves the package under "platform_package" and refreshes its
     * version.
     */
    @Override
    public void onResume() {
        super.onResume();

        List<String> platforms = AppDebugManager.getInstance(getActivity()).getPlatformPackages();
        boolean hasPlatform;
        // Example: a list [engine] sets hasPlatform true and the buttons are enabled; an empty
        // list, or one without the engine package, leaves them disabled.
        if (platforms.size() != 0) {
            String defaultPlatform = null;
            // Only the configured engine package counts; other packages in the list do not enable
            // the buttons.
            if (platforms.contains(VendorConfigs.getEnginePkgName())) {
                defaultPlatform = VendorConfigs.getEnginePkgName();
                hasPlatform = true;
            } else {
                hasPlatform = false;
            }

            if (hasPlatform) {
                PreferenceManager.getDefaultSharedPreferences(getActivity())
                                 .edit()
                                 .putString("platform_package",
                                         defaultPlatform)
                                 .apply();
                showPlatformVersion(defaultPlatform);
            }
        } else {
            hasPlatform = false;
        }
        // Runs on every resume, so buttons disabled earlier become enabled again once the engine
        // is installed.
        setActionButtonsEnabled(hasPlatform);
    }

    /**
     * Changes the enabled state only; the start button's background is changed only by
     * setStartButtonEnabled.
     */
    public final void setActionButtonsEnabled(boolean platformSelected) {
        scanInstallButton.setEnabled(platformSelected);
        localInstallButton.setEnabled(platformSelected);
        updateOnlineButton.setEnabled(platformSelected);
        startDebugButton.setEnabled(platformSelected);
    }

    /**
     * Does nothing before createContentView has assigned startDebugButton. When the fragment has
     * no context, the enabled state still changes but the background stays as it was.
     */
    public static void setStartButtonEnabled(GameFragment fragment, boolean enabled) {
        if (fragment.startDebugButton != null) {
            fragment.startDebugButton.setEnabled(enabled);
            Context context = fragment.getContext();
            // Blue background when enabled, the disabled drawable otherwise.
            int background = enabled ? R.drawable.shape_common_blue_bg : R.drawable.button_bg_disable;
            if (context != null) {
                fragment.startDebugButton.setBackground(ContextCompat.getDrawable(context, background));
            }
        }
    }

    /**
     * Order matters here: the views exist before the manager callback and the server listener can
     * reach them, and the server thread starts before the launch intent is handled.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        DebugLog.logDebug("GameFragment", "onCreateView");
        // Assigns every view field first, so later callbacks never see them null.
        final View contentView = createContentView(inflater, container);
        // Registers this fragment, through a ProxyListener, as the manager's callback; a later
        // onCreateView replaces it.
        AppDebugManager.getInstance(getActivity()).callback = new ProxyListener(this);
        // Posts message 1008 to the manager's handler right after the callback is set.
        AppDebugManager.getInstance(getActivity()).handler.obtainMessage(1008).sendToTarget();

        /*
         * Create the local server and start it on its own thread.
         */
        localServer = new LocalServer();
        // The listener is set before the thread starts, so the running server has somewhere to
        // report to.
        localServer.serverListener = new ServerListener(this);
        // Refuses to start a second thread on a server that already has one.
        if (localServer.serverThread != null) {
            throw new IllegalStateException("Server is running");
        }
        // The server runs through ServerRunnable on a background thread, so onCreateView returns
        // without waiting for it.
        localServer.serverThread = new Thread(new ServerRunnable(localServer));
        localServer.serverThread.start();
        // Hands the host activity's own intent to handleLaunchIntent each time the view is
        // created.
        handleLaunchIntent(getActivity().getIntent());
        return contentView;
    }

    /**
     * Closes the server that onCreateView started, so each view creation pairs with one open
     * server.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        localServer.close();
    }

    /**
     * Inflates game_content_main, looks up every view into the fields, and attaches one click
     * listener and one listener per switch. It applies the stored switch values only after each
     * listener is in place.
     */
    public View createContentView(final LayoutInflater inflater,
                                  final ViewGroup container) {
        final View contentView = inflater.inflate(R.layout.game_content_main, container, false);
        // A single listener for every clickable view, which dispatches on the view id; an id with
        // no branch does nothing.
        final View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int id = v.getId();
                if (id == R.id.btnScanInstall) {
                    // Starts the in-app barcode scanner; its result returns with REQUEST_SCAN.
                    startScanner(GameFragment.this);
                } else if (id == R.id.btnLocalInstall) {
                    // Cleared before the picker opens; the pick returns with REQUEST_PICK.
                    pendingPick = null;
                    Intent intentPick = new Intent(Intent.ACTION_GET_CONTENT);
                    intentPick.setType("application/*");
                    Intent intent = Intent.createChooser(intentPick,
                            getString(R.string.dlg_pick_package));
                    startActivityForResult(intent, REQUEST_PICK);
                } else if (id == R.id.btnUpdateOnline) {
                    // The updateRunning guard drops repeated taps while an update is under way.
                    if (!updateRunning) {
                        updateOnline();
                    }
                } else if (id == R.id.btnStartDebugging) {
                    // A null argument starts a launch with no extra bundle.
                    launchDebug(null);
                } else if (id == R.id.btnClearData) {
                    // Asks for confirmation before clearing data; onInput is left empty because
                    // the dialog asks for no text.
                    AppUtils.createConfirmDialog(getString(R.string.text_clear_data_title),
                            getString(R.string.text_clear_data_sub_title),
                            getString(R.string.text_delete),
                            getActivity(),
                            new ConfirmCallback() {
                                @Override
                                public void onInput(String text) {

                                }

                                @Override
                                public void onConfirm() {
                                    // Clears the engine package's data, not the debug package's,
                                    // by running "pm clear" in the background.
                                    clearAppData(GameFragment.this, getActivity(),
                                            VendorConfigs.getEnginePkgName());
                                }
                            }).show();
                } else if (id == R.id.btnUninstall) {
                    // Uninstalls only after confirmation; the target is again the engine package.
                    AppUtils.createConfirmDialog(getString(R.string.text_uninstall_title),
                            getString(R.string.text_uninstall_sub_title),
                            getString(R.string.text_uninstall),
                            getActivity(),
                            new ConfirmCallback() {
                                @Override
                                public void onInput(String text) {

                                }

                                @Override
                                public void onConfirm() {
                                    uninstallApp(GameFragment.this, getActivity(),
                                            VendorConfigs.getEnginePkgName());
                                }
                            }).show();
                } else if (id == R.id.btnDownload) {
                    // The download URL comes from VendorConfigs; if it is empty, openUrl shows a
                    // toast instead.
                    openUrl(GameFragment.this, VendorConfigs.getDownloadUrl());
                } else if (id == R.id.btnWaitDebuger) {
                    // Saves the wait-devtools flag as true just before launching, which gives a
                    // one-tap "launch and wait" path.
                    AppUtils.setWaitDevTools(getActivity(), true);
                    launchDebug(null);
                } else if (id == R.id.btnManual) {
                    // The manual URL is picked by vendor checks in order: the first check that
                    // matches wins, and the last URL is the fallback.
                    String xiaomiUrl =
                            "https://docs.vendor-one.example/documentation/detail?pId=1102";
                    openUrl(GameFragment.this, VendorConfigs.isXiaomiDevice() ?
                            xiaomiUrl : VendorConfigs.isHonorDevice() ?
                            "https://developer.vendor-two.example/cn/docs/game_center/guides/miniGame/advertisement" : VendorConfigs.isOppoFamily() ?
                            "https://static.vendor-three.example/static/minigame/CN/docs/index.html#/" :
                            "https://minigame.vendor-four.example/documents/#/api/service/tools");
                } else if (id == R.id.btnFeedback) {
                    String xiaomiUrl = "https://issues.vendor-one.example/issues";
                    // Same pattern with three choices: two vendor checks, then the fallback issues
                    // page.
                    openUrl(GameFragment.this, VendorConfigs.isXiaomiDevice() ? xiaomiUrl : VendorConfigs.isOppoFamily() ? "https://static.vendor-three.example/static/minigame/CN/docs/index.html#/question/qa/faq-chat" : "https://issues.vendor-four.example/issues");
                } else if (id == R.id.iv_setting) {
                    // Explicit intents built against the application context open the settings,
                    // app launch test and signature screens.
                    Intent intent = new Intent();
                    intent.setClass(GameDebuggerApplication.getInstance(), SettingsActivity.class);
                    startActivity(intent);
                } else if (id == R.id.btn_start_app_test) {
                    Intent intent = new Intent();
                    intent.setClass(GameDebuggerApplication.getInstance(), AppLaunchTestActivity.class);
                    startActivity(intent);
                } else if (id == R.id.get_signature) {
                    Intent intent = new Intent();
                    intent.setClass(GameDebuggerApplication.getInstance(), SignatureActivity.class);
                    startActivity(intent);
                }
            }
        };
        // Formats the engine package name into the platform line; String.valueOf turns a null name
        // into the text "null" rather than throwing.
        platformText = contentView.findViewById(R.id.tv_minigame_platform);
        platformText.setText(String.format(getResources().getString(R.string.text_minigame_platform),
                String.valueOf(VendorConfigs.getEnginePkgName())));
        final TextView debuggablePackageText = contentView.findViewById(R.id.txtDebuggablePackage);
        platformVersionText = contentView.findViewById(R.id.platform_version_text);
        platformVersionNameText = contentView.findViewById(R.id.platform_version_name_text);
        final TextView tipText = contentView.findViewById(R.id.text_tip_message);

        scanInstallButton = contentView.findViewById(R.id.btnScanInstall);
        localInstallButton = contentView.findViewById(R.id.btnLocalInstall);
        updateOnlineButton = contentView.findViewById(R.id.btnUpdateOnline);
        startDebugButton = contentView.findViewById(R.id.btnStartDebugging);

        clearDataButton = contentView.findViewById(R.id.btnClearData);
        uninstallButton = contentView.findViewById(R.id.btnUninstall);
        downloadButton = contentView.findViewById(R.id.btnDownload);
        manualButton = contentView.findViewById(R.id.btnManual);
        feedbackButton = contentView.findViewById(R.id.btnFeedback);
        settingEntry = contentView.findViewById(R.id.iv_setting);
        appTestEntry = contentView.findViewById(R.id.btn_start_app_test);
        signatureEntry = contentView.findViewById(R.id.get_signature);
        scanIcon = contentView.findViewById(R.id.iv_scan_install);
        localInstallIcon = contentView.findViewById(R.id.iv_local_install);
        updateOnlineIcon = contentView.findViewById(R.id.iv_update_online);
        scanLabel = contentView.findViewById(R.id.tv_scan_install);
        localInstallLabel = contentView.findViewById(R.id.tv_local_install);
        updateOnlineLabel = contentView.findViewById(R.id.tv_update_online);

        engineTypeLayout = contentView.findViewById(R.id.llEngineType);

        platformVersionText.setOnClickListener(onClickListener);
        clearDataButton.setOnClickListener(onClickListener);
        uninstallButton.setOnClickListener(onClickListener);
        downloadButton.setOnClickListener(onClickListener);
        manualButton.setOnClickListener(onClickListener);
        feedbackButton.setOnClickListener(onClickListener);
        settingEntry.setOnClickListener(onClickListener);
        appTestEntry.setOnClickListener(onClickListener);
        signatureEntry.setOnClickListener(onClickListener);

        // The four action buttons share the same listener, so their enabled state decides whether
        // taps reach it.
        scanInstallButton.setOnClickListener(onClickListener);
        localInstallButton.setOnClickListener(onClickListener);
        updateOnlineButton.setOnClickListener(onClickListener);
        startDebugButton.setOnClickListener(onClickListener);
        contentView.findViewById(R.id.btnWaitDebuger).setOnClickListener(onClickListener);

        // Turning the switch on hides scan-install, saves "use_adb" and asks for the phone-state
        // permission; turning it off shows scan-install again and saves false.
        usbDebugSwitch = contentView.findViewById(R.id.usb_debug_switch);
        usbDebugSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(final CompoundButton buttonView,
                                                   final boolean isChecked) {
                scanInstallButton.setVisibility(isChecked ? View.GONE : View.VISIBLE);
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("use_adb", isChecked).apply();
                if (isChecked) {
                    requestPermissionIfNeed();
                }
            }
        });
        // The stored value is applied after the listener is set, and setChecked fires the listener
        // only on a real change. A stored true therefore hides scan-install and requests the
        // permission at creation, while a stored false does nothing.
        usbDebugSwitch.setChecked(AppUtils.isUseADB(getActivity()));

        debugModeSwitch = contentView.findViewById(R.id.debug_mode_switch);
        debugModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(final CompoundButton buttonView,
                                                   final boolean isChecked) {
                AppUtils.setDebugMode(getActivity(), isChecked);
            }
        });
        // Same pattern: the stored value is applied after the listener, so a true value also calls
        // AppUtils.setDebugMode.
        debugModeSwitch.setChecked(AppUtils.isDebugMode(getActivity()));

        // Only saves "audit_test"; startDebugging and launchGame read it back through
        // AppUtils.isAuditTest when ad test is on.
        vConsoleSwitch = contentView.findViewById(R.id.vConsole_debug);
        vConsoleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(final CompoundButton buttonView,
                                                   final boolean isChecked) {
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("audit_test", isChecked).apply();
            }
        });
        // Applied after its listener is set; a stored true writes "audit_test" as true again.
        vConsoleSwitch.setChecked(AppUtils.isAuditTest(getActivity()));

        adTestLayout = contentView.findViewById(R.id.ll_ad_test_debug);
        TextView adTestLabel = contentView.findViewById(R.id.tv_ad_test_debug);
        adTestSwitch = contentView.findViewById(R.id.ad_test_debug);
        // Turning ad test on or off sets the vConsole switch to match and always turns debug mode
        // on. Those setChecked calls fire the other switches' listeners, so "audit_test" is
        // written and AppUtils.setDebugMode runs as if the user had flipped them.
        adTestSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(final CompoundButton buttonView,
                                                   final boolean isChecked) {
                // Saved first, so it is already stored when the other switches' listeners run.
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("ad_test", isChecked).apply();
                // Example: switching ad test on checks vConsole (saving "audit_test" as true) and
                // checks debug mode; switching it off unchecks vConsole but still checks debug
                // mode.
                if (isChecked) {
                    vConsoleSwitch.setChecked(true);
                } else {
                    vConsoleSwitch.setChecked(false);
                }
                debugModeSwitch.setChecked(true);
            }
        });
        // Applied only after vConsoleSwitch and debugModeSwitch are assigned and have their
        // listeners, so a stored true also turns those two on at creation.
        adTestSwitch.setChecked(AppUtils.isAdTest(getActivity()));
        // Mirrors the stored wait-devtools flag; the wait-debugger button and startDebugging also
        // change that flag, so the switch can show a stale value until the view is rebuilt.
        waitDebugerSwitch = contentView.findViewById(R.id.wait_debuger_switch);
        waitDebugerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(final CompoundButton buttonView,
                                                   final boolean isChecked) {
                AppUtils.setWaitDevTools(getActivity(), isChecked);
            }
        });
        // Applied after the listener is set; a stored true saves true again through
        // AppUtils.setWaitDevTools.
        waitDebugerSwitch.setChecked(AppUtils.isWaitDevTools(getActivity()));

        return contentView;
    }


    /**
     * Asks for READ_PHONE_STATE only on Android 8.0 (API 26) and above, and only when it is not
     * granted yet; the answer comes back with request code 10003.
     */
    private void requestPermissionIfNeed() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        Context context = getActivity();

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] { Manifest.permission.READ_PHONE_STATE }, 10003);
        }
    }

    /*
     * Opens the built-in barcode scanner.
     */
    private static void startScanner(Fragment fragment) {
        // Explicit intent to the scanner in this app, pinned to this app's package. It shows a
        // toast when nothing resolves; otherwise the scan returns with REQUEST_SCAN.
        final Intent scanIntent = new Intent(fragment.getActivity(), CaptureActivity.class);
        // A failure to set the package is logged and the scanner is not started.
        try {
            String packageName = GameDebuggerApplication.getInstance().getPackageName();
            scanIntent.setPackage(packageName);
        } catch (IllegalArgumentException e) {
            Log.e("DebugFragment", "startScanner Failed to setPackage", e);
            return;
        }
        // If no activity resolves the explicit intent, a toast shows instead of a crash.
        if (fragment.getActivity().getPackageManager().
                           resolveActivity(scanIntent,
                0) == null) {
            AppUtils.makeToast(fragment.getActivity(), R.string.toast_no_barcode_scanner,
                    Toast.LENGTH_SHORT).show();
        } else {
            fragment.startActivityForResult(scanIntent, REQUEST_SCAN);
        }
    }

    /**
     * Opens the system app-details page for the engine package, for example to change its
     * permissions or storage.
     */
    public void openPlatformAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", VendorConfigs.getEnginePkgName(), null));
        startActivity(intent);
    }

    /**
     * Once the activity exists, it attempts a debug launch of the saved debug package. An empty
     * package gives a toast and then makes startDebugging return false. An empty server address
     * gives a toast, but the launch still goes ahead with an empty DEBUG_SERVER.
     */
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final String packageName = AppUtils.getDebugPackage(getActivity());
        if (TextUtils.isEmpty(packageName)) {
            AppUtils.makeToast(getActivity(), R.string.toast_no_debuggable_package,
                    Toast.LENGTH_SHORT).show();
        }
        final String serverAddress = DebugServerUtils.getServerAddress(getActivity());
        if (TextUtils.isEmpty(serverAddress)) {
            AppUtils.makeToast(getActivity(), R.string.toast_no_server,
                    Toast.LENGTH_SHORT).show();
        }
        startDebugging(packageName, serverAddress, true, savedInstanceState);
    }

    /**
     * Packs the debug settings into one query parameter on the given URL. The inner query is built
     * first, then appended as the value of __DEBUG_PARAMS__.
     */
    public String buildDebugUrl(String url, String server, String packageName,
                                String serial, boolean useADB, int platformVersionCode, boolean devtoolsMode) {
        // The result is returned as a new string and the input URL is left unchanged.
        String debugUrl = url;
        // A Uri.Builder with only query parameters renders as
        // "?DEBUG_PACKAGE=p&DEBUG_SERIAL_NUMBER=&DEBUG_SERVER=s&DEBUG_USE_ADB=false&DEBUG_WAIT_DEVTOOLS=true&DEBUG_PLATFORM_VERSION_CODE=1050"
        // for package p, empty serial, server s and version 1050.
        final String params =
                new Uri.Builder().appendQueryParameter("DEBUG_PACKAGE", packageName)
                                                   .appendQueryParameter("DEBUG_SERIAL_NUMBER", serial)
                                                   .appendQueryParameter("DEBUG_SERVER", server)
                                                   .appendQueryParameter("DEBUG_USE_ADB",
                                                           String.valueOf(useADB))
                                                   .appendQueryParameter("DEBUG_WAIT_DEVTOOLS",
                                                           String.valueOf(devtoolsMode))
                                                   .appendQueryParameter("DEBUG_PLATFORM_VERSION_CODE",
                                                           String.valueOf(platformVersionCode))
                                                   .toString();
        // appendQueryParameter percent-encodes the whole inner string, so its "?", "&" and "="
        // become %3F, %26 and %3D and do not split the outer query. With url "/" the result is
        // "/?__DEBUG_PARAMS__=%3FDEBUG_PACKAGE%3Dp%26...".
        debugUrl = Uri.parse(debugUrl).buildUpon()
                                      .appendQueryParameter("__DEBUG_PARAMS__", params)
                                      .toString();
        return debugUrl;
    }

    /**
     * Plain launch in mode 4 with no server, serial or path extras. When AppUtils.isAdTest returns true,
     * GAME_AUDIT_TEST_ENABLE takes AppUtils.isAuditTest's value and ENABLE_DEBUG is not put. Otherwise ENABLE_DEBUG
     * is true and audit is false.
     */
    public void launchGame(String packageName, Bundle extras) {
        // An empty package is logged and nothing launches; the caller gets no result to check.
        if (TextUtils.isEmpty(packageName)) {
            Log.e("GameFragment", "Invalid package: " + packageName);
            return;
        }
        // Read once per launch and sent as SHOULD_RELOAD.
        boolean shouldReload = AppUtils.shouldReloadPackage(getActivity());
        final String ACTION_LAUNCH = VendorConfigs.getLaunchAction();
        final String EXTRA_APP = "EXTRA_APP";
        final String EXTRA_MODE = "EXTRA_MODE";
        final String ENABLE_DEBUG = "ENABLE_DEBUG";

        final String SHOULD_RELOAD = "SHOULD_RELOAD";
        final String GAME_DEBUG_OPEN = "GAME_DEBUG_OPEN";
        final String GAME_AUDIT_TEST_ENABLE = "GAME_AUDIT_TEST_ENABLE";
        final String GAME_UPDATE_ENABLE = "GAME_UPDATE_ENABLE";
        final String DEBUG_CLOUD_TEST = "DEBUG_CLOUD_TEST";

        Intent intent = new Intent(ACTION_LAUNCH);
        intent.putExtra(EXTRA_APP, packageName);
        // Mode 4 is also what startDebugging sends; here it goes without debug server, serial or
        // path extras.
        intent.putExtra(EXTRA_MODE, 4);
        intent.putExtra(SHOULD_RELOAD, shouldReload);

        intent.putExtra(GAME_DEBUG_OPEN, true);
        // "ad_test" is always sent; the branch below decides whether the audit flag follows the
        // stored preference or is forced to false.
        intent.putExtra("ad_test", AppUtils.isAdTest(getActivity()));
        if (AppUtils.isAdTest(getActivity())) {
            intent.putExtra(GAME_AUDIT_TEST_ENABLE, AppUtils.isAuditTest(getActivity()));
        } else {
            intent.putExtra(ENABLE_DEBUG, true);
            intent.putExtra(GAME_AUDIT_TEST_ENABLE, false);
        }
        // Update mode and cloud test are read from storage on each launch.
        intent.putExtra(GAME_UPDATE_ENABLE, AppUtils.isUpdateMode(getActivity()));
        intent.putExtra(DEBUG_CLOUD_TEST, AppUtils.isCloudTest(getActivity()));
        // Needed because the launch targets another app's task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
            // The cloud-test flag is cleared only after startActivity succeeds, so a failed launch
            // keeps it for the next try; this method leaves the wait-devtools flag alone.
            AppUtils.setCloudTest(getActivity(), false);
        } catch (ActivityNotFoundException e) {
            // No installed engine handles the launch action.
            Log.e("GameFragment", "launchGame ActivityNotFoundException", e);
        }
    }

    /**
     * Returns false for an empty package, or when no installed engine handles the launch action.
     * Otherwise it starts the launch action in mode 4 with debug extras and the encoded
     * EXTRA_PATH, then returns true.
     */
    public boolean startDebugging(final String packageName, final String serverAddress,
                                  final boolean autoLaunch, Bundle savedInstanceState) {
        // An empty package is logged and the method returns false at once, before any flag is
        // read.
        if (TextUtils.isEmpty(packageName)) {
            Log.e("GameFragment", "Invalid package: " + packageName);
            return false;
        }

        // Both flags are read once, so the extras and the encoded path always agree.
        final boolean useADB = AppUtils.isUseADB(getActivity());
        final boolean waitDevtools = AppUtils.isWaitDevTools(getActivity());
        // Stays empty unless ADB is in use; the empty string is still sent as DEBUG_SERIAL_NUMBER.
        String serial = "";

        final String ACTION_LAUNCH = VendorConfigs.getLaunchAction();
        final String EXTRA_APP = "EXTRA_APP";
        final String EXTRA_MODE = "EXTRA_MODE";
        final String EXTRA_PATH = "EXTRA_PATH";
        final String ENABLE_DEBUG = "ENABLE_DEBUG";
        final String DEBUG_PACKAGE = "DEBUG_PACKAGE";
        final String DEBUG_SERIAL_NUMBER = "DEBUG_SERIAL_NUMBER";
        final String DEBUG_SERVER = "DEBUG_SERVER";
        final String DEBUG_USE_ADB = "DEBUG_USE_ADB";
        final String DEBUG_WAIT_DEVTOOLS = "DEBUG_WAIT_DEVTOOLS";
        final String DEBUG_PLATFORM_VERSION_CODE = "DEBUG_PLATFORM_VERSION_CODE";

        final String GAME_DEBUG_OPEN = "GAME_DEBUG_OPEN";
        final String GAME_AUDIT_TEST_ENABLE = "GAME_AUDIT_TEST_ENABLE";
        final String GAME_UPDATE_ENABLE = "GAME_UPDATE_ENABLE";
        final String DEBUG_CLOUD_TEST = "DEBUG_CLOUD_TEST";

        if (useADB) {
            serial = AppUtils.getSerialNumber();
        }
        Intent intent = new Intent(ACTION_LAUNCH);
        intent.putExtra(EXTRA_APP, packageName);
        intent.putExtra(EXTRA_MODE, 4);
        // Debug is always enabled here, whichever ad test branch runs below.
        intent.putExtra(ENABLE_DEBUG, true);

        intent.putExtra(DEBUG_PACKAGE, packageName);
        intent.putExtra(DEBUG_SERIAL_NUMBER, serial);
        intent.putExtra(DEBUG_SERVER, serverAddress);
        intent.putExtra(DEBUG_USE_ADB, useADB);
        intent.putExtra("ad_test", AppUtils.isAdTest(getActivity()));
        // With ad test on, GAME_AUDIT_TEST_ENABLE follows the stored "audit_test" value; otherwise
        // it is false.
        if (AppUtils.isAdTest(getActivity())) {
            intent.putExtra(GAME_AUDIT_TEST_ENABLE, AppUtils.isAuditTest(getActivity()));
        } else {
            intent.putExtra(ENABLE_DEBUG, true);
            intent.putExtra(GAME_AUDIT_TEST_ENABLE, false);
        }
        intent.putExtra(DEBUG_WAIT_DEVTOOLS, waitDevtools);
        // The same version code goes into the extra and into the encoded EXTRA_PATH below.
        intent.putExtra(DEBUG_PLATFORM_VERSION_CODE, platformVersionCode);

        intent.putExtra(GAME_DEBUG_OPEN, true);
        intent.putExtra(GAME_UPDATE_ENABLE, AppUtils.isUpdateMode(getActivity()));
        intent.putExtra(DEBUG_CLOUD_TEST, AppUtils.isCloudTest(getActivity()));

        // The path is "/" plus the encoded __DEBUG_PARAMS__ query, so the same package, server,
        // serial, ADB, wait and version values also travel inside EXTRA_PATH.
        String debugUrl = buildDebugUrl("/", serverAddress, packageName,
                serial, useADB, platformVersionCode, waitDevtools);
        intent.putExtra(EXTRA_PATH, debugUrl);

        // Starts the launch action in a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No installed engine handles the launch action.
            Log.e("GameFragment", "debugPackage ActivityNotFoundException", e);
            // A failed start returns before the flags are reset, so wait-devtools and cloud test
            // remain set for the next attempt.
            return false;
        }
        // Both are one-shot flags: after a successful start they are cleared, so the next launch
        // neither waits for devtools nor runs as a cloud test unless they are set again.
        AppUtils.setWaitDevTools(getActivity(), false);
        AppUtils.setCloudTest(getActivity(), false);
        return true;
    }

    /**
     * Runs "pm clear <pkgName>" through ShellCommandTask; its result goes to a ClearDataCallback
     * bound to this fragment and context.
     */
    public static void clearAppData(GameFragment fragment, Context context,
                                    String pkgName) {
        final ClearDataCallback callback = new ClearDataCallback(fragment, context);
        new ShellCommandTask(callback,
                "pm", "clear", pkgName).execute((Void) null);
    }

    /**
     * Runs "pm uninstall <pkgName>" the same way, with an UninstallCallback receiving the result.
     */
    public static void uninstallApp(GameFragment fragment, Context context,
                                    String pkgName) {
        final UninstallCallback callback = new UninstallCallback(fragment, context);
        new ShellCommandTask(callback,
                "pm", "uninstall", pkgName).execute((Void) null);
    }
}
