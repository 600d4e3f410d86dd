/*
 * Scans a barcode with the legacy Camera API. The camera opens on resume, after a permission
 * request if needed, and is released on pause, while a HandlerThread named "decode" does the
 * decoding. Each cycle points PreviewFrameHandler at the decode handler and asks the camera for
 * one preview frame. handleMessage expects the frame bytes in obj and the width and height in arg1
 * and arg2. Back on the UI thread, it either requests the next frame or returns the text and
 * finishes. The surface may exist before or after the camera opens, so both paths attach the
 * preview display.
 */
package com.dalrevex.hybrid.game.debugger.barcode;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import camera.preview.CameraSettings;
import camera.preview.PreviewFrameHandler;

import com.dalrevex.hybrid.game.debugger.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;

/**
 * Scans a barcode from the camera's preview frames and hands its text back to the caller as the
 * result, in the extra "SCAN_RESULT".
 */
public class CaptureActivity extends AppCompatActivity implements SurfaceHolder.Callback, Handler.Callback {
    private static final String TAG = "CaptureActivity";
    public static final String EXTRA_RESULT = "SCAN_RESULT";
    /**
     * This is the message code that the frame handler is told to use. handleMessage does not check
     * what.
     */
    public static final int MSG_DECODE = 1;

    public final CameraSettings settings = new CameraSettings();
    public final MultiFormatReader reader = new MultiFormatReader();
    public Camera camera;
    public SurfaceHolder surfaceHolder;
    public PreviewFrameHandler frameHandler;
    public HandlerThread decodeThread;
    public Handler decodeHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        ((SurfaceView) findViewById(R.id.preview_view)).getHolder().addCallback(this);
        // Decoding runs on its own thread so it does not block the UI. The thread lives until
        // onDestroy.
        decodeThread = new HandlerThread("decode");
        decodeThread.start();
        decodeHandler = new Handler(decodeThread.getLooper(), this);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // The answer arrives in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.CAMERA}, 1);
        } else {
            openCamera();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults, as when the request is interrupted, counts as a refusal and
        // closes the screen.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        } else {
            finish();
        }
    }

    public void openCamera() {
        // Both onResume and onRequestPermissionsResult can reach this method, so a camera that is
        // already open is left as it is.
        if (camera != null) {
            return;
        }
        // Camera.open returns null when the device has no back-facing camera.
        camera = Camera.open();
        if (camera == null) {
            finish();
            return;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The preview size reaches PreviewFrameHandler through the shared settings object.
        settings.previewSize = new Point(size.width, size.height);
        frameHandler = new PreviewFrameHandler(settings);
        // If the surface already exists, surfaceCreated will not fire again, so the display is
        // attached here.
        if (surfaceHolder != null) {
            surfaceCreated(surfaceHolder);
        }
        camera.startPreview();
        requestFrame();
    }

    /**
     * Asks the camera for one more frame, to be decoded on the decode thread.
     */
    public void requestFrame() {
        if (camera == null) {
            return;
        }
        // setOneShotPreviewCallback delivers a single frame, so each decode cycle calls this
        // method again to keep scanning.
        frameHandler.handler = decodeHandler;
        frameHandler.messageWhat = MSG_DECODE;
        camera.setOneShotPreviewCallback(frameHandler);
    }

    @Override
    public boolean handleMessage(@NonNull Message msg) {
        byte[] data = (byte[]) msg.obj;
        String text = null;
        try {
            // The whole frame is the crop: left and top are 0, and width and height come from arg1
            // and arg2. false means no horizontal flip. Sizes that do not fit the data throw
            // IllegalArgumentException, which is caught below.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, msg.arg1, msg.arg2,
                    0, 0, msg.arg1, msg.arg2, false);
            text = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (ReaderException | IllegalArgumentException e) {
            // no code in this frame
        } finally {
            // Resetting in finally clears the reader's state whether or not this frame decoded,
            // because decodeWithState keeps its setup between frames.
            reader.reset();
        }
        final String result = text;
        // Camera calls and setResult happen on the UI thread. A frame without a code leads
        // straight to another request, so scanning goes on until a code is read or the camera is
        // released.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (result == null) {
                    requestFrame();
                } else {
                    setResult(RESULT_OK, new Intent().putExtra(EXTRA_RESULT, result));
                    finish();
                }
            }
        });
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (camera != null) {
            // The callback is cleared before release. Setting camera to null makes requestFrame
            // stop and lets the next onResume open the camera again.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // quitSafely lets decode messages already in the queue run before the thread ends.
        decodeThread.quitSafely();
    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder) {
        surfaceHolder = holder;
        // The display is attached only when the camera is open. Otherwise openCamera attaches it
        // later through the saved holder.
        if (camera != null) {
            try {
                camera.setPreviewDisplay(holder);
            } catch (IOException e) {
                Log.e(TAG, "preview display", e);
            }
        }
    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
        // Dropping the holder keeps openCamera from attaching a destroyed surface.
        surfaceHolder = null;
    }
}
