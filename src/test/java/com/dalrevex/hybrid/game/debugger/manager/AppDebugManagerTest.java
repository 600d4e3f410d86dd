/*
 * Covers three ways an install can fail when the main screen is started with a package path on the
 * brand set in setUp: no engine is installed, the engine's debug service refuses to bind, or the
 * engine rejects the package. install builds a package file, starts the screen with its path,
 * waits for the failure toast and checks that no activity was started. noEngineChosen then checks
 * its toast, and the other two tests check what the engine stub recorded.
 */
package com.dalrevex.hybrid.game.debugger.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.dalrevex.hybrid.game.debugger.MainActivity;

import engine.EngineStub;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import support.Screens;

@RunWith(RobolectricTestRunner.class)
public class AppDebugManagerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Screens.brand("vivo");
    }

    /**
     * minPlatformVersion is written into the built package; 0 is used where the package should
     * reach the engine, and 2000 in engineRefusesPackage is what makes the stub at 1105 refuse it.
     */
    private void install(int minPlatformVersion) throws Exception {
        File rpk = Screens.rpk(tmp.newFile(), "com.example.game", minPlatformVersion);
        Screens.start(new Intent(app, MainActivity.class).putExtra("path", rpk.getPath()));
        Screens.waitFor(() -> ShadowToast.showedToast("Install failed"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void noEngineChosen() throws Exception {
        install(0);
        assertTrue(ShadowToast.showedToast("No engine chosen"));
    }

    @Test
    public void bindRefused() throws Exception {
        EngineStub engine = Screens.installEngine("vivo", 1105);
        // With the bind action declared unbindable the bind attempt fails, so the stub records
        // neither an installed nor a refused package.
        shadowOf(app).declareActionUnbindable("com.vivo.hybrid.game.intent.action.BIND_DEBUG_SERVICE");
        install(0);
        assertTrue(engine.installed.isEmpty() && engine.refused.isEmpty());
    }

    @Test
    public void engineRefusesPackage() throws Exception {
        EngineStub engine = Screens.installEngine("vivo", 1105);
        install(2000);
        assertEquals(1, engine.refused.size());
        assertTrue(engine.installed.isEmpty());
    }
}
