/*
 * Checks AppUtils.getRpkInfo against zip files built on the fly. One archive holds a manifest.json
 * naming package, version code, type and one subpackage, and each of those fields must come back
 * parsed. The other archive holds only a script, and for it no info is returned.
 */
package com.dalrevex.hybrid.game.debugger.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import game.debugger.sdk.client.core.rpk.RpkInfo;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import support.Apks;

@RunWith(RobolectricTestRunner.class)
public class RpkInfoTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void readsManifestAndSubpackages() throws Exception {
        // Apks.zip takes the target file followed by name and content pairs. The manifest carries
        // no signature key, and the parsed signature is expected to be null.
        File rpk = Apks.zip(tmp.newFile("game.rpk"), "manifest.json",
                "{\"package\": \"com.example.game\", \"versionCode\": 12, \"type\": \"game\","
                        + " \"subpackages\": [{\"name\": \"stage1\", \"resource\": \"stage1\"}]}",
                "main.js", "");
        RpkInfo info = AppUtils.getRpkInfo(rpk.getPath());
        assertEquals("com.example.game", info.packageName);
        assertEquals(12, info.versionCode);
        assertEquals("game", info.type);
        assertNull(info.signature);
        assertEquals(1, info.subpackages.size());
        assertEquals("stage1", info.subpackages.get(0).name);
        assertEquals("stage1", info.subpackages.get(0).resource);
    }

    @Test
    public void packageWithoutManifestHasNoInfo() throws Exception {
        // Without manifest.json the archive yields null from getRpkInfo rather than an exception.
        assertNull(AppUtils.getRpkInfo(Apks.zip(tmp.newFile("bad.rpk"), "main.js", "").getPath()));
    }
}
