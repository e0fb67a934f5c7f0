/*
 * Drives FaceCaptureActivity under Robolectric. One test checks the result an invalid licence
 * returns. The others skip the licence check, start a front camera on the preview surface and hand
 * FaceStabilityDetector frames whose detected face the test picks through
 * CameraStandIns.Faces.next. After each frame the text of face_message is read back, so the tests
 * can follow the framing prompts, the capture and the blink and smile steps through to the result
 * Intent, or check the camera's exposure setting.
 */
package com.zennetia.android.sdk.facesdk.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.graphics.PointF;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Contour;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.Landmark;
import com.zennetia.android.sdk.facesdk.licence.AllocationMemory;
import com.zennetia.android.sdk.facesdk.licence.CameraStandIns;
import com.zennetia.android.sdk.facesdk.licence.FaceStabilityDetector;
import com.zennetia.android.sdk.scanid.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * NATIVE graphics gives working bitmaps for the capture. The Config adds the three shadow classes
 * and has Robolectric instrument Play services' face package as it does Android classes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = "com.google.android.gms.vision.face",
        shadows = {CameraStandIns.Faces.class, CameraStandIns.Jpeg.class, AllocationMemory.class})
public class FaceCaptureActivityTest {
    private static final int WIDTH = 640;
    // Preview size of every frame built by frame(); face() keeps its faces inside it.
    private static final int HEIGHT = 480;
    private int frameId;

    @After
    public void tearDown() {
        // ShadowCamera keeps camera infos statically, so the ones startCamera adds are cleared
        // after each test.
        ShadowCamera.clearCameraInfo();
    }

    @Test
    public void invalidLicenceReturnsFailure806() {
        // Result code 0 is RESULT_CANCELED; the text is built by StartFaceCapture.start.
        assertEquals("resultCode=0 extras=Bundle[{ERROR_CODE=806}]", StartFaceCapture.start("not-a-licence"));
    }

    @Test
    public void cameraFramesWalkFramingThenCaptureBlinkAndSmileIntoTheResult() throws Exception {
        FaceCaptureActivity activity = behindLicence(new Intent()
                .putExtra(FaceCaptureActivity.REQUIRE_BLINK, true)
                .putExtra(FaceCaptureActivity.REQUIRE_SMILE, true)
                .putExtra(FaceCaptureActivity.MESSAGE_INDEX, 2));
        Camera camera = startCamera(activity);

        // A frame from the camera reaches FaceStabilityDetector through Play services' CameraSource
        byte[] buffer = shadowOf(camera).getAddedCallbackBuffers().get(0);
        Arrays.fill(buffer, (byte) 128);
        CameraStandIns.Faces.next = face(200, 100, 100, 0.9F, 0.9F, 0);
        shadowOf(camera).invokePreviewCallback(buffer);
        // The first frame travels through the camera pipeline rather than straight to
        // receiveFrame. The test therefore polls up to 500 times at 10 ms, idling the main looper
        // each time so that any update posted to it runs.
        for (int wait = 0; wait < 500 && !"Face too far".contentEquals(message(activity)); wait++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("Face too far", message(activity));

        // From here frames go straight to receiveFrame and the message is read right after. Width
        // 400 is too close, 100 was too far and 250 fits.
        assertEquals("Face too close", feed(activity, face(200, 100, 400, 0.9F, 0.9F, 0)));
        // A top of 20 puts the face too near the frame's top edge.
        assertEquals("Face close to top", feed(activity, face(200, 20, 250, 0.9F, 0.9F, 0)));
        // One eye at 0.3 open is enough to be refused.
        assertEquals("Keep eyes open", feed(activity, face(200, 100, 250, 0.9F, 0.3F, 0)));
        assertEquals("Hold still", feed(activity, face(200, 100, 250, 0.9F, 0.9F, 0)));
        assertEquals("Hold still", feed(activity, face(200, 100, 250, 0.9F, 0.9F, 0)));
        // The third steady frame captures; blink and smile come next, in an order drawn at random
        String prompt = feed(activity, face(200, 100, 250, 0.9F, 0.9F, 0));
        // The capture writes the full image and the face image to files that are not empty, and it
        // starts the vibrator.
        assertTrue(new File(activity.faceResult.getFullImagePath()).length() > 0);
        assertTrue(new File(activity.faceResult.getFaceImagePath()).length() > 0);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.os.Vibrator.class)).isVibrating());
        assertTrue(activity.detectionPaused);
        // Detection stays paused after the capture until the main looper has run CAPTURE_PAUSE_MS
        // of delayed work.
        ShadowLooper.idleMainLooper(FaceCaptureActivity.CAPTURE_PAUSE_MS, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertFalse(activity.detectionPaused);

        // The test follows whichever prompt came up first.
        if (prompt.equals("Smile please")) {
            smile(activity);
            blink(activity);
        } else {
            assertEquals("Please blink", prompt);
            blink(activity);
            smile(activity);
        }

        // Once both gestures pass, the Activity returns RESULT_OK with the same image paths as
        // faceResult and finishes.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertTrue(result.getBooleanExtra(FaceCaptureActivity.FACE_DETECTED, false));
        assertEquals(activity.faceResult.getFaceImagePath(), result.getStringExtra(FaceCaptureActivity.FACE_IMAGE_PATH));
        assertEquals(activity.faceResult.getFullImagePath(), result.getStringExtra(FaceCaptureActivity.FULL_IMAGE_PATH));
        assertTrue(result.getBooleanExtra(FaceCaptureActivity.EYE_BLINK_DETECTED, false));
        assertTrue(result.getBooleanExtra(FaceCaptureActivity.SMILE_DETECTED, false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void overexposedFaceTurnsTheCameraExposureDown() {
        FaceCaptureActivity activity = behindLicence(new Intent().putExtra(FaceCaptureActivity.CHECK_EXPOSURE, true));
        Camera camera = startCamera(activity);
        for (int i = 0; i < 3; i++) {
            CameraStandIns.Faces.next = face(200, 100, 250, 0.9F, 0.9F, 0);
            // These are all-255 frames with a well framed face; three of them leave the exposure
            // compensation at -2.
            detector(activity).receiveFrame(frame((byte) 255));
        }
        assertEquals(-2, camera.getParameters().getExposureCompensation());
    }

    /** The state a valid licence leaves the Activity in: the step after the check has run. */
    private static FaceCaptureActivity behindLicence(Intent intent) {
        FaceCaptureActivity activity = Robolectric.buildActivity(FaceCaptureActivity.class, intent).get();
        // get() drives no lifecycle callback; calling the private startCapture by reflection sets
        // up what a passed licence would.
        ReflectionHelpers.callInstanceMethod(activity, "startCapture");
        return activity;
    }

    /** A front camera, the camera permission and the preview surface: the camera starts on it. */
    private static Camera startCamera(FaceCaptureActivity activity) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Camera id 0, facing front, is the camera the Activity can find.
        ShadowCamera.addCameraInfo(0, info);
        // The permission is granted before the surface appears, which is when the camera is
        // opened.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) activity.findViewById(R.id.face_preview)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            // Calling surfaceCreated on every registered callback acts as the preview surface
            // appearing.
            callback.surfaceCreated(holder);
        }
        Camera camera = ReflectionHelpers.callInstanceMethod(activity, "getCamera");
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(holder, shadowOf(camera).getPreviewDisplay());
        return camera;
    }

    private void blink(FaceCaptureActivity activity) {
        assertEquals("Please blink", feed(activity, face(200, 100, 250, 0.9F, 0.9F, 0)));
        // Both eyes at 0.1 make the closed half of the blink.
        feed(activity, face(200, 100, 250, 0.1F, 0.1F, 0));
        // Reopening the eyes completes the blink; in either order the message then reads
        // Processing face.
        assertEquals("Processing face", feed(activity, face(200, 100, 250, 0.9F, 0.9F, 0)));
    }

    private void smile(FaceCaptureActivity activity) {
        // A single frame at 0.8 smiling completes the smile; its message is not checked.
        feed(activity, face(200, 100, 250, 0.9F, 0.9F, 0.8F));
    }

    /** Hands FaceStabilityDetector a frame in which the stand-in detector finds the face given. */
    private String feed(FaceCaptureActivity activity, Face face) {
        CameraStandIns.Faces.next = face;
        detector(activity).receiveFrame(frame((byte) 128));
        return message(activity);
    }

    private static FaceStabilityDetector detector(FaceCaptureActivity activity) {
        return ReflectionHelpers.getField(activity, "faceStabilityDetector");
    }

    private static String message(FaceCaptureActivity activity) {
        return ((TextView) activity.findViewById(R.id.face_message)).getText().toString();
    }

    /** A grey NV21 frame of the preview size. */
    private Frame frame(byte luminance) {
        // NV21 takes 12 bits per pixel, a full Y plane plus a quarter-size interleaved VU plane,
        // so 640*480*3/2 = 460800 bytes.
        byte[] nv21 = new byte[WIDTH * HEIGHT * 3 / 2];
        Arrays.fill(nv21, luminance);
        return new Frame.Builder().setImageData(ByteBuffer.wrap(nv21), WIDTH, HEIGHT, ImageFormat.NV21).setId(frameId++).build();
    }

    /** A face 300 high with its top-left at x, y and its eyes 150 below its top; 250 wide fits the frame. */
    private static Face face(float x, float y, float width, float leftEyeOpen, float rightEyeOpen, float smiling) {
        Landmark[] eyes = {
                new Landmark(new PointF(x + 150, y + 150), Landmark.LEFT_EYE),
                new Landmark(new PointF(x + 70, y + 150), Landmark.RIGHT_EYE)
        };
        // The centre sits at x + width / 2, y + 150, level with the eye landmarks built above.
        return new Face(1, new PointF(x + width / 2, y + 150), width, 300, 0, 0, 0, eyes, new Contour[0], leftEyeOpen, rightEyeOpen, smiling, 1);
    }
}
