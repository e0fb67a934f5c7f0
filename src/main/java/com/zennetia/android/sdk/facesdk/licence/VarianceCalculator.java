package com.zennetia.android.sdk.facesdk.licence;

import android.renderscript.Allocation;
import android.renderscript.RenderScript;

/**
 * Spread of the intensities of an RGBA Allocation around a mean given with setMean; the caller
 * hands it the Laplacian image, so a sharp face gives a large spread. The result is the sum of the
 * squared differences over all pixels, not divided by the pixel count: FaceStabilityDetector
 * compares that sum with its threshold and logs it divided by the pixel count beside it. process
 * runs before the result is bound, so the result is kept and written into the one-element int
 * Allocation bound.
 */
public class VarianceCalculator {
    /**
     * Not reset by init: the last setMean stays, and it is 0 until one is given.
     */
    private int mean;
    private int variance;

    public VarianceCalculator(RenderScript renderScript) {
    }

    public void init() {
        variance = 0;
    }

    public void setMean(int mean) {
        this.mean = mean;
    }

    public void process(Allocation in) {
        byte[] rgba = Pixels.read(in);
        int pixels = rgba.length / 4;
        long sum = 0;
        for (int i = 0; i < pixels; i++) {
            // A long keeps the squares and their sum from overflowing.
            long difference = Pixels.luminance(rgba, i) - mean;
            sum += difference * difference;
        }
        // Clamped, not wrapped: 307,200 pixels each 100 from the mean sum to 3,072,000,000,
        // reported as 2,147,483,647.
        variance = (int) Math.min(sum, Integer.MAX_VALUE);
    }

    public void bindResult(Allocation allocation) {
        allocation.copyFrom(new int[]{variance});
    }

    public void destroy() {
    }
}
