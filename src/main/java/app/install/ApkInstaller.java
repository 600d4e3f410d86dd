/*
 * Installs downloaded apk files, and asks the user to uninstall first when the device already
 * holds a higher version of the same package. downloadAndInstall posts a job that fetches a URL
 * into the public Downloads folder with a stream download task. The job blocks on a latch until
 * the download reports back through a DownloadWaiter, then passes the file to installApk.
 * installApk reads the archive's package name and compares version codes. A downgrade is parked in
 * the shared pendingInstalls map, and an uninstall dialog is raised instead, either built by
 * buildUninstallDialog or shown through UninstallDialogActivity.
 */
package app.install;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.download.core.DownloadTask;
import app.download.core.RangeDownloadTask;
import app.download.core.StreamDownloadTask;
import app.download.core.TaskConfig;
import app.download.core.TaskRegistry;

import com.dalrevex.hybrid.game.debugger.R;
import com.dalrevex.hybrid.game.debugger.UninstallDialogActivity;
import com.dalrevex.hybrid.game.debugger.utils.AppUtils;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountDownLatch;

/**
 * Download and install helpers for apk files.
 */
public class ApkInstaller {
    /**
     * Called from the dialog's positive button after the uninstall request has been tried, even if
     * starting it failed.
     */
    public interface UninstallCallback {
        void onUninstallStarted();
    }

    /**
     * Store pending apk install when existed package version is higher.
     * <p>Assume packageName -> apkpath 1:1.
     */
    public static ConcurrentMap<String, String> pendingInstalls;

    static {
        new ConcurrentHashMap<String, String>();
        // A second apk for the same package replaces the earlier entry, which keeps one path per
        // package.
        pendingInstalls = new ConcurrentHashMap<String, String>();
    }

    /**
     * Builds a non-cancelable confirm dialog but does not show it, so the caller must call show().
     * Both buttons share one listener, and only the positive button starts an uninstall.
     */
    public static AlertDialog buildUninstallDialog(final Activity activity, final String packageName,
                                                   final UninstallCallback cb) {
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    try {
                        // ACTION_DELETE takes the target app as a package: URI built from the
                        // package name.
                        Uri packageUri = Uri.parse("package:" + packageName);
                        Intent uninstallIntent =
                                new Intent(Intent.ACTION_DELETE, packageUri);
                        if (activity instanceof Activity) {
                            // Request code 102 lets the calling activity react in onActivityResult
                            // when the system uninstaller returns.
                            activity.startActivityForResult(uninstallIntent, 102);
                        } else {
                            activity.startActivity(uninstallIntent);
                        }
                    } catch (Exception e) {
                        Log.e("AppUtils", "Failed to uninstall apk", e);
                    }
                    // Because the exception above is caught, the callback still runs when the
                    // uninstaller could not be started.
                    if (cb != null) {
                        cb.onUninstallStarted();
                    }
                }
                // The dialog is dismissed for either button; with setCancelable(false), the
                // buttons are the only way to close it.
                dialog.dismiss();
            }
        };
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.dlg_uninstall_title)
                .setMessage(R.string.dlg_uninstall_msg)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).create();
        return dialog;
    }

    /**
     * An empty path, or an archive whose package cannot be read, ends with only a log line. If the
     * installed copy has an equal or lower version code, this goes on to AppUtils.installApk. If it has a
     * higher one, this apk waits in pendingInstalls and the user is asked to uninstall first.
     */
    public static void installApk(Context context, String apkpath) {
        if (TextUtils.isEmpty(apkpath)) {
            Log.d("DownloadHelper", "apkpath is empty");
            return;
        }
        String pkgName = null;
        try {
            // Flags 0 is enough because only packageName is read; a null result leaves pkgName
            // null, so nothing is installed.
            PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apkpath,
                    0);
            if (info != null) {
                pkgName = info.packageName;
            }
        } catch (Exception e) {
            Log.e("AppUtils", "Failed to get apk package name", e);
        }
        Log.d("DownloadHelper", "installApk: pkgName=" + pkgName);

        if (!TextUtils.isEmpty(pkgName)) {
            int pkgVerCode = AppUtils.getVersionCodeByApk(context, apkpath);
            int oldVerCode = AppUtils.getVersionCode(context, pkgName);

            // Check whether existed application is higher-version.
            if (pkgVerCode < oldVerCode) {
                // Example: an apk with code 5 against an installed 7 is parked here, while 7
                // against 7, or 8 against 7, installs directly in the else branch.
                pendingInstalls.put(pkgName, apkpath);

                // Show uninstall dialog.
                if ((context instanceof Activity) && !((Activity) context).isFinishing()) {
                    // A live activity can host the dialog itself; passing a null callback means
                    // nothing extra runs when the uninstall starts.
                    AlertDialog dialog = buildUninstallDialog((Activity) context, pkgName, null);
                    dialog.show();
                } else {
                    // Without a usable activity, a separate activity shows the prompt, with the
                    // package name as an extra. NEW_TASK is needed when starting an activity from
                    // a non-activity context.
                    Intent intent = new Intent(context, UninstallDialogActivity.class);
                    intent.putExtra("packageName", pkgName);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
                // Returns without installing, and the apk stays in pendingInstalls.
                return;
            } else {
                AppUtils.installApk(context, apkpath);
            }
        }
    }

    public static File getDownloadFile(String filename) {
        // A given filename always maps to the same path in the shared Downloads directory.
        final File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        return new File(root, filename);
    }

    /**
     * Shows a toast and returns at once; downloading and installing both happen inside the posted
     * runnable.
     */
    public static void downloadAndInstall(final Context context, final String title, final String filename, final String url) {
        Log.d("DownloadHelper", "submitRequest title:" + title + " filename:" + filename + " url:" + url);
        AppUtils.makeToast(context, context.getText(R.string.hint_downloading) + " " + title, Toast.LENGTH_SHORT).show();
        ScheduleUtil.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // The latch reaches the task inside the waiter, and await below blocks until
                    // its single count reaches zero.
                    final CountDownLatch latch = new CountDownLatch(1);
                    DownloadWaiter waiter = new DownloadWaiter(title, latch);
                    final File downloadFile = getDownloadFile(filename);
                    TaskConfig config = TaskRegistry.createConfig();
                    config.url = url;
                    config.path = downloadFile.getAbsolutePath();
                    config.waiter = waiter;
                    // Mode is fixed at 1, so the switch picks StreamDownloadTask;
                    // RangeDownloadTask is chosen only for mode 3.
                    final int mode = 1;
                    config.mode = mode;
                    config.keepFile = true;
                    DownloadTask task;
                    switch (mode) {
                        case 0:
                        case 1:
                        case 2:
                        default:
                            task = new StreamDownloadTask(config);
                            break;
                        case 3:
                            task = new RangeDownloadTask(config);
                            break;
                        case 4:
                            task = new StreamDownloadTask(config);
                            break;
                    }
                    task.start();
                    try {
                        // An interrupt is only logged, and the success flag is then read as it
                        // stands.
                        latch.await();
                    } catch (InterruptedException e) {
                        Log.e("DownloadHelper", "com.dalrevex.hybrid.game.debugger Download exception");
                    }
                    // This is read after await, so it reflects whatever was set before the latch
                    // was released.
                    if (waiter.succeeded) {
                        ApkInstaller.installApk(context, downloadFile.getAbsolutePath());
                    } else {
                        Log.e("DownloadHelper", "com.dalrevex.hybrid.game.debugger Download exception");
                    }
                } catch (Exception e) {
                    Log.e("DownloadHelper", "IOException  download new com.dalrevex.hybrid.game.debugger version failed!");
                }
            }
        });
    }
}
