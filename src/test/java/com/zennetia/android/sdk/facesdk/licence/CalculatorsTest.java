/*
 * Checks the RenderScript calculators against a 10x10 grey bitmap whose level counts are known, so
 * each expected value can be worked out by hand. Robolectric runs with native graphics so the
 * bitmap holds real pixels, and the AllocationMemory shadow keeps what is copied into allocations,
 * so results can be read back with copyTo. One test reads the shares of white and black pixels and
 * the mask written to an output allocation. The other takes the mean from MeanIntensityCalculator
 * and passes it to VarianceCalculator through setMean, which must happen before that calculator's
 * process call.
 */
package com.zennetia.android.sdk.facesdk.licence;

import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AllocationMemory.class)
public class CalculatorsTest {
    private RenderScript renderScript;
    /** 10x10 grey pixels: 30 white (255), 50 black (0), 20 at 128. */
    private Bitmap bitmap;

    @Before
    public void setUp() {
        renderScript = RenderScript.create(RuntimeEnvironment.getApplication());
        // Pixel i is white for i 0 to 29, black for 30 to 79 and 128 for 80 to 99, the counts that
        // every assertion below is worked out from.
        int[] pixels = new int[100];
        for (int i = 0; i < 100; i++) {
            int level = i < 30 ? 255 : i < 80 ? 0 : 128;
            // Opaque alpha with the same level in red, green and blue, so 128 gives 0xFF808080.
            pixels[i] = 0xFF000000 | level << 16 | level << 8 | level;
        }
        bitmap = Bitmap.createBitmap(pixels, 10, 10, Bitmap.Config.ARGB_8888);
    }

    @Test
    public void exposureGivesOverexposedAndDarkSharesAndTheirMask() {
        // A blank 10x10 ARGB bitmap receives the mask; its allocation is read back below as 400
        // bytes, four per pixel.
        Allocation out = Allocation.createFromBitmap(renderScript, Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888), Allocation.MipmapControl.MIPMAP_NONE, 129);
        Allocation overexposure = Allocation.createSized(renderScript, Element.F32(renderScript), 1);
        Allocation glare = Allocation.createSized(renderScript, Element.F32(renderScript), 1);
        ExposureCalculator calculator = new ExposureCalculator(renderScript);
        // init comes before process for each calculator in this test.
        calculator.init();
        calculator.process(Allocation.createFromBitmap(renderScript, bitmap), out);
        calculator.bindOverexposureResult(overexposure);
        calculator.bindGlareResult(glare);

        float[] share = new float[1];
        overexposure.copyTo(share);
        // 30 of the 100 pixels are 255, giving 0.3.
        assertEquals(0.3F, share[0], 1e-6);
        glare.copyTo(share);
        // The 50 black pixels give 0.5.
        assertEquals(0.5F, share[0], 1e-6);
        // Byte 4 * i is the first channel of pixel i; masking with 0xFF turns the signed byte into
        // 0 to 255.
        byte[] mask = new byte[400];
        out.copyTo(mask);
        assertEquals(255, mask[0] & 0xFF);
        // Pixel 50 lies in the black run and pixel 90 in the run at 128.
        assertEquals(128, mask[4 * 50] & 0xFF);
        assertEquals(0, mask[4 * 90] & 0xFF);
    }

    @Test
    public void meanThenSumOfSquaredDifferencesFromIt() {
        // A single 32-bit int allocation is reused for the mean and then for the variance.
        Allocation result = Allocation.createSized(renderScript, Element.I32(renderScript), 1);
        MeanIntensityCalculator meanCalculator = new MeanIntensityCalculator(renderScript);
        meanCalculator.init();
        meanCalculator.process(Allocation.createFromBitmap(renderScript, bitmap));
        meanCalculator.bindResult(result);
        int[] value = new int[1];
        result.copyTo(value);
        // (30 * 255 + 20 * 128) / 100
        assertEquals(102, value[0]);

        VarianceCalculator varianceCalculator = new VarianceCalculator(renderScript);
        varianceCalculator.init();
        varianceCalculator.setMean(value[0]);
        varianceCalculator.process(Allocation.createFromBitmap(renderScript, bitmap));
        varianceCalculator.bindResult(result);
        result.copyTo(value);
        // The result is a sum, not divided by the pixel count: deviations from 102 are 153, 102
        // and 26, giving 702270 + 520200 + 13520 = 1235990, which fits in an int.
        assertEquals(30 * 153 * 153 + 50 * 102 * 102 + 20 * 26 * 26, value[0]);
    }
}
