package com.zennetia.android.sdk.facesdk.licence;

import android.graphics.Bitmap;
import android.renderscript.Allocation;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;

/**
 * Test stand-in for RenderScript's memory, a device runtime Robolectric does not hold (there an
 * Allocation's copyTo answers zeros): arrays copied in are kept and copied out again, and an
 * Allocation made from a Bitmap reads that Bitmap's pixels, as it does on a device.
 */
@Implements(Allocation.class)
public class AllocationMemory {
    @RealObject
    private Allocation real;
    private Object data;

    @Implementation
    protected void copyFrom(byte[] d) {
        // A copy is kept, so later writes to the caller's array do not change what copyTo returns.
        data = d.clone();
    }

    @Implementation
    protected void copyFrom(int[] d) {
        data = d.clone();
    }

    @Implementation
    protected void copyFrom(float[] d) {
        data = d.clone();
    }

    @Implementation
    protected void copyTo(byte[] d) {
        if (data == null) {
            // With nothing copied in, the bytes come from the Bitmap the Allocation was made from:
            // 4 per pixel for ARGB_8888.
            Bitmap bitmap = ReflectionHelpers.getField(real, "mBitmap");
            bitmap.copyPixelsToBuffer(ByteBuffer.wrap(d));
        } else {
            // Copies d.length elements, so the stored array must be at least that long.
            System.arraycopy(data, 0, d, 0, d.length);
        }
    }

    @Implementation
    protected void copyTo(int[] d) {
        // Int and float arrays can only be read back after a copyFrom of the same kind.
        System.arraycopy(data, 0, d, 0, d.length);
    }

    @Implementation
    protected void copyTo(float[] d) {
        System.arraycopy(data, 0, d, 0, d.length);
    }
}
