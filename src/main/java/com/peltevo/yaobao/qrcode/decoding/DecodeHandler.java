/*
 * Decode-thread handler that receives one landscape NV21 preview frame per decode message, rotates
 * its brightness plane upright, crops it to the scan frame through CameraManager and runs the
 * ZXing reader. A hit goes back as decode_succeeded, with the Result and a thumbnail Bitmap in the
 * data bundle. A miss goes back as decode_failed, which makes CaptureActivityHandler request the
 * next frame.
 */
package com.peltevo.yaobao.qrcode.decoding;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.peltevo.yaobao.R;
import com.peltevo.yaobao.qrcode.camera.CameraManager;

import java.util.Hashtable;
import java.util.Vector;

/** Runs on the decode thread: decodes preview frames and reports to the activity's handler. */
final class DecodeHandler extends Handler {

    static final String BARCODE_BITMAP = "barcode_bitmap";

    private final Handler resultHandler;
    private final MultiFormatReader multiFormatReader = new MultiFormatReader();

    DecodeHandler(Looper looper, Handler resultHandler, Vector<BarcodeFormat> decodeFormats, String characterSet) {
        super(looper);
        this.resultHandler = resultHandler;
        // Null or empty formats mean all three groups: linear codes, QR code and Data Matrix.
        if (decodeFormats == null || decodeFormats.isEmpty()) {
            decodeFormats = new Vector<BarcodeFormat>();
            decodeFormats.addAll(DecodeFormatManager.ONE_D_FORMATS);
            decodeFormats.addAll(DecodeFormatManager.QR_CODE_FORMATS);
            decodeFormats.addAll(DecodeFormatManager.DATA_MATRIX_FORMATS);
        }
        Hashtable<DecodeHintType, Object> hints = new Hashtable<DecodeHintType, Object>();
        hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        // Without a character set no hint is added and the reader uses its default.
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        multiFormatReader.setHints(hints);
    }

    @Override
    public void handleMessage(Message message) {
        if (message.what == R.id.decode) {
            decode((byte[]) message.obj, message.arg1, message.arg2);
        }
    }

    /** data is a landscape preview frame of width x height; its Y plane is turned upright first. */
    private void decode(byte[] data, int width, int height) {
        // Only the first width x height bytes, the Y plane, are copied; colour data is not needed.
        // Pixel (x, y) moves to row x, column height-1-y, a clockwise quarter turn, so in a 4 x 2
        // frame pixel (0, 0) lands at index 1.
        byte[] rotated = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                rotated[x * height + height - y - 1] = data[x + y * width];
            }
        }
        // Width and height are swapped because the rotated frame is portrait.
        PlanarYUVLuminanceSource source = CameraManager.get().buildLuminanceSource(rotated, height, width);
        Result rawResult = null;
        try {
            rawResult = multiFormatReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException re) {
            // no code in this frame
        } finally {
            // reset runs whether or not decoding worked, clearing the reader's state before the
            // next frame.
            multiFormatReader.reset();
        }

        if (rawResult != null) {
            Message message = resultHandler.obtainMessage(R.id.decode_succeeded, rawResult);
            int w = source.getThumbnailWidth();
            Bundle bundle = new Bundle();
            bundle.putParcelable(BARCODE_BITMAP, Bitmap.createBitmap(source.renderThumbnail(), 0, w, w,
                    source.getThumbnailHeight(), Bitmap.Config.ARGB_8888));
            message.setData(bundle);
            message.sendToTarget();
        } else {
            resultHandler.sendEmptyMessage(R.id.decode_failed);
        }
    }
}
