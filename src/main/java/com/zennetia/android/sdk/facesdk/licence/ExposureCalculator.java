package com.zennetia.android.sdk.facesdk.licence;

import android.renderscript.Allocation;
import android.renderscript.RenderScript;

/**
 * Over-exposure and glare shares of an image. (Members only; lands with the face-capture issue.)
 */
public class ExposureCalculator {
    public ExposureCalculator(RenderScript renderScript) {
    }

    public void init() {
    }

    public void process(Allocation in, Allocation out) {
    }

    public void bindOverexposureResult(Allocation allocation) {
    }

    public void bindGlareResult(Allocation allocation) {
    }

    public void destroy() {
    }
}
