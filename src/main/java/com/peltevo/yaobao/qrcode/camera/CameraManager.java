/*
 * Single shared camera owner used by the scan screen and its decode handlers. Callers open the
 * driver on a surface, start the preview, then ask for one frame or one focus cycle at a time.
 * Each answer is sent once as a Handler message and the handler is then forgotten, so the caller
 * must ask again for the next one. The scan frame comes from the screen size and the MAX_FRAME_
 * caps, and buildLuminanceSource maps it onto an upright preview frame for decoding.
 */
package com.peltevo.yaobao.qrcode.camera;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import com.google.zxing.PlanarYUVLuminanceSource;

import java.io.IOException;
import java.util.List;

/**
 * Owns the camera: opens it on the preview surface, hands single preview frames and auto focus
 * results to the decoding handlers, and works out the scan frame from the screen size.
 * The screen is portrait, the camera's preview is landscape and shown turned by 90 degrees.
 */
public final class CameraManager {

    /** Caps of the square scan frame; CaptureScanActivity sets them from the screen size. */
    public static int MAX_FRAME_WIDTH = 480;
    public static int MAX_FRAME_HEIGHT = 360;

    private static final long AUTO_FOCUS_INTERVAL_MS = 1500L;

    /**
     * Replaced by init when a different context is passed; get() returns null until init has run.
     */
    private static CameraManager cameraManager;

    private final Context context;
    private Camera camera;
    private int previewWidth;
    private int previewHeight;
    private boolean previewing;

    private Handler previewHandler;
    private int previewMessage;
    private Handler autoFocusHandler;
    private int autoFocusMessage;

    /** Hands one preview frame (width and height of the preview in arg1/arg2) to the handler asked for it. */
    private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            // The handler is cleared after one send, so one requestPreviewFrame yields at most one
            // message.
            if (previewHandler != null) {
                previewHandler.obtainMessage(previewMessage, previewWidth, previewHeight, data).sendToTarget();
                previewHandler = null;
            }
        }
    };

    private final Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            if (autoFocusHandler != null) {
                // The message is sent after a 1500 ms delay, so the handler's reply to it spaces
                // out focus cycles; obj carries the success flag.
                autoFocusHandler.sendMessageDelayed(autoFocusHandler.obtainMessage(autoFocusMessage, success), AUTO_FOCUS_INTERVAL_MS);
                autoFocusHandler = null;
            }
        }
    };

    public static void init(Context context) {
        if (cameraManager == null || cameraManager.context != context) {
            cameraManager = new CameraManager(context);
        }
    }

    public static CameraManager get() {
        return cameraManager;
    }

    private CameraManager(Context context) {
        this.context = context;
    }

    public void openDriver(SurfaceHolder holder) throws IOException {
        if (camera == null) {
            // Camera.open() returns null when there is no back-facing camera, and that case
            // becomes an IOException for the caller.
            camera = Camera.open();
            if (camera == null) {
                throw new IOException("no back-facing camera");
            }
        }
        camera.setPreviewDisplay(holder);
        // Turns the shown preview to portrait; the frame data stays landscape, which is why
        // DecodeHandler rotates it.
        camera.setDisplayOrientation(90);
        // The preview size is read once here and sent with every frame as arg1 and arg2.
        Camera.Size size = camera.getParameters().getPreviewSize();
        previewWidth = size.width;
        previewHeight = size.height;
    }

    public void closeDriver() {
        if (camera != null) {
            camera.release();
            camera = null;
            previewing = false;
        }
    }

    public boolean isCameraInitialized() {
        return camera != null;
    }

    public void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public void stopPreview() {
        if (camera != null && previewing) {
            // Clearing the one-shot callback and both handlers keeps a frame or focus result from
            // arriving after the stop.
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            previewHandler = null;
            autoFocusHandler = null;
            previewing = false;
        }
    }

    /** The next preview frame goes to handler as message what (obj = the NV21 bytes). */
    public void requestPreviewFrame(Handler handler, int what) {
        if (camera != null && previewing) {
            previewHandler = handler;
            previewMessage = what;
            camera.setOneShotPreviewCallback(previewCallback);
        }
    }

    public void requestAutoFocus(Handler handler, int what) {
        if (camera != null && previewing) {
            autoFocusHandler = handler;
            autoFocusMessage = what;
            camera.autoFocus(autoFocusCallback);
        }
    }

    /** The scan frame on the screen, null while the camera is not open. */
    public Rect getFramingRect() {
        return camera == null ? null : getDefaultFramingRect();
    }

    /** A square within MAX_FRAME_WIDTH x MAX_FRAME_HEIGHT, centred on the screen. */
    public Rect getDefaultFramingRect() {
        // Example: a 1080 x 1920 screen with caps 480 x 360 gives side 360, left 360 and top 780,
        // so the rect runs from 360,780 to 720,1140.
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int side = Math.min(MAX_FRAME_WIDTH, MAX_FRAME_HEIGHT);
        int left = (dm.widthPixels - side) / 2;
        int top = (dm.heightPixels - side) / 2;
        return new Rect(left, top, left + side, top + side);
    }

    /**
     * A luminance source over the part of an upright (screen oriented) frame of width x height
     * that lies under the scan frame.
     */
    public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
        Rect rect = getDefaultFramingRect();
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Scales screen coordinates into frame coordinates. For the 1080 x 1920 example and a 720
        // x 1280 upright frame, the crop runs from 240,520 to 480,760, a 240-pixel square.
        int left = rect.left * width / dm.widthPixels;
        int top = rect.top * height / dm.heightPixels;
        int right = rect.right * width / dm.widthPixels;
        int bottom = rect.bottom * height / dm.heightPixels;
        // The final false means the crop is not mirrored.
        return new PlanarYUVLuminanceSource(data, width, height, left, top, right - left, bottom - top, false);
    }

    public boolean isFlashSupported(Context ctx) {
        return ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    public boolean isFlashLightOn() {
        // The torch counts as on only while the camera is open and its current flash mode is
        // torch.
        return camera != null && Camera.Parameters.FLASH_MODE_TORCH.equals(camera.getParameters().getFlashMode());
    }

    public void enableFlashLight() {
        setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
    }

    public void disableFlashLight() {
        setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
    }

    /** Only a mode the camera lists as supported is set; otherwise the flash stays as it is. */
    private void setFlashMode(String mode) {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        List<String> modes = parameters.getSupportedFlashModes();
        if (modes != null && modes.contains(mode)) {
            parameters.setFlashMode(mode);
            camera.setParameters(parameters);
        }
    }
}
