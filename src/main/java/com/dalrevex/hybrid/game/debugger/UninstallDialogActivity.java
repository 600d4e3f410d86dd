/*
 * Hosts the ApkInstaller uninstall question in an activity of its own. Once the uninstall screen
 * returns, it installs the apk that waits in ApkInstaller.pendingInstalls for the package. After
 * the dialog closes, the activity stays open only when an uninstall was started, so that it can
 * receive that result.
 */
package com.dalrevex.hybrid.game.debugger;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.install.ApkInstaller;
import com.dalrevex.hybrid.game.debugger.utils.AppUtils;

/**
 * Asks to uninstall the package in the "packageName" extra when ApkInstaller.installApk has no
 * activity to show the question; after the uninstall the pending apk is installed.
 */
public class UninstallDialogActivity extends AppCompatActivity implements ApkInstaller.UninstallCallback {
    public String packageName;
    public boolean uninstallStarted;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        packageName = getIntent().getStringExtra("packageName");
        AlertDialog dialog = ApkInstaller.buildUninstallDialog(this, packageName, this);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Closing the dialog finishes the activity only if no uninstall began. Otherwise
                // the activity waits for onActivityResult.
                if (!uninstallStarted) {
                    finish();
                }
            }
        });
        dialog.show();
    }

    @Override
    public void onUninstallStarted() {
        uninstallStarted = true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // This handler treats 102 as the uninstall's result. Removing the map entry means the apk
        // is installed at most once, and only if the package is really gone.
        if (requestCode == 102) {
            String apk = ApkInstaller.pendingInstalls.remove(packageName);
            if (apk != null && !AppUtils.hasInstalled(this, packageName)) {
                ApkInstaller.installApk(this, apk);
            }
            finish();
        }
    }
}
