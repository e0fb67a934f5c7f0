package com.zennetia.android.sdk.octus.ocr;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.google.android.gms.common.images.Size;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.zennetia.android.sdk.scanid.activities.IDScannerActivity;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Camera2 source: shows the preview of camera `cameraId` on a SurfaceView and hands the latest
 * frame of an ImageReader (converted to NV21) to the detector of its frameProcessor, on a thread
 * of its own. The camera callbacks run on backgroundHandler.
 *
 * Two request builders share the preview targets. captureRequestBuilder makes the session's first
 * repeating request and the autofocus trigger captures; the trigger (START, then CANCEL) stays set
 * in it. previewRequestBuilder makes the repeating request the torch switch sets, which must not
 * repeat an autofocus trigger on every frame.
 */
public class CameraController {
    private static final String TAG = "CameraController";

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

    /**
     * Guards the camera, session and reader fields shared by the calling thread, the camera
     * callbacks and stop().
     */
    private final Object cameraLock = new Object();
    private HandlerThread backgroundThread;
    private Thread processingThread;
    private ImageReader imageReader;
    private Surface previewSurface;
    // Frame rotation (Frame.ROTATION_*), from the sensor's mounting and the display rotation.
    private int rotation;

    public static void setContext(CameraController controller, Context context) {
        controller.context = context;
    }

    /**
     * Chooses the preview size (the supported YUV size nearest the Activity's preview size) and
     * opens the camera; once it is open the capture session starts on the holder's surface and on
     * an ImageReader that feeds the frame processor.
     */
    public void setPreviewDisplay(SurfaceHolder holder) {
        synchronized (cameraLock) {
            try {
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
                activeArraySize = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
                StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                // Nearest by the sum of the width and height differences from the scanner
                // activity's preview size.
                android.util.Size size = nearestSize(map.getOutputSizes(ImageFormat.YUV_420_888));
                previewSize = new Size(size.getWidth(), size.getHeight());

                int degrees = StringSimilarity.getDisplayRotation(context) * 90;
                int sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
                if (facing == com.google.android.gms.vision.CameraSource.CAMERA_FACING_FRONT) {
                    // Front camera: the display's rotation adds to the sensor's; sensor 270 with
                    // the display at 90 gives 0, Frame.ROTATION_0.
                    rotation = ((sensorOrientation + degrees) % 360) / 90;
                } else {
                    // Back camera: the display's rotation is subtracted, and the +360 keeps the
                    // remainder non-negative since Java's % keeps the sign; sensor 90 with the
                    // display at 180 gives Frame.ROTATION_270.
                    rotation = ((sensorOrientation - degrees + 360) % 360) / 90;
                }

                // The preview surface is sized to the chosen stream size, since a camera output
                // surface must have a supported size.
                holder.setFixedSize(size.getWidth(), size.getHeight());
                previewSurface = holder.getSurface();

                // A new background thread on every call; stop() quits and joins it.
                backgroundThread = new HandlerThread("CameraBackground");
                backgroundThread.start();
                backgroundHandler = new Handler(backgroundThread.getLooper());

                // Room for two images: acquireLatestImage drops older ones, which needs a
                // maxImages of at least 2.
                imageReader = ImageReader.newInstance(size.getWidth(), size.getHeight(), ImageFormat.YUV_420_888, 2);
                imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                    @Override
                    public void onImageAvailable(ImageReader reader) {
                        Image image = reader.acquireLatestImage();
                        if (image != null) {
                            // setNextFrame copies the pixels, so the image can be closed at once;
                            // an unclosed image keeps one of the reader's two slots.
                            frameProcessor.setNextFrame(image);
                            image.close();
                        }
                    }
                }, backgroundHandler);

                processingThread = new Thread(frameProcessor);
                // Set active before the thread starts: a previous stop() left it inactive, and
                // run() would return at once.
                frameProcessor.setActive(true);
                processingThread.start();

                // Opening is asynchronous: onOpened, onDisconnected or onError follows on
                // backgroundHandler.
                cameraManager.openCamera(cameraId, stateCallback, backgroundHandler);
            } catch (CameraAccessException e) {
                Log.e(TAG, "Could not open camera " + cameraId, e);
            }
        }
    }

    private final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            synchronized (cameraLock) {
                // stop() ran while the camera was opening.
                if (imageReader == null) {
                    camera.close();
                    return;
                }
                // From here on stop() closes this device.
                cameraDevice = camera;
                try {
                    previewRequestBuilder = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                    previewRequestBuilder.addTarget(previewSurface);
                    previewRequestBuilder.addTarget(imageReader.getSurface());
                    // The settings SessionStateCallback gives the first repeating request.
                    previewRequestBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
                    previewRequestBuilder.set(CaptureRequest.EDGE_MODE, CameraMetadata.EDGE_MODE_HIGH_QUALITY);
                    // Same targets as previewRequestBuilder but left at the template's settings;
                    // only this builder carries the autofocus trigger.
                    captureRequestBuilder = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                    captureRequestBuilder.addTarget(previewSurface);
                    captureRequestBuilder.addTarget(imageReader.getSurface());
                    // The session's outputs must include every surface the requests target.
                    camera.createCaptureSession(Arrays.asList(previewSurface, imageReader.getSurface()),
                            new SessionStateCallback(CameraController.this) {
                                @Override
                                public void onConfigured(CameraCaptureSession session) {
                                    // Under the lock so that stop() does not close the session
                                    // between the two.
                                    synchronized (cameraLock) {
                                        super.onConfigured(session);
                                        // cameraDevice is null if the camera disconnected or
                                        // failed, or stop() ran, before the session was
                                        // configured.
                                        if (cameraDevice != null) {
                                            triggerAutoFocus();
                                        }
                                    }
                                }
                            }, backgroundHandler);
                } catch (CameraAccessException e) {
                    Log.e(TAG, "Could not start the capture session.", e);
                }
            }
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            synchronized (cameraLock) {
                camera.close();
                cameraDevice = null;
            }
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            Log.e(TAG, "Camera error " + error);
            synchronized (cameraLock) {
                camera.close();
                cameraDevice = null;
            }
        }
    };

    /**
     * Sends the one autofocus trigger; AutoFocusCaptureCallback cancels it once the capture
     * completes and restarts the repeating request.
     */
    private void triggerAutoFocus() {
        try {
            captureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
            captureSession.capture(captureRequestBuilder.build(), new AutoFocusCaptureCallback(this), backgroundHandler);
        } catch (CameraAccessException e) {
            Log.e(TAG, "Could not trigger autofocus.", e);
        }
    }

    /**
     * Stops the frame processing, closes the session, the camera and the image reader and ends
     * the background thread; setPreviewDisplay may be called again.
     */
    public void stop() {
        HandlerThread thread;
        synchronized (cameraLock) {
            // Wakes the processing thread and drops the waiting frame, so run() returns and the
            // join below ends.
            frameProcessor.setActive(false);
            if (processingThread != null) {
                try {
                    // Waits for any detector call in progress to return.
                    processingThread.join();
                } catch (InterruptedException e) {
                    Log.d(TAG, "Frame processing thread interrupted on stop.");
                }
                processingThread = null;
            }
            // The session goes first, then the camera, then the reader they write into.
            if (captureSession != null) {
                captureSession.close();
                captureSession = null;
            }
            if (cameraDevice != null) {
                cameraDevice.close();
                cameraDevice = null;
            }
            if (imageReader != null) {
                imageReader.close();
                imageReader = null;
            }
            // Cleared under the lock: an onOpened after this sees imageReader null and closes the
            // camera.
            thread = backgroundThread;
            backgroundThread = null;
            backgroundHandler = null;
        }
        // Joined outside the lock: a camera callback still queued there may be waiting for it.
        if (thread != null) {
            thread.quitSafely();
            try {
                thread.join();
            } catch (InterruptedException e) {
                Log.d(TAG, "Background thread interrupted on stop.");
            }
        }
    }

    /**
     * Stops the source for good and drops its reference to the detector, which its owner releases.
     */
    public void release() {
        stop();
        // After this the processing runnable has no detector; the detector itself is not released
        // here.
        frameProcessor.detector = null;
    }

    /**
     * Returns null for an empty array; on a tie the size listed first is kept.
     */
    private static android.util.Size nearestSize(android.util.Size[] sizes) {
        android.util.Size nearest = null;
        int minDiff = Integer.MAX_VALUE;
        for (android.util.Size size : sizes) {
            int diff = Math.abs(size.getWidth() - IDScannerActivity.PREVIEW_WIDTH)
                    + Math.abs(size.getHeight() - IDScannerActivity.PREVIEW_HEIGHT);
            if (diff < minDiff) {
                nearest = size;
                minDiff = diff;
            }
        }
        return nearest;
    }

    /**
     * Holds the latest image as NV21 and hands it to the detector on the processing thread; images
     * that arrive while the detector is busy replace the one waiting.
     */
    public class FrameProcessingRunnable implements Runnable {
        public Detector<?> detector;
        /**
         * Frame timestamps count from this runnable's creation, not from boot.
         */
        private final long startTimeMillis = SystemClock.elapsedRealtime();
        private final Object lock = new Object();
        private boolean active = true;
        private long pendingTimeMillis;
        /**
         * Counts every image received, so frames replaced before processing leave gaps in the ids
         * the detector sees.
         */
        private int pendingFrameId = 0;
        private byte[] pendingFrameData;
        private int pendingWidth;
        private int pendingHeight;

        public FrameProcessingRunnable(Detector<?> detector) {
            this.detector = detector;
        }

        void setActive(boolean active) {
            synchronized (lock) {
                this.active = active;
                // A waiting frame is dropped on both start and stop, so a frame from before stop()
                // is never processed after a restart.
                pendingFrameData = null;
                lock.notifyAll();
            }
        }

        /**
         * Copies the image (YUV_420_888) into an NV21 array: the Y plane, then V and U
         * interleaved, each read by its plane's row and pixel strides.
         */
        void setNextFrame(Image image) {
            int width = image.getWidth();
            int height = image.getHeight();
            // NV21 takes 1.5 bytes per pixel: 640x480 gives 307,200 Y bytes, then 153,600
            // interleaved V and U bytes, 460,800 in all.
            byte[] nv21 = new byte[width * height * 3 / 2];
            Image.Plane[] planes = image.getPlanes();
            copyPlane(planes[0], width, height, nv21, 0, 1);
            // In YUV_420_888 plane 1 is U and plane 2 is V; NV21 puts V at the even chroma offsets
            // and U at the odd ones.
            copyPlane(planes[2], width / 2, height / 2, nv21, width * height, 2);
            copyPlane(planes[1], width / 2, height / 2, nv21, width * height + 1, 2);
            // The conversion runs outside the lock, so the copy does not hold up the processing
            // thread.
            synchronized (lock) {
                pendingTimeMillis = SystemClock.elapsedRealtime() - startTimeMillis;
                pendingFrameId++;
                pendingFrameData = nv21;
                pendingWidth = width;
                pendingHeight = height;
                lock.notifyAll();
            }
        }

        private void copyPlane(Image.Plane plane, int width, int height, byte[] out, int offset, int outStep) {
            ByteBuffer buffer = plane.getBuffer();
            int rowStride = plane.getRowStride();
            int pixelStride = plane.getPixelStride();
            for (int row = 0; row < height; row++) {
                // A bulk copy only when the source pixels are adjacent and the destination is not
                // interleaved.
                if (pixelStride == 1 && outStep == 1) {
                    buffer.position(row * rowStride);
                    buffer.get(out, offset, width);
                    offset += width;
                } else {
                    for (int col = 0; col < width; col++) {
                        // Absolute reads leave the buffer's position alone; only the bulk path
                        // moves it.
                        out[offset] = buffer.get(row * rowStride + col * pixelStride);
                        offset += outStep;
                    }
                }
            }
        }

        @Override
        public void run() {
            Frame frame;
            while (true) {
                synchronized (lock) {
                    // A loop, not a single wait, so a spurious wakeup or a setActive(true) without
                    // a frame waits again.
                    while (active && pendingFrameData == null) {
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                            // An interrupt ends the thread.
                            return;
                        }
                    }
                    if (!active) {
                        return;
                    }
                    // setNextFrame allocates a new array each time, so the wrapped array is never
                    // refilled while the detector reads it.
                    frame = new Frame.Builder()
                            .setImageData(ByteBuffer.wrap(pendingFrameData), pendingWidth, pendingHeight, ImageFormat.NV21)
                            .setId(pendingFrameId)
                            .setTimestampMillis(pendingTimeMillis)
                            .setRotation(rotation)
                            .build();
                    // Cleared so the same frame is not processed twice.
                    pendingFrameData = null;
                }
                try {
                    // Outside the lock, so new images can replace the pending one while the
                    // detector runs; an exception is logged and the loop goes on.
                    detector.receiveFrame(frame);
                } catch (Exception e) {
                    Log.e(TAG, "Exception thrown from the detector.", e);
                }
            }
        }
    }
}
