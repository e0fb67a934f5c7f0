package com.zennetia.android.sdk.facesdk.licence;

import android.renderscript.Allocation;
import android.renderscript.RenderScript;

/**
 * Mean intensity (luminance, 0-255) of the pixels of an RGBA Allocation. process runs before the
 * result is bound, so the mean is kept and written into the one-element int Allocation bound.
 */
public class MeanIntensityCalculator {
    private int mean;

    public MeanIntensityCalculator(RenderScript renderScript) {
    }

    public void init() {
        mean = 0;
    }

    public void process(Allocation in) {
        byte[] rgba = Pixels.read(in);
        int pixels = rgba.length / 4;
        // A long: an int sum of white pixels would overflow past about 8.4 million pixels.
        long sum = 0;
        for (int i = 0; i < pixels; i++) {
            sum += Pixels.luminance(rgba, i);
        }
        // Truncated: a sum of 1000 over 3 pixels gives 333; no pixels give 0.
        mean = pixels == 0 ? 0 : (int) (sum / pixels);
    }

    public void bindResult(Allocation allocation) {
        allocation.copyFrom(new int[]{mean});
    }

    public void destroy() {
    }
}
