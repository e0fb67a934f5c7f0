/*
 * Animator listener that clears the fragment's isAnimating flag when an animation ends and ignores
 * start, cancel and repeat events.
 */
package com.zennetia.android.sdk.octus.ocr;

import android.animation.Animator;

public class ScanAnimatorListener implements Animator.AnimatorListener {

    public final QrScanFragment fragment;
    public ScanAnimatorListener(QrScanFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Animator.cancel also dispatches onAnimationEnd, so the flag is cleared for cancelled
        // animations too.
        fragment.isAnimating = false;
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }
}
