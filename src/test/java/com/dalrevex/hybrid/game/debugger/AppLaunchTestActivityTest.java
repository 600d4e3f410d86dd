/*
 * Tests AppLaunchTestActivity's two input modes. A package plus page path becomes a hap URI with
 * EXTRA_MODE 4, and a raw deep link, entered after tapping tv_deeplink, is launched as typed.
 * Empty input and a link that no activity handles each end in a toast instead of a launch.
 */
package com.dalrevex.hybrid.game.debugger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppLaunchTestActivityTest {

    private AppLaunchTestActivity open() {
        AppLaunchTestActivity activity = Robolectric.setupActivity(AppLaunchTestActivity.class);
        // Idles the main looper so work posted during setup has run before views are touched.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private void type(AppLaunchTestActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void launchesByPackageAndPath() {
        AppLaunchTestActivity activity = open();
        type(activity, R.id.et_pkg, "com.example.game");
        type(activity, R.id.et_path, "pages/index");
        activity.findViewById(R.id.btn_start_app_test).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("hap://app/com.example.game/pages/index", intent.getDataString());
        assertEquals(4, intent.getIntExtra("EXTRA_MODE", 0));
    }

    @Test
    public void launchesByDeepLink() {
        AppLaunchTestActivity activity = open();
        // Switches to deep-link mode; the switch takes effect once the looper idles.
        activity.findViewById(R.id.tv_deeplink).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        type(activity, R.id.et_deeplink, "hap://app/com.example.game?level=2");
        activity.findViewById(R.id.btn_start_app_test).performClick();
        assertEquals("hap://app/com.example.game?level=2", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void emptyFieldsAndUnhandledLinkToast() {
        AppLaunchTestActivity activity = open();
        activity.findViewById(R.id.btn_start_app_test).performClick();
        assertEquals("Enter a package name", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.tv_deeplink).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.btn_start_app_test).performClick();
        assertEquals("Enter a deep link", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Makes Robolectric resolve started intents against known activities, so an unhandled
        // scheme throws ActivityNotFoundException as on a device and the activity must show its
        // toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        type(activity, R.id.et_deeplink, "nothing://handles");
        activity.findViewById(R.id.btn_start_app_test).performClick();
        assertEquals("No app opens this deep link", ShadowToast.getTextOfLatestToast());
    }
}
