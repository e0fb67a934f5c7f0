/*
 * On the scan frame's first global layout, builds the scan-line alpha animation, stores it in
 * fragment.lineAnimator where onDestroy can cancel it, and then unregisters itself.
 */
package com.zennetia.android.sdk.octus.ocr;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;

public class ScanLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public final QrScanFragment fragment;

    public ScanLayoutListener(QrScanFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onGlobalLayout() {
        fragment.lineAnimator = ObjectAnimator.ofFloat(fragment.scanLine, "alpha", 0f, 1f);
        fragment.lineAnimator
                .setDuration(300)
                .setInterpolator(new AccelerateDecelerateInterpolator());

        // One 300 ms run fades the line in, the next fades it out, and this repeats without end.
        fragment.lineAnimator.setRepeatCount(ValueAnimator.INFINITE);
        fragment.lineAnimator.setRepeatMode(ValueAnimator.REVERSE);
        fragment.lineAnimator.start();

        // Removing the listener stops later layout passes from creating further animators and
        // replacing lineAnimator while earlier ones keep running.
        fragment.scanFrame.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }
}
