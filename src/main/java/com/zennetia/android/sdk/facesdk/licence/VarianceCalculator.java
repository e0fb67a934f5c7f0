package com.zennetia.android.sdk.facesdk.licence;

import android.renderscript.Allocation;
import android.renderscript.RenderScript;

/**
 * Variance of an image's Laplacian. (Members only; lands with the face-capture issue.)
 */
public class VarianceCalculator {
    public VarianceCalculator(RenderScript renderScript) {
    }

    public void init() {
    }

    public void setMean(int mean) {
    }

    public void process(Allocation in) {
    }

    public void bindResult(Allocation allocation) {
    }

    public void destroy() {
    }
}
