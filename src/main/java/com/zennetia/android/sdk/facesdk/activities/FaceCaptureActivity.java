package com.zennetia.android.sdk.facesdk.activities;

import android.app.Activity;
import android.renderscript.RenderScript;

import com.zennetia.android.sdk.facesdk.response.FaceResult;

/**
 * Face capture screen. (Members only; the activity lands with its own issue.)
 */
public class FaceCaptureActivity extends Activity {
    public RenderScript renderScript;
    public boolean detectionPaused;
    public boolean captureFeedbackEnabled;
    public boolean faceCaptured;
    public boolean captureCompleted;
    public boolean eyeBlinkDetected;
    public boolean smileDetected;
    public FaceResult faceResult = new FaceResult();
    public Runnable captureFeedback = () -> {
    };

    public void updateFaceStatus(int status) {
    }

    public void showMessage(String message) {
    }

    public void setExposureCompensation(int level) {
    }

    public void setDetectionActive(boolean active) {
        detectionPaused = !active;
    }

    public void finishCapture() {
    }
}
