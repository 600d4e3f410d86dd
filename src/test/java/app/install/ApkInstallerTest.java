/*
 * Checks how ApkInstaller.installApk reacts to an APK whose package is already installed at
 * version code 5 through the shadow package manager. An older APK (3) given an activity shows a
 * dialog and records its path in the static pendingInstalls map. Given the application context,
 * the same APK starts UninstallDialogActivity instead. A newer APK (7) goes straight to the system
 * installer. The last test drives UninstallDialogActivity: confirming asks for a delete, and a
 * successful result after the package is gone opens the pending APK and finishes the activity.
 */
package app.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.dalrevex.hybrid.game.debugger.UninstallDialogActivity;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import support.Apks;

@RunWith(RobolectricTestRunner.class)
public class ApkInstallerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.engine";
        installed.versionCode = 5;
        shadowOf(app.getPackageManager()).installPackage(installed);
        // pendingInstalls is static and outlives each test, so it is emptied first.
        ApkInstaller.pendingInstalls.clear();
    }

    @Test
    public void olderApkAsksToUninstallAndKeepsPendingInstall() throws Exception {
        File apk = Apks.apk(tmp.getRoot(), "com.example.engine", 3);
        AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);
        ApkInstaller.installApk(activity, apk.getPath());
        assertTrue(((AlertDialog) ShadowDialog.getLatestDialog()).isShowing());
        assertEquals(apk.getPath(), ApkInstaller.pendingInstalls.get("com.example.engine"));

        // Same older APK from a non-activity context; the request goes out as an
        // UninstallDialogActivity start carrying the package name as extra.
        ApkInstaller.installApk(app, apk.getPath());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(UninstallDialogActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("com.example.engine", next.getStringExtra("packageName"));
    }

    @Test
    public void newerApkOpensSystemInstaller() throws Exception {
        File apk = Apks.apk(tmp.getRoot(), "com.example.engine", 7);
        ApkInstaller.installApk(app, apk.getPath());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals("application/vnd.android.package-archive", next.getType());
        // A newer version needs no uninstall, so nothing is left pending.
        assertTrue(ApkInstaller.pendingInstalls.isEmpty());
    }

    @Test
    public void uninstallDialogActivityAsksAndInstallsPendingApkAfterUninstall() throws Exception {
        File apk = Apks.apk(tmp.getRoot(), "com.example.engine", 3);
        ApkInstaller.pendingInstalls.put("com.example.engine", apk.getPath());
        Activity activity = Robolectric.buildActivity(UninstallDialogActivity.class,
                new Intent(app, UninstallDialogActivity.class).putExtra("packageName", "com.example.engine")).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs what the click posted before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent uninstall = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.example.engine", uninstall.getDataString());

        // Removes the package before returning RESULT_OK, as a real uninstall would have; the
        // activity must then open the pending APK with ACTION_VIEW and finish.
        shadowOf(app.getPackageManager()).deletePackage("com.example.engine");
        shadowOf(activity).receiveResult(uninstall, Activity.RESULT_OK, null);
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());
    }
}
