/*
 * Opens the first camera facing `facing`, sets its preview size, frame rate, NV21 format,
 * rotation, focus and flash from the public request fields, and passes preview frames to a
 * detector through a small pool of reusable buffers. The camera's preview callback hands each
 * filled buffer to FrameProcessingRunnable.setNextFrame, which keeps only the newest one. The
 * processing thread waits for it, wraps it in a Frame with previewSize and rotation, calls the
 * detector, then gives the buffer back to the camera. frameProcessor must be set before start.
 * cameraLock serialises start, stop and release, and stop joins the thread before it releases the
 * camera.
 */
package com.zennetia.android.sdk.octus.ocr;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.common.images.Size;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Camera1 source: shows the preview of the camera facing `facing` on a CameraTextureView and hands
 * the latest preview frame (NV21) to the detector of its frameProcessor, on a thread of its own.
 */
public class CameraSource {
    private static final String TAG = "CameraSource";
    /**
     * With four buffers, one can wait in the runnable and one can sit with the detector while the
     * rest stay with the camera to be filled.
     */
    private static final int PREVIEW_BUFFER_COUNT = 4;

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

    private final Object cameraLock = new Object();
    private Thread processingThread;
    // Frame rotation (Frame.ROTATION_*), from the camera's mounting and the display rotation.
    private int rotation;
    // The preview buffers given to the camera, each with the ByteBuffer that wraps it.
    private final Map<byte[], ByteBuffer> bytesToByteBuffer = new IdentityHashMap<>();

    public static void setContext(CameraSource source, Context context) {
        source.context = context;
    }

    /**
     * Opens the camera and starts the preview on the texture view. When no camera faces `facing`
     * nothing is opened and previewSize stays null, which the preview reports as a failure.
     */
    public void start(CameraTextureView textureView, int displayRotation) throws IOException {
        synchronized (cameraLock) {
            // A second start while running leaves the open camera and thread as they are.
            if (camera != null) {
                return;
            }
            int cameraId = -1;
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            for (int i = 0; i < Camera.getNumberOfCameras(); ++i) {
                Camera.getCameraInfo(i, cameraInfo);
                if (cameraInfo.facing == facing) {
                    cameraId = i;
                    break;
                }
            }
            if (cameraId == -1) {
                return;
            }
            camera = Camera.open(cameraId);
            Camera.Parameters parameters = camera.getParameters();

            // Both choices are the nearest to the request, so a request the device lacks still
            // yields a working setting.
            Camera.Size size = nearestPreviewSize(parameters.getSupportedPreviewSizes());
            previewSize = new Size(size.width, size.height);
            parameters.setPreviewSize(size.width, size.height);
            int[] fpsRange = nearestFpsRange(parameters.getSupportedPreviewFpsRange());
            parameters.setPreviewFpsRange(fpsRange[Camera.Parameters.PREVIEW_FPS_MIN_INDEX],
                    fpsRange[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
            parameters.setPreviewFormat(ImageFormat.NV21);

            // displayRotation is a quarter-turn count (0 to 3). For a back camera mounted at 90 on
            // a display turned once: (90 - 90 + 360) % 360 = 0. For a front camera at 270 on an
            // unturned display: angle 270, displayAngle 90.
            int degrees = displayRotation * 90;
            int angle;
            int displayAngle;
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                angle = (cameraInfo.orientation + degrees) % 360;
                // The front preview is mirrored.
                displayAngle = (360 - angle) % 360;
            } else {
                angle = (cameraInfo.orientation - degrees + 360) % 360;
                displayAngle = angle;
            }
            // Turns the angle into the quarter-turn count the detector's Frame expects.
            rotation = angle / 90;
            camera.setDisplayOrientation(displayAngle);
            parameters.setRotation(angle);

            if (focusMode != null && parameters.getSupportedFocusModes().contains(focusMode)) {
                parameters.setFocusMode(focusMode);
            }
            // A camera without a flash lists no flash modes (null).
            if (flashMode != null && parameters.getSupportedFlashModes() != null
                    && parameters.getSupportedFlashModes().contains(flashMode)) {
                parameters.setFlashMode(flashMode);
            }
            // Applied in one call before the preview starts.
            camera.setParameters(parameters);

            camera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    frameProcessor.setNextFrame(data, camera);
                }
            });
            // NV21 holds 12 bits per pixel.
            int bufferSize = size.width * size.height * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8 + 1;
            for (int i = 0; i < PREVIEW_BUFFER_COUNT; ++i) {
                byte[] buffer = new byte[bufferSize];
                // Each buffer is wrapped once and looked up by array reference, so frames reuse
                // the same ByteBuffer and setNextFrame can tell its own buffers apart.
                bytesToByteBuffer.put(buffer, ByteBuffer.wrap(buffer));
                camera.addCallbackBuffer(buffer);
            }

            // Needs the texture view's SurfaceTexture to exist already.
            camera.setPreviewTexture(textureView.getSurfaceTexture());
            camera.startPreview();

            processingThread = new Thread(frameProcessor);
            // A previous stop left the runnable inactive, so this must come before the thread
            // starts, or run would return at once.
            frameProcessor.setActive(true);
            processingThread.start();
        }
    }

    /**
     * Stops the frame processing and the preview and frees the camera; start may be called again.
     */
    public void stop() {
        synchronized (cameraLock) {
            // Wakes the waiting thread and drops any waiting frame so run returns. join then waits
            // out a detector call in progress before the camera goes.
            frameProcessor.setActive(false);
            if (processingThread != null) {
                try {
                    processingThread.join();
                } catch (InterruptedException e) {
                    Log.d(TAG, "Frame processing thread interrupted on stop.");
                }
                processingThread = null;
            }
            if (camera != null) {
                camera.stopPreview();
                // No more frames reach setNextFrame once the camera is released.
                camera.setPreviewCallbackWithBuffer(null);
                try {
                    camera.setPreviewTexture(null);
                } catch (IOException e) {
                    Log.e(TAG, "Failed to clear the camera preview texture.", e);
                }
                camera.release();
                camera = null;
            }
            // The next start allocates fresh buffers.
            bytesToByteBuffer.clear();
        }
    }

    /**
     * Stops the source for good and drops its reference to the detector, which its owner releases.
     */
    public void release() {
        synchronized (cameraLock) {
            stop();
            frameProcessor.detector = null;
        }
    }

    private Camera.Size nearestPreviewSize(List<Camera.Size> sizes) {
        Camera.Size nearest = null;
        int minDiff = Integer.MAX_VALUE;
        for (Camera.Size size : sizes) {
            // Sum of width and height distances. For 1280x720 requested: 1280x960 scores 240 and
            // 1920x1080 scores 1000, so 1280x960 wins. On ties the first listed is kept.
            int diff = Math.abs(size.width - requestedPreviewWidth) + Math.abs(size.height - requestedPreviewHeight);
            if (diff < minDiff) {
                nearest = size;
                minDiff = diff;
            }
        }
        return nearest;
    }

    private int[] nearestFpsRange(List<int[]> ranges) {
        // Ranges are in frames per second times 1000.
        int fps = (int) (requestedFps * 1000.0f);
        int[] nearest = null;
        int minDiff = Integer.MAX_VALUE;
        for (int[] range : ranges) {
            int diff = Math.abs(fps - range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX])
                    + Math.abs(fps - range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
            if (diff < minDiff) {
                nearest = range;
                minDiff = diff;
            }
        }
        return nearest;
    }

    /**
     * Holds the latest preview frame and hands it to the detector on the processing thread; frames
     * that arrive while the detector is busy replace the one waiting, so the detector always gets
     * the newest.
     */
    public class FrameProcessingRunnable implements Runnable {
        public Detector<?> detector;
        /**
         * Frame timestamps count from the runnable's creation, not from boot.
         */
        private final long startTimeMillis = SystemClock.elapsedRealtime();
        private final Object lock = new Object();
        private boolean active = true;
        private long pendingTimeMillis;
        /**
         * Raised for every accepted frame, including ones replaced before the detector sees them,
         * so ids reaching the detector can skip numbers.
         */
        private int pendingFrameId = 0;
        private ByteBuffer pendingFrameData;

        public FrameProcessingRunnable(Detector<?> detector) {
            this.detector = detector;
        }

        void setActive(boolean active) {
            synchronized (lock) {
                this.active = active;
                pendingFrameData = null;
                lock.notifyAll();
            }
        }

        void setNextFrame(byte[] data, Camera camera) {
            synchronized (lock) {
                // The older, unread frame's buffer goes straight back to the camera so it can be
                // refilled; the new frame takes its place.
                if (pendingFrameData != null) {
                    camera.addCallbackBuffer(pendingFrameData.array());
                    pendingFrameData = null;
                }
                // Buffers not in the map, such as those from before a stop, are dropped and not
                // handed back.
                if (!bytesToByteBuffer.containsKey(data)) {
                    Log.d(TAG, "Skipping a frame that is not in one of the preview buffers.");
                    return;
                }
                pendingTimeMillis = SystemClock.elapsedRealtime() - startTimeMillis;
                pendingFrameId++;
                pendingFrameData = bytesToByteBuffer.get(data);
                lock.notifyAll();
            }
        }

        @Override
        public void run() {
            Frame frame;
            ByteBuffer data;
            while (true) {
                synchronized (lock) {
                    // Looping rechecks the condition after every wake-up.
                    while (active && pendingFrameData == null) {
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                    if (!active) {
                        return;
                    }
                    // The Frame is built under the lock so its data, id and timestamp all belong
                    // to the same pending frame.
                    frame = new Frame.Builder()
                            .setImageData(pendingFrameData, previewSize.getWidth(), previewSize.getHeight(), ImageFormat.NV21)
                            .setId(pendingFrameId)
                            .setTimestampMillis(pendingTimeMillis)
                            .setRotation(rotation)
                            .build();
                    // Kept so this buffer, and not a newer pending one, is returned after
                    // detection.
                    data = pendingFrameData;
                    pendingFrameData = null;
                }
                // The detector runs outside the lock, so newer frames can queue while it works.
                try {
                    detector.receiveFrame(frame);
                } catch (Exception e) {
                    Log.e(TAG, "Exception thrown from the detector.", e);
                } finally {
                    // Returned even when the detector throws; otherwise the buffer pool would
                    // shrink with each failure.
                    camera.addCallbackBuffer(data.array());
                }
            }
        }
    }
}
