/*
 * Runs after a capture finishes. It sends one request that cancels the autofocus trigger, adding
 * the controller's exposure mode when useAeMode is set. It then resets the controller's capture
 * count and restarts the stored repeating request, all on the controller's background handler.
 */
package com.zennetia.android.sdk.octus.ocr;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;

public class AutoFocusCaptureCallback extends CameraCaptureSession.CaptureCallback {

    public final CameraController owner;

    public AutoFocusCaptureCallback(CameraController callback) {
        owner = callback;
    }

    @Override
    public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
                                   TotalCaptureResult result) {

        try {
            owner.captureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                    CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
            if(owner.useAeMode){
                owner.captureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, owner.aeMode);
            }

            // The cancel is queued as a single capture before the repeating request is set again,
            // and both report to the same capture callback.
            owner.captureSession.capture(owner.captureRequestBuilder.build(), owner.captureCallback,
                    owner.backgroundHandler);
            owner.captureCount = 0;
            owner.captureSession.setRepeatingRequest(owner.repeatingRequest, owner.captureCallback, owner.backgroundHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
