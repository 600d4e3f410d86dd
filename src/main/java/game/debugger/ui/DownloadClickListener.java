/*
 * Handles the update dialog's download button: it closes the dialog first, then, only in update
 * mode with storage write permission granted, downloads and installs an APK using the dialog's
 * version and link.
 */
package game.debugger.ui;

import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.install.ApkInstaller;
import com.dalrevex.hybrid.game.debugger.R;
import com.dalrevex.hybrid.game.debugger.utils.AppUtils;

public class DownloadClickListener implements View.OnClickListener {

    public final UpdateDialog dialog;

    public DownloadClickListener(UpdateDialog parent) {
        this.dialog = parent;
    }

    @Override
    public void onClick(View v) {
        if(dialog.isShowing()) {
            dialog.dismiss();
        }
        // Outside update mode, the click only closes the dialog.
        if(!dialog.updateMode) {
            return;
        }
        if(ContextCompat.checkSelfPermission(dialog.activity, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When permission is missing, it requests it with code 10005 and returns without
            // downloading.
            ActivityCompat.requestPermissions(dialog.activity, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 10005);
            return;
        }
        String version = dialog.version;
        // The dialog's name field is used as the download link.
        String link = dialog.name;
        if(!TextUtils.isEmpty(version) && !TextUtils.isEmpty(link)) {
            // For example, version 1.2.0 gives the file name Acme-QuickGameDebugger.1.2.0.apk.
            String filename = "Acme-QuickGameDebugger." + version + ".apk";
            ApkInstaller.downloadAndInstall(dialog.activity, dialog.activity.getResources().getString(R.string.game_name), filename, link);
        } else {
            // An empty version or link shows a short toast instead of starting a download.
            AppUtils.makeToast(dialog.activity, "新版本调试器下载地址为空！", Toast.LENGTH_SHORT).show();
        }
    }

}
