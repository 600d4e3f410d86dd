/*
 * Drives the main screen's game fragment end to end under Robolectric. Each test runs with a stub
 * engine of the brand set in setUp, at version code 1105, and a local IdeServer serving files from
 * the temporary folder. Tests press buttons through click, which idles after each press, and hand
 * activity results back by hand. They then read the launch Intent the screen starts, including the
 * query string nested inside its EXTRA_PATH. Together they cover local, scanned, online and
 * IDE-started installs, debug launches, clearing and removing the engine, outbound links, switch
 * dependencies and the debugger update dialog.
 */
package game.debugger.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.dalrevex.hybrid.game.debugger.MainActivity;
import com.dalrevex.hybrid.game.debugger.R;
import com.dalrevex.hybrid.game.debugger.barcode.CaptureActivity;
import com.dalrevex.hybrid.game.debugger.utils.AppUtils;

import engine.EngineStub;
import game.debugger.server.LocalServer;

import ide.IdeServer;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import support.Frames;
import support.Screens;

@RunWith(RobolectricTestRunner.class)
public class GameFragmentTest {
    private static final String GAME = "com.example.game";
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    private EngineStub engine;
    private IdeServer ide;

    @Before
    public void setUp() throws Exception {
        // setUp runs before each test, so every test gets a fresh engine stub and an IdeServer
        // rooted at its own temporary folder, which tearDown stops afterwards.
        app = RuntimeEnvironment.getApplication();
        Screens.brand("vivo");
        engine = Screens.installEngine("vivo", 1105);
        ide = IdeServer.start(tmp.getRoot());
    }

    @After
    public void tearDown() {
        ide.stop();
    }

    private MainActivity start() {
        return Screens.start().get();
    }

    private void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        Screens.idle();
    }

    /**
     * Writes a key such as debug_package into the default shared preferences, which the screen
     * reads for the saved game package.
     */
    private void prefs(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(key, value).apply();
    }

    /**
     * EXTRA_PATH is itself a URI whose __DEBUG_PARAMS__ query value is a second URI. This parses
     * both levels and returns the inner one, so its own query parameters can be checked.
     */
    private Uri debugParams(Intent launch) {
        return Uri.parse(Uri.parse(launch.getStringExtra("EXTRA_PATH")).getQueryParameter("__DEBUG_PARAMS__"));
    }

    @Test
    public void localInstallFromChooserThenPlainLaunch() throws Exception {
        File rpk = Screens.rpk(tmp.newFile("game.rpk"), GAME, 0);
        MainActivity activity = start();
        click(activity, R.id.btnLocalInstall);
        // The button starts a chooser for a result; the test answers it directly with a file URI
        // to the built package, in place of a picked file.
        ShadowActivity.IntentForResult pick = Screens.forResult(activity);
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(rpk)));

        Intent launch = Screens.nextStarted();
        assertEquals("com.vivo.hybrid.action.LAUNCH", launch.getAction());
        assertEquals(GAME, launch.getStringExtra("EXTRA_APP"));
        // A plain local install launches by package name alone, with no path extra, after the
        // engine stub has recorded the install.
        assertFalse(launch.hasExtra("EXTRA_PATH"));
        assertEquals(GAME, engine.installed.get(0));
        assertEquals("Local install", ((TextView) activity.findViewById(R.id.tv_local_install)).getText().toString());
    }

    @Test
    public void scanInstallThenDebugLaunchWithoutAdb() throws Exception {
        Screens.rpk(new File(tmp.getRoot(), "game.rpk"), GAME, 0);
        Screens.installDebugCore(1105);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        MainActivity activity = start();
        click(activity, R.id.debug_mode_switch);
        click(activity, R.id.btnScanInstall);
        ShadowActivity.IntentForResult scan = Screens.forResult(activity);
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan.intent).setup().get();
        // Feeds one preview frame, sized to the capture screen's preview, that carries the package
        // URL on the IDE server, so the capture screen decodes it and finishes.
        shadowOf(capture.camera).invokePreviewCallback(Frames.frame(capture.settings.previewSize.x,
                capture.settings.previewSize.y, "http://" + ide.address() + "/game.rpk"));
        Screens.waitFor(capture::isFinishing);
        // The capture screen's result Intent is handed to the main screen as the answer to its
        // scan request.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, shadowOf(capture).getResultIntent());

        Intent launch = Screens.nextStarted();
        assertEquals("com.vivo.hybrid.action.LAUNCH", launch.getAction());
        assertEquals(GAME, launch.getStringExtra("EXTRA_APP"));
        // With ADB off the serial is sent empty, both as an extra and inside the nested debug
        // parameters, and DEBUG_USE_ADB reads false.
        assertEquals("", launch.getStringExtra("DEBUG_SERIAL_NUMBER"));
        assertEquals(1105, launch.getIntExtra("DEBUG_PLATFORM_VERSION_CODE", 0));
        Uri params = debugParams(launch);
        assertEquals(GAME, params.getQueryParameter("DEBUG_PACKAGE"));
        assertEquals("", params.getQueryParameter("DEBUG_SERIAL_NUMBER"));
        assertEquals("false", params.getQueryParameter("DEBUG_USE_ADB"));
    }

    @Test
    public void onlineUpdateFetchesPackageFromIdeServer() throws Exception {
        Screens.rpk(new File(tmp.getRoot(), GAME + ".rpk"), GAME, 0);
        AppUtils.setServer(app, ide.address());
        prefs("debug_package", GAME);
        ActivityController<MainActivity> screen = Screens.start();
        MainActivity activity = screen.get();
        // The label changes to Updating as soon as the button is pressed, before any package has
        // arrived; it returns to Online update after the toast.
        click(activity, R.id.btnUpdateOnline);
        assertEquals("Updating", ((TextView) activity.findViewById(R.id.tv_update_online)).getText().toString());

        assertEquals(GAME, Screens.nextStarted().getStringExtra("EXTRA_APP"));
        Screens.waitFor(() -> "Package updated".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(GAME, engine.installed.get(0));
        assertEquals("Online update", ((TextView) activity.findViewById(R.id.tv_update_online)).getText().toString());

        // made again, as a rotation does: the IDE's request reaches the new screen
        screen.recreate();
        // Connecting to LocalServer.PORT on loopback and reading a byte makes the request here. A
        // failed connection or an immediate end of stream counts as not served yet, and the engine
        // must then receive a second install.
        Screens.waitFor(() -> {
            try (Socket local = new Socket("127.0.0.1", LocalServer.PORT)) {
                return local.getInputStream().read() != -1;
            } catch (IOException e) {
                return false;
            }
        });
        Screens.waitFor(() -> engine.installed.size() == 2);
    }

    @Test
    public void startAndWaitButtonsNeedPackageAndSendSerialOnlyWithAdb() throws Exception {
        MainActivity activity = start();
        // With no debug_package saved the button only shows a toast and starts nothing.
        click(activity, R.id.btnStartDebugging);
        assertEquals("No game package installed yet", ShadowToast.getTextOfLatestToast());

        prefs("debug_package", GAME);
        Screens.installDebugCore(1105);
        ShadowBuild.setSerial("SERIAL42");
        // With a set serial and the phone-state permission, and the USB switch on, SERIAL42
        // appears both as an extra and in the nested parameters; the wait button also sets
        // DEBUG_WAIT_DEVTOOLS.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        click(activity, R.id.usb_debug_switch);
        click(activity, R.id.btnWaitDebuger);
        Intent launch = Screens.nextStarted();
        assertEquals("SERIAL42", launch.getStringExtra("DEBUG_SERIAL_NUMBER"));
        assertTrue(launch.getBooleanExtra("DEBUG_WAIT_DEVTOOLS", false));
        assertEquals("SERIAL42", debugParams(launch).getQueryParameter("DEBUG_SERIAL_NUMBER"));
        assertEquals("true", debugParams(launch).getQueryParameter("DEBUG_WAIT_DEVTOOLS"));
    }

    /**
     * Presses a button and then the confirm button of the newest dialog, which is taken to be the
     * one that button opened.
     */
    private void confirm(Activity activity, int button) {
        click(activity, button);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
    }

    @Test
    public void clearDataAndUninstallThroughPm() throws Exception {
        // PM_PACKAGES names a file, and the engine's package name is written into it before the
        // screen starts.
        File installed = new File(System.getenv("PM_PACKAGES"));
        Files.write(installed.toPath(), "com.vivo.hybrid\n".getBytes(StandardCharsets.UTF_8));
        MainActivity activity = start();
        confirm(activity, R.id.btnClearData);
        Screens.waitFor(() -> "Engine data cleared".equals(ShadowToast.getTextOfLatestToast()));

        confirm(activity, R.id.btnUninstall);
        // Uninstall starts an ACTION_DELETE Intent, and the toast is checked right after.
        Intent delete = Screens.nextStarted();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("Engine uninstalled", ShadowToast.getTextOfLatestToast());

        // Clearing data again after the uninstall opens the engine's app details settings page
        // instead of showing the cleared toast.
        confirm(activity, R.id.btnClearData);
        Intent settings = Screens.nextStarted();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.vivo.hybrid", settings.getDataString());
    }

    @Test
    public void linksOpenTheirAddresses() throws Exception {
        MainActivity activity = start();
        click(activity, R.id.btnDownload);
        assertEquals("https://minigame.vivo.com.cn/documents/#/download/engine", Screens.nextStarted().getDataString());
        click(activity, R.id.btnManual);
        assertEquals("https://minigame.vendor-four.example/documents/#/api/service/tools", Screens.nextStarted().getDataString());
        click(activity, R.id.btnFeedback);
        assertEquals("https://issues.vendor-four.example/issues", Screens.nextStarted().getDataString());
        // openUrl given an empty address shows a toast.
        GameFragment.openUrl(activity.contentController.curFragment, "");
        assertEquals("No address to open", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void launchesAfterEngineRemovedKeepTheScreen() {
        // checkActivities(true) makes Robolectric throw for an Intent that no installed activity
        // handles. The asserts show that the screen stays open through the saved-package debug and
        // the IDE-named launch, and that it starts nothing.
        shadowOf(app.getPackageManager()).deletePackage("com.vivo.hybrid");
        prefs("debug_package", GAME);
        shadowOf(app).checkActivities(true);
        // debugs the saved package at start, then launches the one an IDE names
        MainActivity activity = Screens.start(new Intent(app, MainActivity.class).putExtra("package", GAME)).get();
        Screens.idle();
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void switchRules() {
        MainActivity activity = start();
        Switch adTest = activity.findViewById(R.id.ad_test_debug);
        // Turning ad test on also checks vConsole and debug mode and stores audit test, debug mode
        // and ad test. Turning it off unchecks vConsole but leaves debug mode on.
        adTest.performClick();
        assertTrue(((Switch) activity.findViewById(R.id.vConsole_debug)).isChecked());
        assertTrue(((Switch) activity.findViewById(R.id.debug_mode_switch)).isChecked());
        assertTrue(AppUtils.isAuditTest(app) && AppUtils.isDebugMode(app) && AppUtils.isAdTest(app));
        adTest.performClick();
        assertFalse(((Switch) activity.findViewById(R.id.vConsole_debug)).isChecked());
        assertTrue(((Switch) activity.findViewById(R.id.debug_mode_switch)).isChecked());

        // The USB switch hides scan install and stores the ADB flag; a second press shows the
        // button again.
        activity.findViewById(R.id.usb_debug_switch).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.btnScanInstall).getVisibility());
        assertTrue(AppUtils.isUseADB(app));
        activity.findViewById(R.id.usb_debug_switch).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnScanInstall).getVisibility());
    }

    /**
     * Writes the JSON as the answer file under the vendor.www directory, starts a screen, and
     * waits for an UpdateDialog to be the newest dialog. The file is deleted in finally, so a
     * later start in the same test does not see a stale answer.
     */
    private UpdateDialog updateDialog(String json) throws Exception {
        File answer = new File(System.getProperty("vendor.www"), "api.example/api/gameTool/getDebuggerNewestVersion");
        answer.getParentFile().mkdirs();
        Files.write(answer.toPath(), json.getBytes(StandardCharsets.UTF_8));
        try {
            start();
            Screens.waitFor(() -> ShadowDialog.getLatestDialog() instanceof UpdateDialog);
            return (UpdateDialog) ShadowDialog.getLatestDialog();
        } finally {
            answer.delete();
        }
    }

    @Test
    public void debuggerUpdateDialogForNewerVersionAndForNotice() throws Exception {
        // In the JSON the content has an escaped backslash before n, which parses to a literal
        // backslash and n, and the dialog shows it as a real line break.
        UpdateDialog update = updateDialog("{\"version\": \"2.0\", \"versionCode\": 2,"
                + " \"name\": \"https://static.example/debugger-2.0.apk\", \"content\": \"Faster\\\\ninstalls\"}");
        assertEquals("New debugger 2.0", update.titleView.getText().toString());
        assertEquals("Faster\ninstalls", update.contentView.getText().toString());
        update.cancelButton.performClick();
        assertFalse(update.isShowing());

        // An answer at version code 1 with a notice field gives a dialog titled Notice that shows
        // the notice text.
        UpdateDialog notice = updateDialog("{\"version\": \"1.0\", \"versionCode\": 1, \"notice\": \"Servers down tonight\"}");
        assertEquals("Notice", notice.titleView.getText().toString());
        assertEquals("Servers down tonight", notice.contentView.getText().toString());
    }

    @Test
    public void ideLaunchIntentInstallsAndDebugs() throws Exception {
        File rpk = Screens.rpk(tmp.newFile("ide.rpk"), GAME, 0);
        Screens.installDebugCore(1105);
        // The path and debug extras together install the package and start a debug launch that
        // names it in DEBUG_PACKAGE, both as an extra and in the nested parameters.
        Screens.start(new Intent(app, MainActivity.class).putExtra("path", rpk.getPath()).putExtra("debug", true));
        Intent launch = Screens.nextStarted();
        assertEquals(GAME, launch.getStringExtra("DEBUG_PACKAGE"));
        assertEquals(GAME, debugParams(launch).getQueryParameter("DEBUG_PACKAGE"));
    }
}
