package com.zennetia.android.sdk.scanid.support;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Three white dots in a row, centred in the view; the QR scan screen fades them in and out.
 */
public class DrawCircles extends View {
    public Paint dotPaint;

    public DrawCircles(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Built once here so onDraw allocates nothing per frame.
        dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dotPaint.setColor(Color.WHITE);
        dotPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The width is split into three equal cells with a dot in the middle of each; the radius
        // is the smaller of a quarter cell and half the height, so the dots never touch or clip.
        float cell = getWidth() / 3f;
        float radius = Math.min(cell / 4f, getHeight() / 2f);
        float centerY = getHeight() / 2f;
        for (int i = 0; i < 3; i++) {
            // With width 300 and height 20, cells are 100 wide, centres fall at 50, 150 and 250,
            // and the radius is min(25, 10) = 10.
            canvas.drawCircle(cell * i + cell / 2f, centerY, radius, dotPaint);
        }
    }
}
