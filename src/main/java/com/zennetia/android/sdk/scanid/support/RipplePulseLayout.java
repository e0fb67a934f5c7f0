package com.zennetia.android.sdk.scanid.support;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;

/**
 * A layout that pulses a round ripple behind its children: the ripple grows from a third of the
 * layout to its full size while fading out, over and over. The owner shows rippleView and starts
 * rippleAnimator; animationRunning records that it has done so.
 */
public class RipplePulseLayout extends RelativeLayout {
    public boolean animationRunning = false;
    public View rippleView;
    public AnimatorSet rippleAnimator;

    public RipplePulseLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(Color.WHITE);

        rippleView = new View(context);
        rippleView.setBackground(circle);
        // Hidden until the owner shows it and starts the animation.
        rippleView.setVisibility(View.INVISIBLE);

        // MATCH_PARENT makes the full-size ripple fill the layout; the scale below shrinks it to
        // 0.3 of that at each start.
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.addRule(CENTER_IN_PARENT, TRUE);
        // Index 0 keeps the ripple behind any children the layout file gives.
        addView(rippleView, 0, params);

        // Scaling pivots on the view's centre by default, so the ripple grows outward from the
        // middle.
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(rippleView, "scaleX", 0.3f, 1.0f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(rippleView, "scaleY", 0.3f, 1.0f);
        // Alpha reaches 0 as the scale reaches 1, so each restart jumps back to the small circle
        // unseen.
        ObjectAnimator alpha = ObjectAnimator.ofFloat(rippleView, "alpha", 0.6f, 0.0f);
        // An AnimatorSet does not repeat by itself, so each part repeats on its own; all three
        // share one duration and stay in step.
        for (ObjectAnimator animator : new ObjectAnimator[]{scaleX, scaleY, alpha}) {
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setRepeatMode(ValueAnimator.RESTART);
        }

        rippleAnimator = new AnimatorSet();
        // The set's duration replaces each animator's own, so one pulse takes 1.5 s. With infinite
        // repeats the set never ends by itself.
        rippleAnimator.setDuration(1500);
        rippleAnimator.setInterpolator(new DecelerateInterpolator());
        rippleAnimator.playTogether(scaleX, scaleY, alpha);
    }

    /**
     * Stops the endless pulse when the layout leaves the window, so it does not outlive the
     * screen.
     */
    @Override
    protected void onDetachedFromWindow() {
        rippleAnimator.cancel();
        animationRunning = false;
        super.onDetachedFromWindow();
    }
}
