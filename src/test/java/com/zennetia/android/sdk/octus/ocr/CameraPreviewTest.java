/*
 * Drives the camera preview of IDScannerActivity under Robolectric on both camera paths: Camera1
 * through a TextureView and CameraSource, and Camera2 through a SurfaceView and CameraController.
 * Each test first registers cameras with ShadowCamera or the shadow CameraManager, then opens the
 * scan screen through scanScreen, which sets the licence and camera choice by reflection and calls
 * initScanScreen. A RecordingDetector is installed as the frame processor's detector, so the
 * frames the preview produces can be polled and checked. Surface callbacks are invoked by hand
 * because Robolectric draws nothing. Camera info is static in ShadowCamera and is cleared after
 * each test.
 */
package com.zennetia.android.sdk.octus.ocr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.os.Bundle;
import android.os.Looper;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.zennetia.android.sdk.scanid.Licence.SDKLicence;
import com.zennetia.android.sdk.scanid.R;
import com.zennetia.android.sdk.scanid.activities.IDScannerActivity;
import com.zennetia.android.sdk.scanid.callback.OctusResultCallback;
import com.zennetia.android.sdk.scanid.camera.CameraSourcePreview;
import com.zennetia.android.sdk.scanid.response.OctusResult;
import com.zennetia.android.sdk.scanid.settings.OctusConfig;
import com.zennetia.android.sdk.scanid.util.Country;
import com.zennetia.android.sdk.scanid.util.Document;
import com.zennetia.android.sdk.scanid.util.Utility;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CameraPreviewTest {

    /** Stands in for the scan engine: records the frames handed to it. */
    static class RecordingDetector extends Detector<Object> {
        /**
         * A blocking queue because frames arrive from the processing side while the test waits on
         * poll with a timeout.
         */
        final BlockingQueue<Frame> frames = new LinkedBlockingQueue<>();

        @Override
        public SparseArray<Object> detect(Frame frame) {
            // Only receiveFrame matters to these tests; an empty result keeps detect harmless.
            return new SparseArray<>();
        }

        @Override
        public void receiveFrame(Frame frame) {
            frames.add(frame);
        }
    }

    /** A 4x2 YUV_420_888 image: a Y plane and two chroma planes of pixel stride 2. */
    static class YuvImage extends Image {
        private final Plane[] planes;

        YuvImage(byte[] y, int yRowStride, byte[] u, byte[] v) {
            // U and V use a row stride of 4 and a pixel stride of 2: in a 4x2 image one chroma row
            // holds two samples, at offsets 0 and 2, so each chroma array needs 3 bytes.
            planes = new Plane[]{plane(y, yRowStride, 1), plane(u, 4, 2), plane(v, 4, 2)};
        }

        private static Plane plane(byte[] data, int rowStride, int pixelStride) {
            return new Plane() {
                @Override
                public int getRowStride() {
                    return rowStride;
                }

                @Override
                public int getPixelStride() {
                    return pixelStride;
                }

                @Override
                public ByteBuffer getBuffer() {
                    // A fresh wrap on each call means every reader starts at position 0, however
                    // many times the planes are read.
                    return ByteBuffer.wrap(data);
                }
            };
        }

        @Override
        public int getFormat() {
            return ImageFormat.YUV_420_888;
        }

        @Override
        public int getWidth() {
            // The fixed 4x2 size must match the byte arrays the test passes: two Y rows of 4 bytes
            // at a stride of 6 take 10 bytes.
            return 4;
        }

        @Override
        public int getHeight() {
            return 2;
        }

        @Override
        public long getTimestamp() {
            return 0;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            return planes;
        }

        @Override
        public void close() {
        }
    }

    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * Error codes passed to onScanFailure, in arrival order; one test expects exactly one entry.
     */
    private final List<String> failures = new ArrayList<>();
    /**
     * Kept so a test can make the Activity visible after scanScreen has created it.
     */
    private ActivityController<IDScannerActivity> controller;

    @After
    public void clearCameras() {
        // ShadowCamera keeps its camera list in static state, so without this, cameras added in
        // one test would still be there in the next.
        ShadowCamera.clearCameraInfo();
    }

    @Test
    public void camera1PreviewHandsFramesToTheDetectorAndSwitchesTheTorch() throws Exception {
        // A back camera has to exist before the screen opens, because the preview looks for it
        // when it starts.
        addCamera1();
        IDScannerActivity activity = scanScreen(false);
        CameraSourcePreview preview = activity.findViewById(R.id.preview);
        CameraSource source = preview.textureSource;
        assertFalse(preview.cameraMode);
        assertTrue(preview.indexOfChild(preview.textureView) >= 0);
        RecordingDetector detector = new RecordingDetector();
        // Set before the surface is handed over, so the preview frames that follow are recorded.
        source.frameProcessor = source.new FrameProcessingRunnable(detector);

        // As on a device, the screen is laid out before the TextureView gets its surface, which
        // Robolectric does not draw: the test hands it the surface a device would.
        controller.visible();
        shadowOf(Looper.getMainLooper()).idle();
        // Texture name 0 is enough here; nothing is drawn into it.
        SurfaceTexture texture = new SurfaceTexture(0);
        preview.textureView.setSurfaceTexture(texture);
        preview.textureListener.onSurfaceTextureAvailable(texture, 1080, 1920);
        // Lets the work posted while the camera opens and the preview starts run on the main
        // looper.
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);

        Camera camera = source.camera;
        ShadowCamera shadowCamera = shadowOf(camera);
        assertTrue(shadowCamera.isPreviewing());
        // Of the shadow camera's 320x240 and 640x480, the nearer to the requested 1920x1080.
        assertEquals(640, source.previewSize.getWidth());
        assertEquals(480, source.previewSize.getHeight());
        // The frame turned upright keeps its shape, scaled to the view's width.
        assertEquals(preview.getWidth(), preview.textureView.getWidth());
        // 640x480 turned upright is 480x640, so the height is four thirds of the width: a
        // 1080-wide view gets 1440.
        assertEquals(preview.getWidth() * 4 / 3, preview.textureView.getHeight());

        // The first callback buffer the source gave the camera; setting byte 0 to 42 marks it so
        // the frame that reaches the detector can be recognised.
        byte[] buffer = shadowCamera.getAddedCallbackBuffers().get(0);
        buffer[0] = 42;
        shadowCamera.invokePreviewCallback(buffer);
        // Waits up to five seconds because the frame is handled away from the test thread.
        Frame frame = detector.frames.poll(5, TimeUnit.SECONDS);
        assertNotNull(frame);
        assertEquals(640, frame.getMetadata().getWidth());
        // Byte 0 of the greyscale data is the first luminance byte of the buffer, so 42 shows the
        // same buffer came through.
        assertEquals(42, frame.getGrayscaleImageData().get(0));
        // A back camera mounted at 90 degrees on a display at rotation 0.
        assertEquals(Frame.ROTATION_90, frame.getMetadata().getRotation());

        // The flash view toggles the torch: the first click turns it on, the second turns it off.
        activity.findViewById(R.id.id_flash_on_off_view).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        activity.findViewById(R.id.id_flash_on_off_view).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());

        // Stopping releases the camera and clears the source's reference to it.
        preview.stopCamera();
        assertTrue(shadowCamera.isReleased());
        assertNull(source.camera);

        // Restarting on the same TextureView opens a new camera; release must free that one too.
        source.start(preview.textureView, 0);
        Camera restarted = source.camera;
        source.release();
        assertTrue(shadowOf(restarted).isReleased());
    }

    @Test
    public void camera2PreviewHandsFramesToTheDetectorAndSwitchesTheTorch() throws Exception {
        // A Camera1 camera is registered as well, even though this test runs on Camera2.
        addCamera1();
        // FULL hardware level, so the Camera2 path is kept; the LEGACY test below shows the other
        // outcome.
        addCamera2(CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        IDScannerActivity activity = scanScreen(true);
        CameraSourcePreview preview = activity.findViewById(R.id.preview);
        // This local hides the ActivityController field of the same name; scanScreen has already
        // used the field.
        CameraController controller = preview.cameraSource;
        assertTrue(preview.cameraMode);
        assertTrue(preview.indexOfChild(preview.surfaceView) >= 0);
        RecordingDetector detector = new RecordingDetector();
        controller.frameProcessor = controller.new FrameProcessingRunnable(detector);

        // Robolectric creates no surface for the SurfaceView, so the callback is invoked directly
        // to start the camera.
        preview.surfaceCallback.surfaceCreated(preview.surfaceView.getHolder());
        // Of the sizes configured in addCamera2 (640x480, 1920x1080 and 4000x3000), 1920x1080 is
        // the one expected.
        assertEquals(1920, controller.previewSize.getWidth());
        // Camera2 fills the view, cropping the sides.
        preview.layout(0, 0, 1080, 2280);
        // The 1920x1080 preview turned upright is 1080x1920; filling the height of 2280 needs a
        // width of 2280 * 1080 / 1920 = 1282, centred at (1080 - 1282) / 2 = -101.
        assertEquals(-101, preview.surfaceView.getLeft());
        assertEquals(1282, preview.surfaceView.getWidth());
        // Session setup runs on the controller's background thread, whose looper has to be idled
        // before the session exists.
        shadowOf(controller.backgroundHandler.getLooper()).idle();
        assertNotNull(controller.captureSession);
        assertEquals(CameraMetadata.CONTROL_AF_TRIGGER_START,
                (int) controller.captureRequestBuilder.get(CaptureRequest.CONTROL_AF_TRIGGER));

        // Robolectric's ImageReader gives images without planes, so the test hands the frame
        // processor a 4x2 YUV_420_888 image as a device lays it out: Y rows padded to 6 bytes,
        // U and V read with a pixel stride of 2.
        controller.frameProcessor.setNextFrame(new YuvImage(
                new byte[]{0, 1, 2, 3, -1, -1, 4, 5, 6, 7}, 6,
                new byte[]{100, -1, 101}, new byte[]{(byte) 200, -1, (byte) 201}));
        Frame frame = detector.frames.poll(5, TimeUnit.SECONDS);
        assertNotNull(frame);
        assertEquals(Frame.ROTATION_90, frame.getMetadata().getRotation());
        byte[] nv21 = new byte[12];
        frame.getGrayscaleImageData().get(nv21);
        // NV21 keeps the Y rows without their padding and then interleaves the chroma as V, U:
        // 200, 100, 201, 101.
        assertArrayEquals(new byte[]{0, 1, 2, 3, 4, 5, 6, 7, (byte) 200, 100, (byte) 201, 101}, nv21);

        activity.findViewById(R.id.id_flash_on_off_view).performClick();
        // On Camera2 the torch setting goes into the preview request builder rather than into
        // camera parameters.
        assertEquals(CaptureRequest.FLASH_MODE_TORCH,
                (int) controller.previewRequestBuilder.get(CaptureRequest.FLASH_MODE));

        // Kept so the test can confirm, after stopping, that the device it had was closed and now
        // rejects new requests.
        CameraDevice device = controller.cameraDevice;
        preview.stopCamera();
        assertNull(controller.cameraDevice);
        assertThrows(IllegalStateException.class, () -> device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW));
    }

    @Test
    public void legacyCamera2FallsBackToCamera1() throws Exception {
        addCamera1();
        // A LEGACY Camera2 device is expected to make the preview choose Camera1 even though
        // Camera2 was requested.
        addCamera2(CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
        IDScannerActivity activity = scanScreen(true);
        CameraSourcePreview preview = activity.findViewById(R.id.preview);
        assertFalse(preview.cameraMode);
        assertNull(preview.cameraSource);
        assertNotNull(preview.textureSource);
        assertTrue(preview.indexOfChild(preview.textureView) >= 0);
        assertFalse(preview.indexOfChild(preview.surfaceView) >= 0);
    }

    @Test
    public void camera1WithoutABackCameraEndsTheScanWith807() throws Exception {
        // Only a front camera exists, so the preview finds no back camera when its surface
        // arrives.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, info);
        IDScannerActivity activity = scanScreen(false);
        CameraSourcePreview preview = activity.findViewById(R.id.preview);
        CameraSource source = preview.textureSource;

        // The surface arriving is what makes the preview try to open the camera, which is where
        // the failure comes from.
        preview.textureListener.onSurfaceTextureAvailable(new SurfaceTexture(0), 1080, 1920);

        assertNull(source.camera);
        assertNull(preview.textureSource);
        // The failure code reaches the host callback exactly once, and the Camera1 source is
        // dropped.
        assertEquals(Collections.singletonList("807"), failures);
    }

    private void addCamera1() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // A back camera mounted at 90 degrees; the Camera1 test expects frames with a rotation of
        // 90 from this.
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
    }

    private void addCamera2(int hardwareLevel) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        // The hardware level decides between Camera2 and the Camera1 fallback.
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, hardwareLevel);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        // A 4000x3000 active array, matching the largest stream size below.
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        int[][] sizes = {{640, 480}, {1920, 1080}, {4000, 3000}};
        // Two entries per size: one in YUV_420_888 for frame reading and one in the preview
        // surface format.
        StreamConfiguration[] configurations = new StreamConfiguration[sizes.length * 2];
        for (int i = 0; i < sizes.length; i++) {
            configurations[2 * i] = new StreamConfiguration(ImageFormat.YUV_420_888, sizes[i][0], sizes[i][1], false);
            // 0x22, HAL_PIXEL_FORMAT_IMPLEMENTATION_DEFINED: the format of preview surfaces.
            configurations[2 * i + 1] = new StreamConfiguration(0x22, sizes[i][0], sizes[i][1], false);
        }
        // No minimum frame or stall durations are given; the map only needs the arrays to exist.
        StreamConfigurationDuration[] none = new StreamConfigurationDuration[0];
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, new StreamConfigurationMap(
                configurations, none, none, null, null, null, null, null, null, null, null, null,
                null, null, null, null, null, false));
        CameraManager manager = (CameraManager) application.getSystemService(Context.CAMERA_SERVICE);
        // Registered under id "0", the same index as the Camera1 camera.
        shadowOf(manager).addCamera("0", characteristics);
    }

    /**
     * Opens the Activity for a PAN card scan. The config carries no licence key, so onCreate stops
     * at the licence check; the test then sets what a valid licence leaves and goes on from there.
     */
    private IDScannerActivity scanScreen(boolean useCamera2) throws Exception {
        // Camera permission is granted first so the Activity does not stop to ask for it.
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA);
        OctusConfig config = new OctusConfig.Builder()
                .setDocumentCountry(Country.IN)
                .setDocumentType(Document.PAN)
                .setDocumentSubType(Utility.SubType.OCR)
                .setDocumentSide(Utility.Side.FRONT)
                .setScanMode(Utility.ScanMode.MANUAL)
                .setLanguage(Utility.Language.EN)
                .build();
        // The Activity reads the callback, settings and host class from these three extras.
        Intent intent = new Intent(application, IDScannerActivity.class)
                .putExtra("OCTUS_CALLBACK", new ScanResultReceiver(null, new OctusResultCallback() {
                    @Override
                    public void onScanSuccess(OctusResult result) {
                    }

                    @Override
                    public void onScanFailure(String errorCode) {
                        failures.add(errorCode);
                    }
                }))
                .putExtra("OCTUS_SETTINGS", config)
                .putExtra("OCTUS_CLASS_REFERENCE", "com.example.host.MainActivity");
        // Only create is run; the Camera1 test later makes the Activity visible through the
        // controller field.
        controller = Robolectric.buildActivity(IDScannerActivity.class, intent).create();
        IDScannerActivity activity = controller.get();
        // A licence naming this application's package, in place of the one the check would have
        // left.
        setField(activity, "sdkLicence", new SDKLicence("OCTUS", "APP", application.getPackageName(),
                "2999-12-31", 0, "", "", ""));
        setField(activity, "useCamera2", useCamera2);
        // initScanScreen is private, so it is reached through reflection, with no saved state.
        Method initScanScreen = IDScannerActivity.class.getDeclaredMethod("initScanScreen", Bundle.class);
        initScanScreen.setAccessible(true);
        initScanScreen.invoke(activity, (Bundle) null);
        return activity;
    }

    /**
     * getDeclaredField looks only at the runtime class itself, so the field has to be declared
     * directly on IDScannerActivity, not inherited.
     */
    private static void setField(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
