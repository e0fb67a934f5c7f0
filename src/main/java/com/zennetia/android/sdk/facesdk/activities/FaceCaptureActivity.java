package com.zennetia.android.sdk.facesdk.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.renderscript.RenderScript;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.face.FaceDetector;
import com.zennetia.android.sdk.facesdk.licence.FaceStabilityDetector;
import com.zennetia.android.sdk.facesdk.licence.LicenceChecker;
import com.zennetia.android.sdk.facesdk.response.FaceResult;
import com.zennetia.android.sdk.scanid.R;

import java.io.IOException;
import java.lang.reflect.Field;

/**
 * Face capture screen. It checks its licence first; past the check, the camera's frames go to a
 * Play services FaceDetector wrapped in FaceStabilityDetector, which frames the face, captures it
 * and waits for the blink or smile asked for. The caller gets the result with setResult: RESULT_OK
 * with the FaceResult's values, or RESULT_CANCELED with ERROR_CODE.
 */
public class FaceCaptureActivity extends Activity {
    // Intent extras
    public static final String LICENCE = "LICENCE";
    public static final String SDK_APP_ID = "SDK_APP_ID";
    public static final String REQUIRE_BLINK = "REQUIRE_BLINK";
    public static final String REQUIRE_SMILE = "REQUIRE_SMILE";
    public static final String BACK_CAMERA = "BACK_CAMERA";
    public static final String CHECK_EXPOSURE = "CHECK_EXPOSURE";
    public static final String CHECK_CLARITY = "CHECK_CLARITY";
    public static final String CLARITY_LEVEL = "CLARITY_LEVEL";
    public static final String MESSAGE_INDEX = "MESSAGE_INDEX";
    public static final String CAPTURE_FEEDBACK = "CAPTURE_FEEDBACK";

    // Result extras
    public static final String ERROR_CODE = "ERROR_CODE";
    public static final String FACE_DETECTED = "FACE_DETECTED";
    public static final String FULL_IMAGE_PATH = "FULL_IMAGE_PATH";
    public static final String FACE_IMAGE_PATH = "FACE_IMAGE_PATH";
    public static final String EYE_BLINK_DETECTED = "EYE_BLINK_DETECTED";
    public static final String SMILE_DETECTED = "SMILE_DETECTED";

    /** How long detection stays paused after the capture, before the blink or smile step. */
    static final long CAPTURE_PAUSE_MS = 1000;
    /**
     * Request code for the camera permission; onRequestPermissionsResult passes any other code on
     * to super.
     */
    private static final int RC_HANDLE_CAMERA_PERM = 2;

    public RenderScript renderScript;
    /**
     * Set by setDetectionActive(false) and cleared CAPTURE_PAUSE_MS later by the delayed call it
     * posts.
     */
    public boolean detectionPaused;
    public boolean captureFeedbackEnabled;
    public boolean faceCaptured;
    public boolean captureCompleted;
    public boolean eyeBlinkDetected;
    public boolean smileDetected;
    /**
     * Read by finishCapture: until it is set, its paths are empty strings and its flags false.
     */
    public FaceResult faceResult = new FaceResult();
    /** Run on the UI thread when the face is captured: a short vibration. */
    public Runnable captureFeedback = () -> {
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(80, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(80);
        }
    };

    /**
     * A main-looper handler, so the delayed resume runs on the UI thread; onDestroy removes
     * whatever it still holds.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private FaceDetector faceDetector;
    private FaceStabilityDetector faceStabilityDetector;
    private CameraSource cameraSource;
    private SurfaceHolder previewHolder;
    private TextView messageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // 1 is a valid licence, 2 an expired one, 0 one that is not valid
        int licenceStatus = new LicenceChecker().checkLicence(intent.getStringExtra(LICENCE), getPackageName(), intent.getStringExtra(SDK_APP_ID));
        // Any status but 1, even one outside 0 to 2, ends the activity before a view, detector or
        // camera exists.
        if (licenceStatus != 1) {
            // The scanner's codes: 805 for an expired licence, 806 for one that is not valid
            returnFailure(licenceStatus == 2 ? "805" : "806");
            return;
        }
        startCapture();
    }

    /** What follows a valid licence: the screen, the detectors and the camera. */
    private void startCapture() {
        setContentView(R.layout.activity_face_capture);
        messageView = findViewById(R.id.face_message);
        Intent intent = getIntent();
        boolean backCamera = intent.getBooleanExtra(BACK_CAMERA, false);
        // Capture feedback is on unless the caller passes false.
        captureFeedbackEnabled = intent.getBooleanExtra(CAPTURE_FEEDBACK, true);
        renderScript = RenderScript.create(this);
        faceDetector = new FaceDetector.Builder(this)
                .setLandmarkType(FaceDetector.ALL_LANDMARKS)
                .setClassificationType(FaceDetector.ALL_CLASSIFICATIONS)
                .setProminentFaceOnly(true)
                .build();
        // MESSAGE_INDEX and CLARITY_LEVEL both default to 1; a MESSAGE_INDEX of 1 is the first
        // blink prompt.
        faceStabilityDetector = new FaceStabilityDetector(this, faceDetector,
                intent.getBooleanExtra(REQUIRE_BLINK, false), backCamera,
                getWindowManager().getDefaultDisplay().getRotation(),
                intent.getBooleanExtra(CHECK_EXPOSURE, false), intent.getBooleanExtra(CHECK_CLARITY, false),
                intent.getIntExtra(CLARITY_LEVEL, 1), intent.getIntExtra(MESSAGE_INDEX, 1),
                intent.getBooleanExtra(REQUIRE_SMILE, false));
        // The camera feeds FaceStabilityDetector, which wraps faceDetector; the size and frame
        // rate are requests.
        cameraSource = new CameraSource.Builder(this, faceStabilityDetector)
                .setFacing(backCamera ? CameraSource.CAMERA_FACING_BACK : CameraSource.CAMERA_FACING_FRONT)
                .setRequestedPreviewSize(640, 480)
                .setRequestedFps(30.0F)
                .setAutoFocusEnabled(true)
                .build();

        SurfaceView preview = findViewById(R.id.face_preview);
        preview.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                previewHolder = holder;
                // The surface can arrive before the permission is granted; startCamera then
                // returns and onRequestPermissionsResult starts the camera instead.
                startCamera();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                previewHolder = null;
                // The camera stops with its surface; the next surfaceCreated starts it again.
                cameraSource.stop();
            }
        });
        // With the permission already held, no request is made and surfaceCreated alone starts the
        // camera.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, RC_HANDLE_CAMERA_PERM);
        }
    }

    /** Starts the camera once both the preview surface and the camera permission are there. */
    private void startCamera() {
        if (previewHolder == null || ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            cameraSource.start(previewHolder);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            returnFailure("807");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != RC_HANDLE_CAMERA_PERM) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // An empty grantResults, as when the request is interrupted, counts as a refusal: 803.
        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            returnFailure("803");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops a pending resume from setDetectionActive so it cannot run after the activity is
        // gone.
        handler.removeCallbacksAndMessages(null);
        // cameraSource is null only when the licence check failed, and then the detector and
        // RenderScript were never created either.
        if (cameraSource != null) {
            cameraSource.release();
            faceDetector.release();
            renderScript.destroy();
        }
    }

    private void returnFailure(String errorCode) {
        Intent data = new Intent();
        data.putExtra(ERROR_CODE, errorCode);
        setResult(RESULT_CANCELED, data);
        finish();
    }

    /**
     * Colours the message by FaceStabilityDetector's status: 0-10 are faults (no face, eyes closed,
     * too far, too close, to the right, left, top or bottom, over-exposed, glare, not clear), 11, 14
     * and 16 steps done (hold still, blink, smile), 12, 13 and 15 waits for the blink or smile, and
     * 17 a frame dropped while another is handled, which changes nothing.
     */
    public void updateFaceStatus(int status) {
        if (status == 17) {
            return;
        }
        final int color;
        // Anything at or below 10, negatives included, is shown as a fault; unlisted values above
        // 10 get the panel colour.
        if (status <= 10) {
            color = R.color.error_background;
        } else if (status == 11 || status == 14 || status == 16) {
            color = R.color.scan_accent;
        } else {
            color = R.color.panel_background;
        }
        runOnUiThread(() -> messageView.setBackgroundColor(ContextCompat.getColor(this, color)));
    }

    public void showMessage(String message) {
        // Posted to the UI thread, as updateFaceStatus does.
        runOnUiThread(() -> messageView.setText(message));
    }

    /**
     * FaceStabilityDetector lowers the level for an over-exposed face and raises it for a face
     * darkened by glare; the camera's compensation takes it, within its range.
     */
    public void setExposureCompensation(int level) {
        Camera camera = getCamera();
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        // The level is clamped to the camera's range: with a range of -12 to 12, a level of 20
        // sets 12 and -20 sets -12.
        parameters.setExposureCompensation(Math.max(parameters.getMinExposureCompensation(), Math.min(parameters.getMaxExposureCompensation(), level)));
        camera.setParameters(parameters);
    }

    /** Play services' CameraSource does not hand out its camera: it is its one field of that type. */
    private Camera getCamera() {
        // Takes the first Camera-typed field CameraSource declares; with none, or none readable,
        // null comes back and setExposureCompensation does nothing.
        for (Field field : CameraSource.class.getDeclaredFields()) {
            if (field.getType() == Camera.class) {
                field.setAccessible(true);
                try {
                    return (Camera) field.get(cameraSource);
                } catch (IllegalAccessException e) {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Pausing is the capture's: after a short pause, detection resumes for the blink or smile step.
     */
    public void setDetectionActive(boolean active) {
        detectionPaused = !active;
        if (!active) {
            // Each pause posts its own resume, so a second pause within CAPTURE_PAUSE_MS is ended
            // by the first pause's resume.
            handler.postDelayed(() -> setDetectionActive(true), CAPTURE_PAUSE_MS);
        }
    }

    /** Returns the FaceResult to the caller. */
    public void finishCapture() {
        // Can be called from any thread; setResult and finish run on the UI thread.
        runOnUiThread(() -> {
            Intent data = new Intent();
            data.putExtra(FACE_DETECTED, faceResult.isFaceDetected());
            data.putExtra(FULL_IMAGE_PATH, faceResult.getFullImagePath());
            data.putExtra(FACE_IMAGE_PATH, faceResult.getFaceImagePath());
            data.putExtra(EYE_BLINK_DETECTED, faceResult.isEyeBlinkDetected());
            data.putExtra(SMILE_DETECTED, faceResult.isSmileDetected());
            setResult(RESULT_OK, data);
            finish();
        });
    }
}
