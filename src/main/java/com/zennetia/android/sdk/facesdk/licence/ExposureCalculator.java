package com.zennetia.android.sdk.facesdk.licence;

import android.renderscript.Allocation;
import android.renderscript.RenderScript;

/**
 * Over-exposure and glare shares of an image, read from the pixels of an RGBA Allocation.
 * Over-exposed pixels are clipped to white; glare here is the light behind the face that leaves it
 * dark, so the glare share is the share of dark pixels (FaceStabilityDetector answers it by
 * raising the exposure). process runs before the results are bound, so the results are kept and
 * each is written into the one-element float Allocation bound for it.
 */
public class ExposureCalculator {
    /** Luminance at or above which a pixel counts as over-exposed. */
    static final int OVEREXPOSED_LEVEL = 245;
    /** Luminance at or below which a pixel counts as darkened by glare. */
    static final int GLARE_LEVEL = 40;

    /**
     * Kept from process until bound; init sets both back to 0.
     */
    private float overexposure;
    private float glare;

    public ExposureCalculator(RenderScript renderScript) {
    }

    public void init() {
        overexposure = 0;
        glare = 0;
    }

    /**
     * Counts the over-exposed and dark pixels of in, and writes into out (an Allocation of the
     * same size) a mask of them: over-exposed pixels white, dark ones grey, the others black.
     */
    public void process(Allocation in, Allocation out) {
        byte[] rgba = Pixels.read(in);
        byte[] mask = new byte[rgba.length];
        // Four bytes per pixel; an empty Allocation gives 0 pixels and both shares 0.
        int pixels = rgba.length / 4;
        int overexposed = 0;
        int dark = 0;
        for (int i = 0; i < pixels; i++) {
            int luminance = Pixels.luminance(rgba, i);
            int level = 0;
            // Both limits are inclusive, and since 245 is above 40 a pixel counts toward at most
            // one share.
            if (luminance >= OVEREXPOSED_LEVEL) {
                overexposed++;
                level = 255;
            } else if (luminance <= GLARE_LEVEL) {
                dark++;
                level = 128;
            }
            mask[i * 4] = (byte) level;
            mask[i * 4 + 1] = (byte) level;
            mask[i * 4 + 2] = (byte) level;
            // The mask is opaque everywhere: its alpha is always 255.
            mask[i * 4 + 3] = (byte) 255;
        }
        out.copyFrom(mask);
        // A share from 0 to 1: 30,720 over-exposed pixels of a 640x480 image give 0.1.
        overexposure = pixels == 0 ? 0 : (float) overexposed / pixels;
        glare = pixels == 0 ? 0 : (float) dark / pixels;
    }

    public void bindOverexposureResult(Allocation allocation) {
        allocation.copyFrom(new float[]{overexposure});
    }

    public void bindGlareResult(Allocation allocation) {
        allocation.copyFrom(new float[]{glare});
    }

    public void destroy() {
    }
}
