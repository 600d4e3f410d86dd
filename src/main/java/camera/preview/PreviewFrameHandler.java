/*
 * Forwards camera preview frames to a caller-supplied handler as messages. Each message carries
 * the preview width in arg1, the height in arg2 and the raw frame bytes as obj.
 */
package camera.preview;

import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public final class PreviewFrameHandler implements Camera.PreviewCallback {
    public static final String tag = PreviewFrameHandler.class.getSimpleName();
    public final CameraSettings config;
    public Handler handler;
    /**
     * Message code given to each forwarded frame; set it together with handler before a frame is
     * expected.
     */
    public int messageWhat;

    public PreviewFrameHandler(CameraSettings config) {
        this.config = config;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Point previewSize = config.previewSize;
        Handler previewHandler = handler;
        // A frame that arrives with no handler or no known preview size is dropped and only
        // logged.
        if (previewSize != null && previewHandler != null) {
            Message message = previewHandler.obtainMessage(messageWhat, previewSize.x, previewSize.y, data);
            message.sendToTarget();
            // One frame per request; the handler has to be set again for the next one.
            handler = null;
        } else {
            Log.d(tag, "Got preview callback, but no handler or resolution available");
        }
    }
}
