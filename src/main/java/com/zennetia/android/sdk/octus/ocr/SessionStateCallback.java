/*
 * Receives the capture session once it is configured and stores it on the controller. It applies
 * automatic control, high-quality edge processing and a shared metering region to the capture
 * request. It then starts that request as the repeating request, which the autofocus callback
 * later restores.
 */
package com.zennetia.android.sdk.octus.ocr;

import android.graphics.Rect;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;

public class SessionStateCallback extends CameraCaptureSession.StateCallback {
    public final CameraController owner;

    public SessionStateCallback(CameraController callback) {
        owner = callback;
    }

    @Override
    public void onConfigured(CameraCaptureSession session) {
        // The camera is already closed
        if (null == owner.cameraDevice) {
            return;
        }

        // When the session is ready, we start displaying the preview.
        owner.captureSession = session;
        try {
            // Let the camera run its automatic control routines.
            owner.captureRequestBuilder.set(CaptureRequest.CONTROL_MODE,
                    CameraMetadata.CONTROL_MODE_AUTO);

            //Edge Mode
            owner.captureRequestBuilder.set(CaptureRequest.EDGE_MODE,
                    CameraMetadata.EDGE_MODE_HIGH_QUALITY);
            Rect sensorArraySize = owner.activeArraySize;

            // The metering box spans 40% to 55% of the active array in each direction: with right
            // 4000 and bottom 3000 it is Rect(1600, 1200, 2200, 1650).
            int ww = (int) (sensorArraySize.right * 0.4);
            int wh = (int) (sensorArraySize.bottom * 0.4);

            int rw = (int) (sensorArraySize.right * 0.55);
            int rh = (int) (sensorArraySize.bottom * 0.55);
            Rect meteringRect = new Rect(ww, wh, rw, rh) ;

            // 999 gives the region close to the top weight in the 0 to 1000 range that
            // MeteringRectangle accepts.
            MeteringRectangle meteringRectangle = new MeteringRectangle(meteringRect, 999);
            // Exposure and focus meter there, in the torch switch's request too.
            MeteringRectangle[] meteringRegions = {meteringRectangle};
            owner.captureRequestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, meteringRegions);
            owner.captureRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, meteringRegions);
            owner.previewRequestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, meteringRegions);
            owner.previewRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, meteringRegions);

            // The built request is kept on the controller so it can be set again later without
            // rebuilding; any failure in these steps is only printed.
            owner.repeatingRequest = owner.captureRequestBuilder.build();
            owner.captureSession.setRepeatingRequest(owner.repeatingRequest, owner.captureCallback, owner.backgroundHandler);




        } catch (Exception  e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConfigureFailed(
            CameraCaptureSession cameraCaptureSession) {
    }
}
