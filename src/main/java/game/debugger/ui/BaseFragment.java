/*
 * Holds the install and debug flow shared by the game screens, which must be GameFragment
 * instances because several methods cast this to it. Scanned, picked or re-downloaded packages are
 * copied into the cache dir on an IO thread. An IDE's launch intent path is used as it is. The
 * file is handed to AppDebugManager on its handler thread. The manager reports through
 * DebugCallback, whose DebugErrorHandler reposts to the main thread, where finishInstall resets
 * the install entry in use. launchDebug asks DebugCoreManager to check the debug core; the answer
 * either shows a toast or starts debugging through startDebugging. ideDebug and installDone carry
 * state from a request to the manager's later report.
 */
package game.debugger.ui;

import com.dalrevex.hybrid.game.debugger.utils.AppUtils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.executor.AppExecutors;
import app.install.DebugCoreManager;
import app.install.DebugServerUtils;
import app.install.MainThread;

import com.dalrevex.hybrid.game.debugger.R;
import com.dalrevex.hybrid.game.debugger.barcode.CaptureActivity;
import com.dalrevex.hybrid.game.debugger.manager.AppDebugManager;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import game.debugger.model.UpdateInfo;
import game.debugger.server.LocalServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * What the game screens share: installing a package (scanned, picked, fetched from the IDE or
 * named by an IDE's launch intent), the debug-core check before debugging, and the answers of
 * the debug manager.
 */
public abstract class BaseFragment extends Fragment implements UiCallback {
    /**
     * Request codes matched in onActivityResult for the scanner and picker results.
     */
    public static final int REQUEST_SCAN = 20001;
    public static final int REQUEST_PICK = 20002;

    /**
     * The package file picked, until it is copied for the install.
     */
    public Uri pendingPick;
    /**
     * Engine version whose debug core is used, sent with each debug launch.
     */
    public int platformVersionCode;
    /**
     * GameFragment creates and starts it in onCreateView and closes it in onDestroyView.
     */
    public LocalServer localServer;
    public BottomSheetDialog progressDialog;
    /**
     * An IDE asked for the package being installed to be debugged.
     */
    public boolean ideDebug;
    /**
     * Resets the look of the install entry in use once its install ends.
     */
    public Runnable installDone;

    /**
     * launchDebug calls it on the main thread with autoLaunch false.
     */
    public abstract boolean startDebugging(String packageName, String serverAddress, boolean autoLaunch, Bundle params);

    public abstract void launchGame(String packageName, Bundle extras);

    /**
     * Null while the fragment is detached.
     */
    public Context getHostContext() {
        return getActivity();
    }

    public void launchIntent(Intent intent) {
        startActivity(intent);
    }

    /**
     * A report that arrives after the screen is detached skips the toast instead of failing.
     */
    public void toast(int resId) {
        if (getActivity() != null) {
            AppUtils.makeToast(getActivity(), resId, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * What the debug manager reports to the screen, from its own thread.
     */
    public interface DebugCallback {
        void onError(int code);

        void onFinished(boolean success);

        void onInstalled(String pkg, Bundle extras);

        void onUpdateInfo(UpdateInfo info);

        void onLaunchDebug(String pkg);
    }

    /**
     * Carries the manager's reports over to the main thread.
     */
    public class DebugErrorHandler implements DebugCallback {

        public void notifyError(int code) {
            onError(code);
        }

        @Override
        public void onError(final int code) {
            // The manager reports from its own thread, and toasts and views need the main thread.
            // Codes 1 and 4 have their own messages. Any other code, including the 2 this class
            // sends for download or copy failures, shows the generic install failure.
            MainThread.handler.post(new Runnable() {
                @Override
                public void run() {
                    toast(code == 1 ? R.string.toast_no_platform : code == 4 ? R.string.toast_version_too_high
                            : R.string.toast_install_fail);
                    finishInstall(false);
                }
            });
        }

        @Override
        public void onFinished(final boolean success) {
            MainThread.handler.post(new Runnable() {
                @Override
                public void run() {
                    finishInstall(success);
                }
            });
        }

        @Override
        public void onInstalled(final String pkg, final Bundle extras) {
            MainThread.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() == null) {
                        return;
                    }
                    // The package is debugged when the IDE asked for it or debug mode is on;
                    // otherwise it is launched normally.
                    if (ideDebug || AppUtils.isDebugMode(getHostContext())) {
                        queueDebugLaunch(getActivity(), pkg);
                    } else {
                        launchGame(pkg, extras);
                    }
                    // Cleared so that a later install from another source does not inherit the
                    // IDE's debug request.
                    ideDebug = false;
                }
            });
        }

        @Override
        public void onUpdateInfo(final UpdateInfo info) {
            MainThread.handler.post(new Runnable() {
                @Override
                public void run() {
                    showUpdateDialog(info);
                }
            });
        }

        @Override
        public void onLaunchDebug(String pkg) {
            MainThread.handler.post(new Runnable() {
                @Override
                public void run() {
                    // The pkg argument is ignored; launchDebug reads the stored debug package
                    // itself.
                    launchDebug(null);
                }
            });
        }
    }

    /**
     * The dialog for a newer debugger, or for the server's notice when there is none.
     */
    public void showUpdateDialog(UpdateInfo info) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // If the lookup of its own package fails, the installed version counts as 0, so any
        // positive update version offers an update.
        int current;
        try {
            current = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            current = 0;
        }
        // For example, an update with versionCode 12 over an installed 11 shows the update dialog.
        // With versionCode 11 only a non-empty notice shows a dialog, and otherwise nothing shows.
        if (info.versionCode > current) {
            new UpdateDialog(activity, info, true).show();
        } else if (!TextUtils.isEmpty(info.notice)) {
            new UpdateDialog(activity, info, false).show();
        }
    }

    public void finishInstall(boolean success) {
        GameFragment fragment = (GameFragment) this;
        // An online update resets its toast, dialog, flag and entry. Scan and pick installs
        // instead run the installDone they set.
        if (fragment.updateRunning) {
            new ShowToastRunnable(fragment, success).run();
            new ShowDialogRunnable(fragment, false).run();
            fragment.updateRunning = false;
            new OnlineUpdateUpdater(fragment, false).run();
        } else if (installDone != null) {
            installDone.run();
        }
        // Cleared in every case so that a stale reset cannot run for a later install.
        installDone = null;
    }

    /**
     * Hands a package file to the debug manager: one that the IDE names goes through
     * installLocally, the app's own copies straight to installWithPath.
     */
    public void install(final File file, final boolean fromIde) {
        // The install runs on the manager's handler thread, not the caller's.
        final AppDebugManager manager = AppDebugManager.getInstance(getHostContext());
        manager.handler.post(new Runnable() {
            @Override
            public void run() {
                if (fromIde) {
                    // IDE files go in as a path string, the app's own cache copies as a File.
                    manager.installLocally(file.getPath());
                } else {
                    manager.installWithPath(file);
                }
            }
        });
    }

    /**
     * Fetches the package being debugged from the IDE's server again and installs it.
     */
    public void updateOnline() {
        final Context context = getHostContext();
        final String server = DebugServerUtils.getDebugServer(context);
        final String pkg = AppUtils.getDebugPackage(context);
        if (TextUtils.isEmpty(server)) {
            toast(R.string.toast_no_server);
            return;
        }
        if (TextUtils.isEmpty(pkg)) {
            toast(R.string.toast_no_debuggable_package);
            return;
        }
        final GameFragment fragment = (GameFragment) this;
        // Set before the download starts, so server events and the button do not start a second
        // update; finishInstall clears it once the manager reports.
        fragment.updateRunning = true;
        new ShowDialogRunnable(fragment, true).run();
        new OnlineUpdateUpdater(fragment, true).run();
        // For example, package p is fetched from server + "/p.rpk" into the cache dir as p.rpk.
        final File file = new File(context.getCacheDir(), pkg + ".rpk");
        AppExecutors.io().execute(new Runnable() {
            @Override
            public void run() {
                // Runs on an IO thread so that the network call stays off the main thread.
                if (DebugServerUtils.download(server + "/" + pkg + ".rpk", file)) {
                    install(file, false);
                } else {
                    // If the download fails the manager is never called, so finishInstall does not
                    // run; UiUpdateRunnable runs instead.
                    new UiUpdateRunnable(fragment).run();
                }
            }
        });
    }

    @Override
    public void onServerEvent() {
        // A server event starts an online update only when none is running and the screen is
        // attached.
        if (!((GameFragment) this).updateRunning && getActivity() != null) {
            updateOnline();
        }
    }

    /**
     * Checks the debug core for the engine, then starts debugging the package being debugged.
     */
    public void launchDebug(final Bundle params) {
        final Context context = getHostContext();
        final String pkg = AppUtils.getDebugPackage(context);
        if (TextUtils.isEmpty(pkg)) {
            toast(R.string.toast_no_debuggable_package);
            return;
        }
        // Sends message 2 with this callback to DebugCoreManager's handler; each answer is
        // reposted to the main thread.
        DebugCoreManager.InstanceHolder.INSTANCE.handler.obtainMessage(2, new DebugCoreManager.Callback() {
            @Override
            public void onSuccess(final int result) {
                MainThread.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Results 4 and 3 have their own messages; any other value shows the
                        // no-debug-core message.
                        toast(result == 4 ? R.string.toast_debug_core_installing
                                : result == 3 ? R.string.toast_debug_core_download_fail : R.string.toast_no_debug_core);
                    }
                });
            }

            @Override
            public void onError(final int version) {
                MainThread.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The value passed here is the engine version, kept so the debug launch
                        // can send it.
                        platformVersionCode = version;
                        if (getActivity() != null) {
                            // The server address is read when the check answers, not when
                            // launchDebug was called.
                            startDebugging(pkg, DebugServerUtils.getServerAddress(context), false, params);
                        }
                    }
                });
            }
        }).sendToTarget();
    }

    /**
     * Debugs a package once installed; a vendor screen may first need more from the user.
     */
    public void queueDebugLaunch(Context activity, String pkgName) {
        // In this base version both arguments are ignored and the stored debug package is
        // debugged.
        launchDebug(null);
    }

    /**
     * An IDE starts the app naming a package file to install ("path") or an installed package
     * ("package"), to debug when "debug" is true and to launch otherwise.
     */
    public void handleLaunchIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        // Runs once the screen has resumed, when the chosen engine is known.
        MainThread.handler.post(new Runnable() {
            @Override
            public void run() {
                String path = intent.getStringExtra("path");
                String pkg = intent.getStringExtra("package");
                // Either extra is enough; with neither, the intent is ignored and ideDebug is left
                // as it was.
                if (getActivity() == null || (TextUtils.isEmpty(path) && TextUtils.isEmpty(pkg))) {
                    return;
                }
                // Set before the install so that onInstalled sees it when the manager reports.
                ideDebug = intent.getBooleanExtra("debug", false);
                if (!TextUtils.isEmpty(path)) {
                    // A path wins when both path and package are given.
                    install(new File(path), true);
                    return;
                }
                // Stored under debug_package before the launch; launchDebug reads the package
                // through AppUtils.getDebugPackage.
                PreferenceManager.getDefaultSharedPreferences(getHostContext()).edit().putString("debug_package", pkg).apply();
                if (ideDebug) {
                    launchDebug(null);
                } else {
                    launchGame(pkg, new Bundle());
                }
                // Cleared here because no install report follows this path.
                ideDebug = false;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or empty result does nothing.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        final GameFragment fragment = (GameFragment) this;
        final Context context = getHostContext();
        if (requestCode == REQUEST_SCAN) {
            final String url = data.getStringExtra(CaptureActivity.EXTRA_RESULT);
            if (TextUtils.isEmpty(url)) {
                return;
            }
            // Puts the scan entry into its busy look; the false instance kept in installDone
            // restores it when finishInstall runs.
            new ScanInstallUpdater(fragment, true).run();
            installDone = new ScanInstallUpdater(fragment, false);
            // Each scan reuses the same cache file.
            final File file = new File(context.getCacheDir(), "scan.rpk");
            AppExecutors.io().execute(new Runnable() {
                @Override
                public void run() {
                    if (DebugServerUtils.download(url, file)) {
                        install(file, false);
                    } else {
                        // A failed download reports code 2, which shows the generic failure toast
                        // and, through finishInstall, runs installDone.
                        new DebugErrorHandler().onError(2);
                    }
                }
            });
        } else if (requestCode == REQUEST_PICK) {
            pendingPick = data.getData();
            new LocalInstallUpdater(fragment, true).run();
            installDone = new LocalInstallUpdater(fragment, false);
            // The background task reads this local copy, so clearing pendingPick does not affect
            // the copy in progress.
            final Uri uri = pendingPick;
            AppExecutors.io().execute(new Runnable() {
                @Override
                public void run() {
                    File file = new File(context.getCacheDir(), "local.rpk");
                    InputStream in = null;
                    try {
                        in = context.getContentResolver().openInputStream(uri);
                        // Only a successful save returns early. A false save or an IOException
                        // both fall through to the code 2 report.
                        if (AppUtils.saveToFile(in, file)) {
                            install(file, false);
                            return;
                        }
                    } catch (IOException e) {
                        Log.e("BaseFragment", "Fail to read " + uri, e);
                    } finally {
                        AppUtils.closeQuietly(in);
                        // Runs on every path, including the early return after install.
                        pendingPick = null;
                    }
                    new DebugErrorHandler().onError(2);
                }
            });
        }
    }
}
