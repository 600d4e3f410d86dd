/*
 * Runs the main screen under several phone brands set through Screens.brand and checks each
 * brand's launch Intent or engine call. The cases are an IDE path launch carrying the path and
 * fixed debug extras, a bundle of main package plus subpackage, uninstalling the brand's own
 * engine, a debug launch through a URI, and a local install that names the chosen engine type and
 * hands debug parameters to the engine. ide builds the Intent an IDE sends: the main screen with
 * one string extra.
 */
package game.debugger.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.dalrevex.hybrid.game.debugger.MainActivity;
import com.dalrevex.hybrid.game.debugger.R;

import engine.EngineStub;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import support.Apks;
import support.Screens;

@RunWith(RobolectricTestRunner.class)
public class VendorFragmentsTest {
    private static final String GAME = "com.example.game";
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    private Intent ide(String key, String value) {
        return new Intent(app, MainActivity.class).putExtra(key, value);
    }

    @Test
    public void honorLaunchCarriesPackagePath() throws Exception {
        Screens.brand("honor");
        Screens.installEngine("honor", 1105);
        File rpk = Screens.rpk(tmp.newFile("game.rpk"), GAME, 0);
        Screens.start(ide("path", rpk.getPath()));
        Intent launch = Screens.nextStarted();
        assertEquals("com.hihonor.quickgame.action.LAUNCH", launch.getAction());
        assertEquals(GAME, launch.getStringExtra("EXTRA_APP"));
        // This brand's launch carries the package file's own path, not a copy, plus an install
        // type of 1 and a fixed debugger port extra.
        assertEquals(rpk.getPath(), launch.getStringExtra("EXTRA_DEBUGGER_RPK_PATH"));
        assertEquals(1, launch.getIntExtra("EXTRA_FROM_DEBUGGER_INSTALL_TYPE", 0));
        assertEquals(5086, launch.getIntExtra("rt_game_debug_option_enable_debugger_port", 0));
    }

    /**
     * Builds main.rpk, whose manifest lists one subpackage, stage1.rpk holding stage1/game.js, and
     * bundle.zip holding both. Every call rewrites the same three files, so two bundles differ
     * only in the version code and share one path.
     */
    private File bundle(int versionCode) throws Exception {
        File main = Apks.zip(new File(tmp.getRoot(), "main.rpk"), "manifest.json",
                "{\"package\": \"" + GAME + "\", \"versionCode\": " + versionCode + ", \"type\": \"game\","
                        + " \"subpackages\": [{\"name\": \"stage1\", \"resource\": \"stage1\"}]}");
        File stage = Apks.zip(new File(tmp.getRoot(), "stage1.rpk"), "stage1/game.js", "");
        return Apks.zip(new File(tmp.getRoot(), "bundle.zip"), "main.rpk", Files.readAllBytes(main.toPath()),
                "stage1.rpk", Files.readAllBytes(stage.toPath()));
    }

    @Test
    public void honorSendsSubpackagesWithMainPackage() throws Exception {
        Screens.brand("honor");
        EngineStub engine = Screens.installEngine("honor", 1105);
        File bundle = bundle(3);
        MainActivity activity = Screens.start(ide("path", bundle.getPath())).get();
        Intent launch = Screens.nextStarted();
        assertEquals(GAME, engine.installed.get(0));
        // The engine stub got exactly one subpackage file URI with the install, and the launch
        // carries the subpackage list as a JSON array whose first entry is stage1.
        assertEquals(1, engine.lastInstall.getParcelableArrayList("subpackage_file_uris").size());
        JSONArray subpackages = new JSONArray(launch.getStringExtra("EXTRA_FROM_DEBUGGER_SUBPACKAGES"));
        assertEquals("stage1", subpackages.getJSONObject(0).getString("name"));

        // a rebuilt bundle under the same name is unzipped again, so the new main package is sent
        bundle(4);
        // The same path is sent again through onNewIntent. The bytes behind the engine's last
        // install URI must equal the rebuilt main.rpk, which fails if the first bundle's unzipped
        // copy is reused.
        activity.onNewIntent(ide("path", bundle.getPath()));
        Screens.nextStarted();
        try (InputStream sent = app.getContentResolver().openInputStream(engine.lastInstall.getParcelable("file"))) {
            assertArrayEquals(Files.readAllBytes(new File(tmp.getRoot(), "main.rpk").toPath()), sent.readAllBytes());
        }
    }

    @Test
    public void honorUninstallOpensItsOwnEngine() throws Exception {
        Screens.brand("honor");
        Screens.installEngine("honor", 1105);
        // The PM_PACKAGES file lists this brand's engine package, and the Intent started after
        // confirming uninstall must carry that engine's package URI.
        Files.write(new File(System.getenv("PM_PACKAGES")).toPath(), "com.hihonor.quickgame\n".getBytes(StandardCharsets.UTF_8));
        MainActivity activity = Screens.start().get();
        activity.findViewById(R.id.btnUninstall).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        assertEquals("package:com.hihonor.quickgame", Screens.nextStarted().getDataString());
    }

    @Test
    public void oppoDebugLaunchUsesLaunchUri() throws Exception {
        Screens.brand("oppo");
        Screens.installEngine("oppo", 1105);
        Screens.installDebugCore(1105);
        // A saved debug_package lets start debugging launch. This brand launches through a URI
        // that carries the package as its pkg query value, not through extras.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("debug_package", GAME).apply();
        MainActivity activity = Screens.start().get();
        activity.findViewById(R.id.btnStartDebugging).performClick();
        Intent launch = Screens.nextStarted();
        assertEquals("com.nearme.instant.union.action.LAUNCH", launch.getAction());
        assertEquals("gameinstant://launch?pkg=" + GAME, launch.getDataString());
    }

    @Test
    public void xiaomiLocalInstallLaunchPathNamesChosenEngineType() throws Exception {
        Screens.brand("xiaomi");
        EngineStub engine = Screens.installEngine("xiaomi", 1105);
        File rpk = Screens.rpk(tmp.newFile("game.rpk"), GAME, 0);
        // the engine was chosen on an earlier start
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("platform_package", "com.miui.hybrid").apply();
        MainActivity activity = Screens.start().get();
        // Choosing the Cocos radio button before the install puts engineType=cocos into
        // EXTRA_PATH; no other switch is touched, and the remaining flags come out false.
        activity.findViewById(R.id.radioCocos).performClick();
        activity.findViewById(R.id.btnLocalInstall).performClick();
        // Idling lets the chooser request go out before Screens.forResult reads it.
        Screens.idle();
        ShadowActivity.IntentForResult pick = Screens.forResult(activity);
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(rpk)));
        Intent launch = Screens.nextStarted();
        assertEquals(GAME, engine.installed.get(0));
        assertEquals("com.miui.hybrid.action.LAUNCH", launch.getAction());
        assertEquals("/?engineType=cocos&useVConsole=false&waitingDebugger=false&use_analyzer=false",
                launch.getStringExtra("EXTRA_PATH"));
        // the debug parameters the screen sent at start reached the engine
        Screens.waitFor(() -> engine.debugParams != null);
        // The parameters reach the engine asynchronously, hence the wait above; they carry the
        // 1105 version code and include a path key.
        assertEquals(1105, engine.debugParams.getInt("platformVersionCode"));
        assertTrue(engine.debugParams.containsKey("path"));
    }
}
