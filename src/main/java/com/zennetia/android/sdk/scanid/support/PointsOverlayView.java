package com.zennetia.android.sdk.scanid.support;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import com.zennetia.android.sdk.octus.ocr.StringSimilarity;

/**
 * Marks the points last given to setPoints (e.g. the corners of a found QR code) with small
 * filled dots, at the coordinates given.
 */
public class PointsOverlayView extends View {
    public Point[] points;
    public Paint pointPaint;

    public PointsOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);

        pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pointPaint.setColor(Color.YELLOW);
        pointPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Replaces the points and redraws; must be called on the UI thread.
     */
    public void setPoints(Point[] points) {
        // The array is kept by reference, not copied; passing null clears the dots on the next
        // draw.
        this.points = points;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (points != null) {
            float radius = StringSimilarity.dpToPx(4);
            for (Point point : points) {
                // Points are drawn as given, with no scaling or mirroring, so callers must pass
                // view coordinates.
                canvas.drawCircle(point.x, point.y, radius, pointPaint);
            }
        }
    }
}
