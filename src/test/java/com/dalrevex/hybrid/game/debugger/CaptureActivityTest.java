package com.dalrevex.hybrid.game.debugger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;

import com.dalrevex.hybrid.game.debugger.barcode.CaptureActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {

    /** A preview frame (NV21: the luminance plane, then chroma) showing text as a QR code, or blank. */
    private static byte[] frame(int width, int height, String text) throws Exception {
        byte[] data = new byte[width * height * 3 / 2];
        java.util.Arrays.fill(data, (byte) 200);
        if (text != null) {
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, height - 40, height - 40);
            for (int y = 0; y < code.getHeight(); y++) {
                for (int x = 0; x < code.getWidth(); x++) {
                    data[(y + 20) * width + x + 20] = (byte) (code.get(x, y) ? 0 : 200);
                }
            }
        }
        return data;
    }

    private static void waitFor(CaptureActivity activity, int millis) throws Exception {
        for (int i = 0; i < millis / 10 && !activity.isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void qrFrameTextComesBackAndBlankFrameWaits() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CaptureActivity activity = Robolectric.setupActivity(CaptureActivity.class);
        ShadowCamera camera = shadowOf(activity.camera);
        int width = activity.settings.previewSize.x;
        int height = activity.settings.previewSize.y;

        camera.invokePreviewCallback(frame(width, height, null));
        waitFor(activity, 500);
        assertFalse(activity.isFinishing());

        camera.invokePreviewCallback(frame(width, height, "http://127.0.0.1:12306/game.rpk"));
        waitFor(activity, 5000);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("http://127.0.0.1:12306/game.rpk",
                shadowOf(activity).getResultIntent().getStringExtra(CaptureActivity.EXTRA_RESULT));
    }
}
