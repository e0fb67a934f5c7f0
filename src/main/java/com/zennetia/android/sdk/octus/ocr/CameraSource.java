package com.zennetia.android.sdk.octus.ocr;

import android.content.Context;
import android.hardware.Camera;

import com.google.android.gms.common.images.Size;

import java.io.IOException;

/**
 * Camera1 source. (Members only; the camera lands with its own issue.)
 */
public class CameraSource {
    public Context context;
    public int facing;
    public int requestedPreviewWidth;
    public int requestedPreviewHeight;
    public float requestedFps;
    public String flashMode;
    public String focusMode;
    public FrameProcessingRunnable frameProcessor;
    public Camera camera;
    public Size previewSize;

    public CameraSource(Object unused) {
    }

    public static void setContext(CameraSource source, Context context) {
        source.context = context;
    }

    public void start(CameraTextureView textureView, int displayRotation) throws IOException {
    }

    public void stop() {
    }

    public void release() {
    }

    public class FrameProcessingRunnable {
        public IdScanDetector detector;

        public FrameProcessingRunnable(IdScanDetector detector) {
            this.detector = detector;
        }
    }
}
