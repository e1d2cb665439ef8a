/*
 * Main-thread handler that runs the scan loop together with DecodeHandler on its own thread. The
 * constructor starts the thread and the preview, then requests the first frame. Each decode_failed
 * requests the next frame, and decode_succeeded stops the loop and passes the result to the
 * activity. State gates the loop: PREVIEW while scanning, SUCCESS after a hit until
 * restart_preview, and DONE after quitSynchronously.
 */
package com.peltevo.yaobao.qrcode.decoding;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.peltevo.yaobao.CaptureScanActivity;
import com.peltevo.yaobao.R;
import com.peltevo.yaobao.qrcode.camera.CameraManager;

import java.util.Vector;

/**
 * Drives the scan on the main thread: starts the preview, asks the camera for frames that the
 * decode thread decodes, keeps auto focus going and hands a decoded code to the activity.
 */
public final class CaptureActivityHandler extends Handler {

    private enum State {
        PREVIEW, SUCCESS, DONE
    }

    private final CaptureScanActivity activity;
    private final HandlerThread decodeThread;
    private final DecodeHandler decodeHandler;
    private State state;

    public CaptureActivityHandler(CaptureScanActivity activity, Vector<BarcodeFormat> decodeFormats, String characterSet) {
        this.activity = activity;
        decodeThread = new HandlerThread("decode");
        decodeThread.start();
        decodeHandler = new DecodeHandler(decodeThread.getLooper(), this, decodeFormats, characterSet);
        // Starting in SUCCESS lets the restartPreviewAndDecode call below pass its guard and arm
        // the first frame and focus.
        state = State.SUCCESS;
        CameraManager.get().startPreview();
        restartPreviewAndDecode();
    }

    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
            case R.id.auto_focus:
                // Focus again and again while scanning.
                if (state == State.PREVIEW) {
                    // Outside PREVIEW the focus cycle simply stops until restartPreviewAndDecode
                    // starts it again.
                    CameraManager.get().requestAutoFocus(this, R.id.auto_focus);
                }
                break;
            case R.id.restart_preview:
                restartPreviewAndDecode();
                break;
            case R.id.decode_succeeded:
                state = State.SUCCESS;
                Bitmap barcode = message.getData().getParcelable(DecodeHandler.BARCODE_BITMAP);
                activity.getViewfinderView().drawResultBitmap(barcode);
                activity.handleDecode((Result) message.obj, barcode);
                break;
            case R.id.decode_failed:
                // No code in that frame: decode the next one.
                state = State.PREVIEW;
                CameraManager.get().requestPreviewFrame(decodeHandler, R.id.decode);
                break;
        }
    }

    public void quitSynchronously() {
        state = State.DONE;
        CameraManager.get().stopPreview();
        // Quitting and joining the decode thread means no new result can be posted. The two
        // removeMessages calls then drop results already queued, so the activity gets none after
        // this.
        decodeThread.quit();
        try {
            decodeThread.join();
        } catch (InterruptedException e) {
            // continue
        }
        removeMessages(R.id.decode_succeeded);
        removeMessages(R.id.decode_failed);
    }

    private void restartPreviewAndDecode() {
        // Only a finished scan is restarted; in PREVIEW or DONE the call does nothing, so repeated
        // restarts do not double the requests.
        if (state == State.SUCCESS) {
            state = State.PREVIEW;
            CameraManager.get().requestPreviewFrame(decodeHandler, R.id.decode);
            CameraManager.get().requestAutoFocus(this, R.id.auto_focus);
            activity.drawViewfinder();
        }
    }
}
