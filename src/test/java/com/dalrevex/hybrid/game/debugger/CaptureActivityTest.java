/*
 * Feeds synthetic preview frames from support.Frames into CaptureActivity's camera through
 * ShadowCamera, sized to the preview size the activity chose. A frame with no code must leave the
 * activity open. A frame holding a URL must finish it with RESULT_OK and the text in EXTRA_RESULT.
 */
package com.dalrevex.hybrid.game.debugger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;

import com.dalrevex.hybrid.game.debugger.barcode.CaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import support.Frames;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {

    private static void waitFor(CaptureActivity activity, int millis) throws Exception {
        // Polls in 10 ms steps until the activity finishes or the time runs out, idling the main
        // looper each step so results posted by decoding land; it never fails by itself, so
        // callers assert afterwards.
        for (int i = 0; i < millis / 10 && !activity.isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void qrFrameTextComesBackAndBlankFrameWaits() throws Exception {
        // Granting CAMERA before setup lets the activity open the camera instead of asking for
        // permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CaptureActivity activity = Robolectric.setupActivity(CaptureActivity.class);
        ShadowCamera camera = shadowOf(activity.camera);
        int width = activity.settings.previewSize.x;
        int height = activity.settings.previewSize.y;

        camera.invokePreviewCallback(Frames.frame(width, height, null));
        // Half a second in which a blank frame must not finish the activity.
        waitFor(activity, 500);
        assertFalse(activity.isFinishing());

        camera.invokePreviewCallback(Frames.frame(width, height, "http://127.0.0.1:12306/game.rpk"));
        waitFor(activity, 5000);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("http://127.0.0.1:12306/game.rpk",
                shadowOf(activity).getResultIntent().getStringExtra(CaptureActivity.EXTRA_RESULT));
    }
}
