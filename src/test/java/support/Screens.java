package support;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.dalrevex.hybrid.game.debugger.MainActivity;
import com.dalrevex.hybrid.game.debugger.manager.AppDebugManager;
import com.dalrevex.hybrid.game.debugger.utils.AppUtils;

import engine.EngineStub;

import game.vendor.VendorConfigs;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;

/**
 * Starts the main screen as the launcher does, on a device of a given brand.
 */
public class Screens {
    public static final String[][] ENGINES = {
            {"vivo", "com.vivo.hybrid"}, {"honor", "com.hihonor.quickgame"},
            {"oppo", "com.nearme.instant.platform"}, {"xiaomi", "com.miui.hybrid"}};

    public static String enginePackage(String brand) {
        for (String[] engine : ENGINES) {
            if (engine[0].equals(brand)) {
                return engine[1];
            }
        }
        return "";
    }

    /**
     * Sets the brand and forgets what was worked out for another one.
     */
    public static void brand(String brand) {
        ShadowBuild.setBrand(brand);
        VendorConfigs.sEnginePkgName = null;
        AppDebugManager.instance = null;
    }

    public static EngineStub installEngine(String brand, int platformVersion) {
        Application app = RuntimeEnvironment.getApplication();
        return EngineStub.install(app, enginePackage(brand), platformVersion);
    }

    /** The debug core for an engine version, as the debug-core check looks it up. */
    public static void installDebugCore(int platformVersion) {
        PackageInfo core = new PackageInfo();
        core.packageName = AppUtils.getDebugCorePackageName(platformVersion);
        core.versionCode = 1;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(core);
    }

    private static ActivityController<MainActivity> last;

    public static ActivityController<MainActivity> start() {
        return start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    public static ActivityController<MainActivity> start(Intent intent) {
        // the server that an earlier test's screen left on the IDE's port is closed, as that screen would close it
        if (last != null && last.get().contentController.curFragment != null) {
            last.get().contentController.curFragment.localServer.close();
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        last = controller;
        idle();
        // what the screen launches as it is made (the package being debugged, if any) is not looked at
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            idle();
        }
        return controller;
    }

    /** A game package: a zip with a manifest.json. */
    public static File rpk(File file, String packageName, int minPlatformVersion) throws IOException {
        return Apks.zip(file, "manifest.json", "{\"package\": \"" + packageName + "\", \"versionCode\": 1,"
                + " \"type\": \"game\", \"minPlatformVersion\": " + minPlatformVersion + "}", "main.js", "");
    }

    /** The activity the screen started for a result. */
    public static ShadowActivity.IntentForResult forResult(Activity activity) {
        shadowOf(activity).getNextStartedActivity();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** The next activity the app started, waiting for it. */
    public static Intent nextStarted() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        Assert.assertTrue(condition.getAsBoolean());
    }
}
