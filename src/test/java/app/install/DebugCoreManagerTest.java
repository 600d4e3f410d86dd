/*
 * Drives DebugCoreManager, a singleton whose work runs on its handler, through its core check for
 * an installed engine package that carries a platformVersion metadata value. The config JSON is
 * either written under the vendor.www directory at the path of SERVER_DEBUG_CORE_CONFIG_URL,
 * written to the cached config file, or missing, so the assets config applies. A three-byte core
 * APK sits at 1100/debug_core_3.apk in the same folder. check() waits for the handler to drain,
 * resets the config, sends message 2 and returns what the Callback received, as "success code" or
 * "core version".
 */
package app.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;

import app.config.DebugCoreConfig;
import com.dalrevex.hybrid.game.debugger.debug.DebugServerConstants;
import com.dalrevex.hybrid.game.debugger.utils.AppUtils;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DebugCoreManagerTest {
    /**
     * Two items: 1100 covers only 1100 with core 3, and 1090 reaches up to 1105 with core 2. The
     * baseUrl host and path match the folder that the server files are written under.
     */
    private static final String CONFIG = "{\"baseUrl\": \"https://static.example/quickapp/quickapptool/release/debugcore/\","
            + " \"items\": [{\"version\": 1100, \"maxVersion\": 1100, \"coreVersion\": 3},"
            + " {\"version\": 1090, \"maxVersion\": 1105, \"coreVersion\": 2}]}";
    private Application app;
    private DebugCoreManager manager;
    private File serverConfig;
    private File serverCore;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The singleton and its handler and config are shared by all tests, which is why check()
        // resets the config before each run.
        manager = DebugCoreManager.InstanceHolder.INSTANCE;
        File www = new File(System.getProperty("vendor.www"));
        serverConfig = new File(www, "static.example" + URI.create(DebugServerConstants.SERVER_DEBUG_CORE_CONFIG_URL).getPath());
        // The core sits under its item's version folder and is named by coreVersion, so item 1100
        // with core 3 gives 1100/debug_core_3.apk.
        serverCore = new File(serverConfig.getParentFile(), "1100/debug_core_3.apk");
        serverCore.getParentFile().mkdirs();
        Files.write(serverCore.toPath(), new byte[] {1, 2, 3});
        // The manager takes the engine package to check from this preference.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("platform_package", "com.vivo.hybrid").apply();
    }

    @After
    public void tearDown() {
        serverConfig.delete();
        serverCore.delete();
    }

    private void install(String packageName, int versionCode, int platformVersion) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putInt("platformVersion", platformVersion);
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** Runs the check (message 2) with no config loaded yet and returns what the callback got. */
    private String check() throws Exception {
        final CountDownLatch idle = new CountDownLatch(1);
        // The posted countDown runs only after everything queued before it, so the handler is idle
        // before the config is swapped.
        manager.handler.post(idle::countDown);
        assertTrue(idle.await(30, TimeUnit.SECONDS));
        manager.setConfig(new DebugCoreConfig());
        // The array lets the anonymous callback, which may run on the handler thread, pass its
        // text back; the latch orders that write before the read below.
        final String[] result = new String[1];
        final CountDownLatch done = new CountDownLatch(1);
        manager.handler.obtainMessage(2, new DebugCoreManager.Callback() {
            @Override
            public void onSuccess(int code) {
                result[0] = "success " + code;
                done.countDown();
            }

            @Override
            public void onError(int version) {
                result[0] = "core " + version;
                done.countDown();
            }
        }).sendToTarget();
        assertTrue(done.await(30, TimeUnit.SECONDS));
        return result[0];
    }

    @Test
    public void exactVersionFromServerConfigDownloadsAndInstallsCore() throws Exception {
        Files.write(serverConfig.toPath(), CONFIG.getBytes(StandardCharsets.UTF_8));
        install("com.vivo.hybrid", 1, 1100);
        // Platform 1100 matches the 1100 item, so the core is fetched and the system installer
        // started, the callback reports code 4, and the fetched config is cached byte for byte.
        assertEquals("success 4", check());
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals(CONFIG, new String(Files.readAllBytes(AppUtils.getDebugCoreConfigFile().toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void versionInRangeFromCachedConfigUsesInstalledCore() throws Exception {
        Files.write(AppUtils.getDebugCoreConfigFile().toPath(), CONFIG.getBytes(StandardCharsets.UTF_8));
        // 1103 falls only in the 1090 item's range, and a core for 1090 is installed next, so
        // onError reports 1090.
        install("com.vivo.hybrid", 1, 1103);
        install(AppUtils.getDebugCorePackageName(1090), 2, 0);
        assertEquals("core 1090", check());
    }

    @Test
    public void noCoreForVersionWithAssetsConfig() throws Exception {
        AppUtils.getDebugCoreConfigFile().delete();
        install("com.vivo.hybrid", 1, 1100);
        // With no cached file the manager falls back to its assets config, whose baseUrl must come
        // through, and reports code 5.
        assertEquals("success 5", check());
        assertEquals("https://static.example/quickapp/quickapptool/release/debugcore/", manager.getConfig().baseUrl);
    }
}
