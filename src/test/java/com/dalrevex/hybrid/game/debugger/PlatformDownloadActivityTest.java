/*
 * Serves a platform list JSON and a mockup engine APK from the vendor.www directory and drives
 * PlatformDownloadActivity through download, install and open. The row's button follows the
 * engine's state. It reads Download before the file is fetched and Install once the file is on
 * disk. Once the package is installed, which the screen rereads on resume, the button opens it. A
 * missing list file makes the load fail, which must show the retry hint and hide the list.
 */
package com.dalrevex.hybrid.game.debugger;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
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

import support.Apks;
import support.Screens;

@RunWith(RobolectricTestRunner.class)
public class PlatformDownloadActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private File dir;
    private File list;

    @Before
    public void setUp() throws Exception {
        dir = new File(System.getProperty("vendor.www"), "statres.example/apptool/release/platform");
        dir.mkdirs();
        list = new File(dir, "platform_list.json");
        // The copied APK carries package org.hapjs.mockup at 1105, matching the entry in the list
        // served below.
        Files.copy(Apks.apk(tmp.getRoot(), "org.hapjs.mockup", 1105).toPath(), new File(dir, "mockup.apk").toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        serve("{\"platforms\": [{\"name\": \"Engine\", \"platformVersion\": 1105,"
                + " \"url\": \"https://statres.example/apptool/release/platform/mockup.apk\"}]}");
        // Storage permission is granted up front so the download runs without a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        list.delete();
    }

    private void serve(String json) throws Exception {
        Files.write(list.toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    private Button button(PlatformDownloadActivity activity) {
        ListView listView = activity.findViewById(R.id.listview);
        // Builds row 0 fresh from the adapter each time, so its text reflects the adapter's
        // current data.
        return activity.adapter.getView(0, null, listView).findViewById(R.id.download_btn);
    }

    private void refresh(PlatformDownloadActivity activity) throws Exception {
        activity.loadPlatformList();
        loaded(activity);
    }

    /** Waits until PlatformsLoadedTask has shown the list or the failure; it stops the refresh first. */
    private void loaded(PlatformDownloadActivity activity) throws Exception {
        Screens.waitFor(() -> !activity.swipeRefreshLayout.isRefreshing());
    }

    @Test
    public void listsDownloadsInstallsAndOpensEngine() throws Exception {
        ActivityController<PlatformDownloadActivity> controller = Robolectric.buildActivity(PlatformDownloadActivity.class).setup();
        PlatformDownloadActivity activity = controller.get();
        // The list loads asynchronously; a count of one means the JSON was fetched and parsed.
        Screens.waitFor(() -> activity.adapter.getCount() == 1);
        assertEquals("Download", button(activity).getText().toString());

        button(activity).performClick();
        // The download ends by starting the system installer; peek is used so the intent is still
        // there to take.
        Screens.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", installer.getType());

        // Reloading once the file exists must turn the button into Install.
        refresh(activity);
        assertEquals("Install", button(activity).getText().toString());
        PackageInfo engine = new PackageInfo();
        engine.packageName = "org.hapjs.mockup";
        engine.versionCode = 1105;
        shadowOf(activity.getPackageManager()).installPackage(engine);
        // back on the screen after the system installer
        controller.pause().resume();
        // Resuming reloads the list, and waiting for it makes the button reflect the installed
        // package before the click.
        loaded(activity);
        button(activity).performClick();
        assertEquals("org.hapjs.mockup", shadowOf(activity).getNextStartedActivity().getPackage());
    }

    @Test
    public void serverErrorIsShown() throws Exception {
        // With the list file deleted, fetching the list fails.
        list.delete();
        PlatformDownloadActivity activity = Robolectric.setupActivity(PlatformDownloadActivity.class);
        loaded(activity);
        TextView hint = activity.findViewById(R.id.loading_hint);
        assertEquals(View.VISIBLE, hint.getVisibility());
        assertEquals("Could not load the list. Pull down to try again.", hint.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.listview).getVisibility());
    }
}
