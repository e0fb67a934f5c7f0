package com.zennetia.android.sdk.scanid.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.gms.vision.CameraSource;

import java.util.ArrayList;
import java.util.List;

/**
 * A view laid over the camera preview that draws a list of graphics. Graphics work in preview
 * coordinates; onDraw scales them to the view from the preview size given by setCameraInfo.
 */
public class GraphicOverlay<T extends GraphicOverlay.Graphic> extends View {
    /**
     * Guards graphics, the preview size and facing. onDraw holds it while drawing, so add, clear
     * and setCameraInfo may be called from another thread.
     */
    private final Object lock = new Object();
    private final List<T> graphics = new ArrayList<>();
    private int previewWidth;
    private int previewHeight;
    private int facing = CameraSource.CAMERA_FACING_BACK;
    private float widthScaleFactor = 1.0f;
    /**
     * Public so graphics can scale y coordinates themselves, as there is no translateY. Both
     * factors are set only in onDraw, just before the graphics draw.
     */
    public float heightScaleFactor = 1.0f;

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A drawing laid over the preview. Subclasses draw in preview coordinates and convert them
     * with translateX and the overlay's heightScaleFactor.
     */
    public static abstract class Graphic {
        public GraphicOverlay<?> overlay;

        public Graphic(GraphicOverlay<?> overlay) {
            this.overlay = overlay;
        }

        public abstract void draw(Canvas canvas);

        /**
         * Scales a preview x coordinate to the view; for the front camera the result is mirrored,
         * as the preview is.
         */
        public float translateX(float x) {
            float scaled = x * overlay.widthScaleFactor;
            if (overlay.facing == CameraSource.CAMERA_FACING_FRONT) {
                // Mirrors about the right edge: in a 1080-pixel-wide view, a scaled x of 100 draws
                // at 980.
                return overlay.getWidth() - scaled;
            }
            return scaled;
        }

        public void postInvalidate() {
            overlay.postInvalidate();
        }
    }

    public void clear() {
        synchronized (lock) {
            graphics.clear();
        }
        // Outside the lock; postInvalidate may be called from any thread.
        postInvalidate();
    }

    public void add(T graphic) {
        synchronized (lock) {
            graphics.add(graphic);
        }
        postInvalidate();
    }

    /**
     * Sets the preview size (as it is shown, width across the view) and the camera facing, which
     * decide how graphics are scaled and whether they are mirrored.
     */
    public void setCameraInfo(int previewWidth, int previewHeight, int facing) {
        synchronized (lock) {
            this.previewWidth = previewWidth;
            this.previewHeight = previewHeight;
            this.facing = facing;
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        synchronized (lock) {
            // Until a preview size is known the factors stay at 1, and graphics draw unscaled.
            if ((previewWidth != 0) && (previewHeight != 0)) {
                // A 1080 x 1920 view over a 480 x 640 preview gives factors 2.25 and 3.0.
                widthScaleFactor = (float) getWidth() / (float) previewWidth;
                heightScaleFactor = (float) getHeight() / (float) previewHeight;
            }

            for (T graphic : graphics) {
                graphic.draw(canvas);
            }
        }
    }
}
