package com.zennetia.android.sdk.facesdk.licence;

import android.renderscript.Allocation;
import android.renderscript.RenderScript;

/**
 * Mean intensity of an image. (Members only; lands with the face-capture issue.)
 */
public class MeanIntensityCalculator {
    public MeanIntensityCalculator(RenderScript renderScript) {
    }

    public void init() {
    }

    public void process(Allocation in) {
    }

    public void bindResult(Allocation allocation) {
    }

    public void destroy() {
    }
}
