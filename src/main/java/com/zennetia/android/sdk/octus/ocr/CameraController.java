package com.zennetia.android.sdk.octus.ocr;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.view.SurfaceHolder;

import com.google.android.gms.common.images.Size;

/**
 * Camera2 source. (Members only; the camera lands with its own issue.)
 */
public class CameraController {
    public Context context;
    public int facing;
    public int cameraIndex;
    public FrameProcessingRunnable frameProcessor;
    public CameraManager cameraManager;
    public String cameraId;
    public CaptureRequest.Builder previewRequestBuilder;
    public CaptureRequest.Builder captureRequestBuilder;
    public CameraCaptureSession captureSession;
    public CaptureRequest repeatingRequest;
    public CameraCaptureSession.CaptureCallback captureCallback;
    public Handler backgroundHandler;
    public int captureCount;
    public boolean useAeMode;
    public int aeMode;
    public CameraDevice cameraDevice;
    public Rect activeArraySize;
    public Size previewSize;

    public static void setContext(CameraController controller, Context context) {
        controller.context = context;
    }

    public void setPreviewDisplay(SurfaceHolder holder) {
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
