/*
 * Starts MainActivity through support.Screens with a chosen device brand and engine install, then
 * checks engine labels, button states, menu targets and the new-intent launch. The engine version
 * check reads a JSON reply that serveEngineCheck writes under the vendor.www directory, and
 * tearDown deletes it so later tests get no reply. When minEngineVersion exceeds the installed
 * version code, a tip dialog appears whose positive button opens the engine download page. When
 * the two are equal, no dialog appears.
 */
package com.dalrevex.hybrid.game.debugger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import support.Screens;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * File at which the version check's reply is served; it exists only after a test calls
     * serveEngineCheck.
     */
    private final File engineCheck = new File(System.getProperty("vendor.www"),
            "static.example/quickapp/quickapptool/release/platform/quickapp_platform.json");

    @After
    public void tearDown() {
        engineCheck.delete();
    }

    private String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void startShowsInstalledEngine() throws Exception {
        // The brand chooses which engine package the screen looks for.
        Screens.brand("vivo");
        Screens.installEngine("vivo", 1105);
        MainActivity activity = Screens.start().get();
        assertEquals("Engine: com.vivo.hybrid", text(activity, R.id.tv_minigame_platform));
        assertEquals("Version code: 1105", text(activity, R.id.platform_version_text));
        assertEquals("Engine version: 1.0.1105", text(activity, R.id.platform_version_name_text));
        assertTrue(activity.findViewById(R.id.btnLocalInstall).isEnabled());
        assertTrue(activity.findViewById(R.id.btnStartDebugging).isEnabled());
    }

    @Test
    public void startWithoutEngineTurnsButtonsOff() throws Exception {
        // No engine is installed for this brand, so buttons that need one must be disabled.
        Screens.brand("honor");
        MainActivity activity = Screens.start().get();
        assertEquals("Engine: com.hihonor.quickgame", text(activity, R.id.tv_minigame_platform));
        assertFalse(activity.findViewById(R.id.btnScanInstall).isEnabled());
        assertFalse(activity.findViewById(R.id.btnStartDebugging).isEnabled());
    }

    private void serveEngineCheck(int minEngineVersion) throws Exception {
        engineCheck.getParentFile().mkdirs();
        // A reply with code 0 and only minEngineVersion; the screen compares that number with the
        // installed version code.
        Files.write(engineCheck.toPath(), ("{\"code\": 0, \"data\": {\"minEngineVersion\": " + minEngineVersion + "}}")
                .getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void olderEngineGetsVersionTipWhoseOkOpensDownloadPage() throws Exception {
        Screens.brand("vivo");
        Screens.installEngine("vivo", 1105);
        serveEngineCheck(1200);
        MainActivity activity = Screens.start().get();
        Screens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The installed engine is version 1105; this debugger needs version 1200 or newer. Download the new engine now.",
                shadowOf(tip).getMessage().toString());
        // By the time the tip shows, the loading dialog must be gone, so the two never overlap.
        assertFalse(activity.loadingDialog.isShowing());
        tip.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("https://minigame.vivo.com.cn/documents/#/download/engine", Screens.nextStarted().getDataString());
    }

    @Test
    public void engineWithoutMetaDataIsBetaAndGetsVersionTip() throws Exception {
        Screens.brand("vivo");
        Screens.installEngine("vivo", 1105);
        // Clearing the metadata makes the screen label the engine beta and count its version as 0,
        // so the 1200 minimum triggers the tip.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo("com.vivo.hybrid").applicationInfo.metaData = null;
        serveEngineCheck(1200);
        MainActivity activity = Screens.start().get();
        assertEquals("Engine version: beta", text(activity, R.id.platform_version_name_text));
        Screens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("The installed engine is version 0;"));
    }

    @Test
    public void currentEngineGetsNoVersionTip() throws Exception {
        Screens.brand("vivo");
        Screens.installEngine("vivo", 1105);
        serveEngineCheck(1105);
        MainActivity activity = Screens.start().get();
        // The loading dialog closing marks the end of the check; only after that does a missing
        // dialog prove that no tip was shown.
        Screens.waitFor(() -> !activity.loadingDialog.isShowing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void menuOpensItsScreens() throws Exception {
        Screens.brand("vivo");
        MainActivity activity = Screens.start().get();
        int[] items = {R.id.action_settings, R.id.action_launch_app_test, R.id.action_get_signature};
        Class<?>[] screens = {SettingsActivity.class, AppLaunchTestActivity.class, SignatureActivity.class};
        for (int i = 0; i < items.length; i++) {
            // clickMenuItem returns true when the activity handled the item; each item must start
            // the screen at the same index in the two arrays.
            assertTrue(shadowOf(activity).clickMenuItem(items[i]));
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void newIntentReachesGameScreen() throws Exception {
        Screens.brand("vivo");
        Screens.installEngine("vivo", 1105);
        MainActivity activity = Screens.start().get();
        // onNewIntent is called directly with a package extra; the activity must forward it to the
        // engine's LAUNCH action with EXTRA_APP.
        activity.onNewIntent(new Intent(app, MainActivity.class).putExtra("package", "com.example.game"));
        Intent launch = Screens.nextStarted();
        assertEquals("com.vivo.hybrid.action.LAUNCH", launch.getAction());
        assertEquals("com.example.game", launch.getStringExtra("EXTRA_APP"));
    }
}
