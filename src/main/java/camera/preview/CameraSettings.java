package camera.preview;

import android.graphics.Point;

/**
 * The camera's preview settings that the frame handler needs.
 */
public final class CameraSettings {
    /**
     * Width and height of a preview frame, null until the camera is opened.
     */
    public Point previewSize;
}
