// Small replacement written for this project for the outside library scanlibrary
// (com.scanlibrary), which cannot be had here. Only what the project's callers use: the glare score.
package com.scanlibrary;

import android.graphics.Bitmap;

/**
 * Glare measurement of a document image.
 */
public class ScanActivity {

    /** A pixel whose red, green and blue are all at least this bright counts as glare. */
    private static final int GLARE_BRIGHTNESS = 250;

    /**
     * @return the number of near-white, saturated pixels in the bitmap (callers treat 3000 or
     * more as glare)
     */
    public int getGlareDetectedVar(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        int count = 0;
        for (int p : pixels) {
            int r = (p >> 16) & 0xff;
            int g = (p >> 8) & 0xff;
            int b = p & 0xff;
            if (r >= GLARE_BRIGHTNESS && g >= GLARE_BRIGHTNESS && b >= GLARE_BRIGHTNESS) {
                count++;
            }
        }
        return count;
    }
}
