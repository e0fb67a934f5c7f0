package com.zennetia.android.sdk.octus.ocr;

import android.graphics.RectF;

/**
 * Scan frame rectangles in normalized coordinates (0.0-1.0) of the camera preview.
 */
public class ScanFrameRects {

    // Dimensions: 0.84 wide × 0.30 high
    public static final RectF stripFrame = new RectF(
            0.08f,  // left:   8% from screen edge
            0.28f,  // top:    28% from top
            0.92f,  // right:  92% from screen edge (84% width)
            0.58f   // bottom: 58% from top (30% height)
    );

    // Dimensions: 0.70 wide × 0.60 high
    public static final RectF squareFrame = new RectF(
            0.15f,  // left:   15% from edge
            0.22f,  // top:    22% from top
            0.85f,  // right:  85% from edge (70% width)
            0.82f   // bottom: 82% from top (60% height)
    );

    // Dimensions: 0.76 wide × 0.80 high
    public static final RectF largeFrame = new RectF(
            0.12f,  // left:   12% from edge
            0.10f,  // top:    10% from top
            0.88f,  // right:  88% from edge (76% width)
            0.90f   // bottom: 90% from top (80% height)
    );
}
