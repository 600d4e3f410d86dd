/*
 * Downloads APKs and installs them, deferring any install that would downgrade an existing
 * package. submitRequest runs a download on a worker thread, blocks until GameDownloadListener
 * signals, then calls installApk. If the APK is older than the installed package, installApk
 * stores the path in sPendingApkPathMap and asks the user to uninstall the newer one, and
 * installPendingApk later installs the stored path. A broadcast receiver also maps
 * download-complete ids in sDownloadMap to APK paths and installs them.
 */
package com.dalrevex.hybrid.game.debugger.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.dalrevex.hybrid.game.debugger.R;
import com.dalrevex.hybrid.game.debugger.UninstallDialogActivity;
import com.dalrevex.hybrid.game.debugger.utils.dm.DownloadManager;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountDownLatch;

public class DownloadHelper {

    private static final String TAG = "DownloadHelper";

    /**
     * Keeps the receiver registered at most once. The receiver clears this flag when it
     * unregisters itself.
     */
    private static boolean sRegisteredReceiver = false;
    /**
     * Maps a download id to its APK path. The receiver removes and installs each entry when its
     * completion broadcast arrives.
     */
    private static ConcurrentMap<Long, String> sDownloadMap = new ConcurrentHashMap<>();
    /**
     * Maps a package name to the APK path waiting for the newer installed version to be
     * uninstalled.
     */
    private static ConcurrentMap<String, String> sPendingApkPathMap = new ConcurrentHashMap<>();

    private static void registerDownloadBroadcastReceiver(Context context) {
        if (sRegisteredReceiver) {
            return;
        }
        IntentFilter filter = new IntentFilter("android.intent.action.DOWNLOAD_COMPLETE");
        context.getApplicationContext().registerReceiver(new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if ("android.intent.action.DOWNLOAD_COMPLETE".equals(intent.getAction())) {
                    // An unknown id makes remove return null, and installApk then returns early on
                    // the empty path.
                    long downloadId = intent.getLongExtra("extra_download_id", -1);
                    String apkpath = sDownloadMap.remove(downloadId);
                    installApk(context, apkpath);
                    // Unregisters once no tracked downloads remain, so a later registration
                    // creates a fresh receiver.
                    if (sDownloadMap.isEmpty()) {
                        context.unregisterReceiver(this);
                        sRegisteredReceiver = false;
                    }
                }
            }
        }, filter);

        sRegisteredReceiver = true;
    }

    public static File getDownloadFile(String filename) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), filename);
    }

    public static void submitRequest(final Context context, String title, final String filename,
                                     String url) {
        Log.d(TAG,
                "submitRequest title:" + title + " filename:" + filename + " url:" + url);
        Toast.makeText(context, context.getText(R.string.hint_downloading) + " " + title,
                Toast.LENGTH_SHORT).show();
        WorkerThread.run(new Runnable() {
            @Override
            public void run() {
                try {
                    // The listener counts the latch down on success, failure or cancel. This
                    // thread therefore waits until the download ends before reading
                    // mDownloadSuccess.
                    final CountDownLatch countDownLatch = new CountDownLatch(1);
                    // The title is passed as the listener's package name, which the listener uses
                    // only in its log lines.
                    final GameDownloadListener downloadListener = new GameDownloadListener(title, countDownLatch);

                    File filePath = getDownloadFile(filename);
                    DownloadManager.get().url(url).path(filePath.getAbsolutePath())
                            .setListener(downloadListener).mode(1)
                            .openDiskCache(true)
                            .build().download();
                    try {
                        countDownLatch.await();
                    } catch (InterruptedException e) {
                        Log.e(TAG, "com.vivo.hybrid.game.debugger Download exception");
                    }

                    if (downloadListener.mDownloadSuccess) {
                        installApk(context, filePath.getAbsolutePath());
                    } else {
                        Log.e(TAG, "com.vivo.hybrid.game.debugger Download exception");
                    }
                } catch (Exception e) {
                    Log.e(TAG,
                            "IOException  download new com.vivo.hybrid.game.debugger version failed!");
                }
            }
        });
    }

    /**
     * A package with no pending path yields null, which installApk ignores. The entry is removed
     * after the install attempt.
     */
    public static void installPendingApk(Context context, String pkgName) {
        installApk(context, sPendingApkPathMap.get(pkgName));
        sPendingApkPathMap.remove(pkgName);
    }

    /**
     * For example, an APK with versionCode 5, while version 8 is installed, is stored as pending
     * and triggers an uninstall prompt. The prompt is an in-app dialog if the context is a live
     * Activity, otherwise a separate activity. An APK whose package name can't be read is skipped.
     */
    public static void installApk(Context context, String apkpath) {
        if (TextUtils.isEmpty(apkpath)) {
            Log.d(TAG, "apkpath is empty");
            return;
        }

        String pkgName = AppUtils.getPackageNameByApk(context, apkpath);
        Log.d(TAG, "installApk: pkgName=" + pkgName);

        if (!TextUtils.isEmpty(pkgName)) {
            int curVersion = AppUtils.getVersionCodeByApk(context, apkpath);
            int oldVersion = AppUtils.getVersionCode(context, pkgName);
            if (curVersion < oldVersion) {
                sPendingApkPathMap.put(pkgName, apkpath);
                if (context instanceof Activity && !((Activity) context).isFinishing()) {
                    AlertDialog dlg = createUninstallDialog((Activity) context, pkgName, null);
                    dlg.show();
                } else {
                    startUninstallDialogActivity(context, pkgName);
                }
            } else {
                // 已安装版本号小于或等于要安装的，直接覆盖安装。
                AppUtils.installApk(context, apkpath);
            }
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because the context here may be an application or receiver
     * context rather than an Activity.
     */
    public static void startUninstallDialogActivity(Context context, String pkgName) {
        Intent intent = new Intent(context, UninstallDialogActivity.class);
        intent.putExtra("packageName", pkgName);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static interface OnPositiveCallback {
        void onCallback(DialogInterface dialog);
    }

    /**
     * Both buttons dismiss the dialog, but only OK uninstalls and runs the optional callback.
     * setCancelable(false) makes the user choose one of the two.
     */
    public static AlertDialog createUninstallDialog(final Activity activity, final String pkgName,
                                                    final OnPositiveCallback callback) {
        DialogInterface.OnClickListener btnListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    AppUtils.uninstallApk(activity, pkgName);
                    if (callback != null) {
                        callback.onCallback(dialog);
                    }
                }
                dialog.dismiss();
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.dlg_uninstall_title);
        builder.setMessage(R.string.dlg_uninstall_msg);
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, btnListener);
        builder.setNegativeButton(android.R.string.cancel, btnListener);
        return builder.create();
    }
}
