/*
 * Draws a dimmed layer over the camera preview with a clear rounded window at the cutout
 * rectangle, outlined in white. The constructor stores the rectangle, creates the shared static
 * paints on first use and requests a redraw. Each draw maps the rectangle into view coordinates
 * and builds the mask on a fresh off-screen bitmap before blitting it onto the canvas.
 */
package com.zennetia.android.sdk.octus.ocr;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.zennetia.android.sdk.scanid.camera.GraphicOverlay;

public class CutoutOverlay extends GraphicOverlay.Graphic {

    /**
     * Static, so every instance shares the same two paints; the first constructor to run creates
     * them and later ones reuse them.
     */
    public static Paint strokePaint;
    public static Paint textPaint;

    public Rect  cutout;

    public CutoutOverlay(GraphicOverlay overlay, Rect cutout, boolean ocr) {
        super(overlay);

        this.cutout = cutout;

        if (strokePaint == null) {
            strokePaint = new Paint();
            strokePaint.setColor(Color.WHITE);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(1.0f);
        }

        if (textPaint == null) {
            textPaint = new Paint();
            textPaint.setColor(Color.WHITE);
            textPaint.setTextSize(54.0f);
        }

        postInvalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        // The horizontal edges go through translateX, but the vertical edges are only multiplied
        // by heightScaleFactor, so no vertical offset is added.
        final RectF drawRect1 = new RectF(cutout);
        drawRect1.left = translateX(drawRect1.left);
        drawRect1.top *= overlay.heightScaleFactor;
        drawRect1.right = translateX(drawRect1.right);
        drawRect1.bottom *= overlay.heightScaleFactor;

        // The mask is built off-screen so that CLEAR erases only the dimming layer and not the
        // preview already on the canvas. A bitmap the size of the canvas is allocated on every
        // draw.
        Bitmap bmOverlay = Bitmap.createBitmap(canvas.getWidth(),
                canvas.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvasmap = new Canvas(bmOverlay);

        Paint transparentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        transparentPaint.setStrokeWidth(2);
        // 0x88 alpha is 136/255, so the black layer is about half opaque.
        transparentPaint.setColor(0x88000000);
        transparentPaint.setStyle(Paint.Style.FILL);
        canvasmap.drawPaint(transparentPaint);

        transparentPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        canvasmap.drawRoundRect(drawRect1, 10, 10, transparentPaint); //cut the window out of the dimmed layer

        // The xfermode is reset so the border paints normally and the bitmap is composited with
        // the default mode.
        transparentPaint.setXfermode(null);

        transparentPaint.setColor(Color.WHITE);
        transparentPaint.setStrokeWidth(7);
        transparentPaint.setStyle(Paint.Style.STROKE);
        canvasmap.drawRoundRect(drawRect1, 10, 10, transparentPaint);

        canvas.drawBitmap(bmOverlay, 0, 0, transparentPaint);
    }
}
