/*
 * Draws a movable capture frame: a thin border whose inside is cleared to transparent, thicker
 * corner brackets and one dashed vertical guide line. The shared frameRect is the only moving
 * state. onSizeChanged resets it from the view size, the scroll listener shifts it within
 * edgeMargin of the view edges and calls invalidate, onDraw paints from it, and getFrameRect hands
 * out an integer copy. Each constructor builds the paints and the layer before initialize() sets
 * up gestures and sizes.
 */
package com.zennetia.android.sdk.scanid.support;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.zennetia.android.sdk.octus.ocr.StringSimilarity;

public class FrameOverlayView extends View {
    public Paint borderPaint;
    public Paint clearPaint;
    /**
     * Frame position in view pixels: written by onSizeChanged and the scroll listener, read by
     * onDraw and getFrameRect.
     */
    public RectF frameRect;

    /**
     * These start at 100 and 6, but initialize() replaces them with StringSimilarity.dpToPx(18)
     * and dpToPx(3) before the constructor returns.
     */
    public int cornerLength = 100, strokeWidth = 6;

    // Margin kept between the frame and the view edges
    public int edgeMargin = 20;

    public GestureDetector gestureDetector;

    public FrameOverlayView(Context context) {
        super(context);

        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        frameRect = new RectF();
        // The software layer is where clearPaint's CLEAR mode erases this view's pixels to
        // transparent.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        // This 6 px width does not last, because onDraw sets the width itself before each stroke.
        borderPaint.setStrokeWidth(6f);

        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        // Must stay last. Field initializers, including gestureListener, have already run here,
        // and initialize() overwrites the default corner and stroke sizes.
        initialize();
    }

    public FrameOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);

        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        frameRect = new RectF();
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(6f);

        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        initialize();
    }

    public FrameOverlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        frameRect = new RectF();
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(6f);

        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        initialize();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The 1 dp border is stroked centred on the frame edges. The clear fill after it erases
        // the border's inner half and anything drawn earlier inside the frame, so these two calls
        // must keep this order.
        borderPaint.setStrokeWidth(StringSimilarity.dpToPx(1));
        canvas.drawRect(frameRect, borderPaint);
        canvas.drawRect(frameRect, clearPaint);
        // Switches to the thicker width for the brackets. Each corner gets one horizontal and one
        // vertical stroke of cornerLength. The horizontal stroke starts strokeWidth/2 outside the
        // corner, so it covers the square left by the butt end of the vertical stroke; with
        // strokeWidth 9, integer division gives 4.
        borderPaint.setStrokeWidth(strokeWidth);

        // Top left corner
        canvas.drawLine(frameRect.left - strokeWidth / 2, frameRect.top, frameRect.left - strokeWidth / 2 + cornerLength, frameRect.top + 0, borderPaint);
        // Vertical strokes start exactly at the corner and run cornerLength along the side into
        // the frame.
        canvas.drawLine(frameRect.left, frameRect.top, frameRect.left + 0, frameRect.top + cornerLength, borderPaint);

        // Top right corner
        canvas.drawLine(frameRect.right + strokeWidth / 2, frameRect.top, frameRect.right + strokeWidth / 2 + -cornerLength, frameRect.top + 0, borderPaint);
        canvas.drawLine(frameRect.right, frameRect.top, frameRect.right + 0, frameRect.top + cornerLength, borderPaint);

        // Bottom right corner
        canvas.drawLine(frameRect.right, frameRect.bottom, frameRect.right + 0, frameRect.bottom + -cornerLength, borderPaint);
        // At the bottom the offsets are negated, so the vertical strokes run upward and stay
        // inside the frame.
        canvas.drawLine(frameRect.right + strokeWidth / 2, frameRect.bottom, frameRect.right + strokeWidth / 2 + -cornerLength, frameRect.bottom + 0, borderPaint);

        // Bottom left corner
        canvas.drawLine(frameRect.left - strokeWidth / 2, frameRect.bottom, frameRect.left - strokeWidth / 2 + cornerLength, frameRect.bottom + 0, borderPaint);
        canvas.drawLine(frameRect.left, frameRect.bottom, frameRect.left + 0, frameRect.bottom + -cornerLength, borderPaint);

        //GuideLine
        Paint dashPaint = new Paint();
        dashPaint.setStrokeWidth(StringSimilarity.dpToPx(2));
        dashPaint.setColor(Color.WHITE);
        dashPaint.setStyle(Paint.Style.STROKE);
        // The dash pattern is 15 px drawn and 10 px gap in raw pixels, while the width goes
        // through dpToPx.
        dashPaint.setPathEffect( new DashPathEffect(new float[]{15,10}, 0));

        // The guide sits one fifth of the frame width in from the left edge and spans the full
        // frame height, so a frame from x 120 to 620 puts it at x 220.
        canvas.drawLine(frameRect.left + frameRect.width()/5, frameRect.top,frameRect.left + frameRect.width()/5 , frameRect.bottom, dashPaint);



    }

    private float getMinimumFrameWidth() {
        return cornerLength * 2.4f;
    }

    private float getMinimumFrameHeight() {
        return cornerLength * 2.4f;
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Every size change resets the frame and discards any drag. For example, w 1000 and h 600
        // give margins 120 and 60 and a frame of (120, 60, 880, 540); the int casts truncate
        // fractions.
        super.onSizeChanged(w, h, oldw, oldh);
        // Initialize frame rect to a reasonable default size centered in the view
        int defaultMargin = (int) (w * 0.12); // 12% margin on each side
        int verticalMargin = (int) (h * 0.1);  // 10% margin on top and bottom
        frameRect.left = defaultMargin;
        frameRect.top = verticalMargin;
        frameRect.right = w - defaultMargin;
        frameRect.bottom = h - verticalMargin;
    }

    /**
     * Built by a field initializer, so it already exists when the constructor body calls
     * initialize().
     */
    public GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Move the frame, keeping it inside the view margins
            float dx = distanceX;
            // GestureDetector reports distance as the previous position minus the current one. A
            // positive distanceX therefore means the finger moved left, and offsetting by -dx
            // makes the frame follow it.
            float dy = distanceY;

            // Only the edge in the direction of travel is clamped. For example, with left 30,
            // edgeMargin 20 and distanceX 15, left would reach 15, so dx becomes 10 and left stops
            // at 20.
            if (distanceX > 0) {
                if (frameRect.left - distanceX < edgeMargin) dx = frameRect.left - edgeMargin;
            } else {
                // When moving right, dx is chosen so that right lands exactly on getWidth() -
                // edgeMargin.
                if (frameRect.right - distanceX > getWidth() - edgeMargin) dx = frameRect.right - getWidth() + edgeMargin;
            }

            // The same clamping is applied vertically against top and bottom.
            if (distanceY > 0) {
                if (frameRect.top - distanceY < edgeMargin) dy = frameRect.top - edgeMargin;
            } else {
                if (frameRect.bottom - distanceY > getHeight() - edgeMargin) dy = (frameRect.bottom - getHeight()) + edgeMargin;
            }

            // offset moves all four sides by the same amount, so dragging never changes the frame
            // size.
            frameRect.offset(-dx, -dy);

            // Schedules onDraw with the new position, and returning true marks the scroll as
            // handled.
            invalidate();
            return true;
        }
    };

    /**
     * Declared final because the constructors call it, so a subclass cannot override it.
     */
    public final void initialize() {
        gestureDetector = new GestureDetector(getContext(), gestureListener);

        // Convert pixel values
        cornerLength = StringSimilarity.dpToPx(18);
        strokeWidth = StringSimilarity.dpToPx(3);
    }

    /**
     * Hands every touch to the gesture detector, which moves the frame on a drag. Returns true so
     * that the moves after a touch down keep coming to this view.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        return true;
    }

    public interface OnFrameChangeListener {
    }
    public void setOnFrameChangeListener(OnFrameChangeListener listener) {
    }

    /**
     * Get the current frame rectangle in Rect format
     */
    public Rect getFrameRect() {
        // Each call returns a fresh Rect, so callers can change it without moving the frame. Each
        // float side is cast to int, which truncates toward zero, so 120.7 becomes 120.
        Rect rect = new Rect();
        rect.left = (int) frameRect.left;
        rect.top = (int) frameRect.top;
        rect.right = (int) frameRect.right;
        rect.bottom = (int) frameRect.bottom;
        return rect;
    }
}
