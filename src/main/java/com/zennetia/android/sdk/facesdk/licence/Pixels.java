package com.zennetia.android.sdk.facesdk.licence;

import android.renderscript.Allocation;

/**
 * Pixel access shared by the three calculators.
 */
final class Pixels {

    /**
     * The RGBA bytes of a 2D Allocation of RGBA_8888 pixels, as the Allocation holds them: the
     * Laplacian image that MeanIntensityCalculator and VarianceCalculator get has alpha 0 where the
     * picture is flat, and a Bitmap would drop the colour of such pixels.
     */
    static byte[] read(Allocation in) {
        // Sized for exactly X by Y RGBA pixels: 640x480 gives 1,228,800 bytes.
        byte[] rgba = new byte[in.getType().getX() * in.getType().getY() * 4];
        in.copyTo(rgba);
        return rgba;
    }

    /** Luminance (0-255) of pixel i of RGBA bytes. */
    static int luminance(byte[] rgba, int i) {
        int r = rgba[i * 4] & 0xFF;
        int g = rgba[i * 4 + 1] & 0xFF;
        int b = rgba[i * 4 + 2] & 0xFF;
        // The weights sum to 1000, so white gives 255 and black 0; alpha is ignored.
        return (299 * r + 587 * g + 114 * b) / 1000;
    }
}
