/*
 * Holds the values a face capture returns; FaceCaptureActivity.finishCapture reads each one
 * through its getter and puts it into the result Intent under the matching extra.
 */
package com.zennetia.android.sdk.facesdk.response;

/**
 * What a face capture returns to its caller.
 */
public class FaceResult {
    private boolean faceDetected;
    /**
     * Both paths start empty rather than null, so a capture that never sets them still hands the
     * caller a string.
     */
    private String fullImagePath = "";
    private String faceImagePath = "";
    /**
     * Like faceDetected and smileDetected, false until set, so the caller reads false for a step
     * never reached.
     */
    private boolean eyeBlinkDetected;
    private boolean smileDetected;

    public boolean isFaceDetected() {
        return faceDetected;
    }

    public void setFaceDetected(boolean faceDetected) {
        this.faceDetected = faceDetected;
    }

    public String getFullImagePath() {
        return fullImagePath;
    }

    public void setFullImagePath(String fullImagePath) {
        this.fullImagePath = fullImagePath;
    }

    public String getFaceImagePath() {
        return faceImagePath;
    }

    public void setFaceImagePath(String faceImagePath) {
        this.faceImagePath = faceImagePath;
    }

    public boolean isEyeBlinkDetected() {
        return eyeBlinkDetected;
    }

    public void setEyeBlinkDetected(boolean eyeBlinkDetected) {
        this.eyeBlinkDetected = eyeBlinkDetected;
    }

    public boolean isSmileDetected() {
        return smileDetected;
    }

    public void setSmileDetected(boolean smileDetected) {
        this.smileDetected = smileDetected;
    }
}
