/*
 * Overlay view that draws the scan frame from CameraManager on every draw: a darkened mask around
 * the frame, an optional decoded picture inside it, and a border on top. drawResultBitmap shows
 * the picture after a hit and drawViewfinder clears it; both only swap the bitmap and invalidate.
 */
package com.peltevo.yaobao.qrcode.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.peltevo.yaobao.R;
import com.peltevo.yaobao.qrcode.camera.CameraManager;

/**
 * Lies over the camera preview: darkens all but the scan frame and draws the frame's border;
 * after a decode it shows the decoded picture in the frame until scanning restarts.
 */
public final class ViewfinderView extends View {

    private static final int FRAME_LINE = 2;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int maskColor;
    private final int frameColor;
    private Bitmap resultBitmap;

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        maskColor = getResources().getColor(R.color.viewfinder_mask);
        frameColor = getResources().getColor(R.color.viewfinder_frame);
    }

    @Override
    public void onDraw(Canvas canvas) {
        Rect frame = CameraManager.get().getFramingRect();
        // Nothing is drawn while the camera is closed, because the frame is null then.
        if (frame == null) {
            return;
        }
        int width = getWidth();
        int height = getHeight();

        paint.setColor(maskColor);
        // Four rects make up the mask: full-width strips above and below the frame, and side
        // strips level with it, so no area is darkened twice.
        canvas.drawRect(0, 0, width, frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
        canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
        canvas.drawRect(0, frame.bottom, width, height, paint);

        if (resultBitmap != null) {
            // A null source rect scales the whole bitmap into the frame.
            canvas.drawBitmap(resultBitmap, null, frame, paint);
        }

        paint.setColor(frameColor);
        // The border is drawn last so it sits over the picture; each side is FRAME_LINE pixels
        // wide, inside the frame.
        canvas.drawRect(frame.left, frame.top, frame.right, frame.top + FRAME_LINE, paint);
        canvas.drawRect(frame.left, frame.top, frame.left + FRAME_LINE, frame.bottom, paint);
        canvas.drawRect(frame.right - FRAME_LINE, frame.top, frame.right, frame.bottom, paint);
        canvas.drawRect(frame.left, frame.bottom - FRAME_LINE, frame.right, frame.bottom, paint);
    }

    /** Back to the live frame (the decoded picture is dropped). */
    public void drawViewfinder() {
        resultBitmap = null;
        invalidate();
    }

    /** Shows the decoded picture in the frame. */
    public void drawResultBitmap(Bitmap barcode) {
        resultBitmap = barcode;
        invalidate();
    }

    public void recycleBitmap() {
        if (resultBitmap != null) {
            resultBitmap.recycle();
            // Set to null after recycling so onDraw never draws a recycled bitmap.
            resultBitmap = null;
        }
    }
}
