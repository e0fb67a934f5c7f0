/*
 * Checks that ImageScalingUtils.decodeBitmap reduces an 800x400 bitmap toward a 100x100 target by
 * a whole divisor, with FIT and CROP picking different divisors.
 */
package com.gallavex.skysalon.imageUtils;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * NATIVE graphics mode lets Robolectric build and scale working bitmaps, so the output sizes come
 * from the actual decoding.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageScalingUtilsTest {

    @Test
    public void fitAndCropSampleSizes() {
        // Blank pixels are enough here; only the dimensions matter.
        Bitmap source = Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888);
        // FIT divides by the side that overflows most (800/100 = 8), CROP by the other (400/100 = 4).
        Bitmap fit = ImageScalingUtils.INSTANCE.decodeBitmap(source, 100, 100,
                ImageScalingUtils.ScalingLogic.FIT);
        assertEquals(100, fit.getWidth());
        assertEquals(50, fit.getHeight());
        Bitmap crop = ImageScalingUtils.INSTANCE.decodeBitmap(source, 100, 100,
                ImageScalingUtils.ScalingLogic.CROP);
        assertEquals(200, crop.getWidth());
        assertEquals(100, crop.getHeight());
    }
}
