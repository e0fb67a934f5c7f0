/*
 * Runs a face capture flow one camera frame at a time. Each frame reaching receiveFrame goes to a
 * wrapped face detector, and the first face found is checked for size and position, for exposure
 * and sharpness through RenderScript when those checks are enabled, and for open eyes. After three
 * passing frames, the full frame and a mirrored face crop are saved as JPEG files and their paths
 * are written to the activity's result. The flow then finishes or moves into a blink or smile
 * phase. All work runs under one lock, and counters, blink state and phase flags carry over
 * between frames, while the activity receives status codes, messages and exposure compensation
 * changes.
 */
package com.zennetia.android.sdk.facesdk.licence;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicConvolve3x3;
import android.util.SparseArray;

import com.zennetia.android.sdk.facesdk.activities.FaceCaptureActivity;
import com.zennetia.android.sdk.facesdk.support.Utility;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.google.android.gms.vision.face.Landmark;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Extends the vision library's Detector so that frames are pushed into receiveFrame, which does
 * all the work by calling the wrapped FaceDetector itself.
 */
public class FaceStabilityDetector
        extends Detector {
    private static final String TAG = "FaceStabilityDetector";
    private FaceCaptureActivity activity;
    /**
     * Maps each landmark type to its position as a fraction of the face box, taken from the latest
     * frame that had it; getLandmarkPosition uses these to place a landmark the detector missed.
     */
    private Map<Integer, PointF> landmarkOffsets = new HashMap();
    private FaceDetector detector;
    private boolean backCamera;
    /**
     * Blink phase state, starting at 0: -1 means waiting for both eyes open, 0 waiting for both
     * eyes closed, 1 waiting for them to reopen, and 2 means the blink is done. Frames with no
     * face or no eye probability reset it to -1.
     */
    private int eyeBlinkState;
    /**
     * Counts finished blink and smile challenges in combined mode; capture ends once this reaches
     * blinkLimit, so with 2 it ends after one blink and one smile.
     */
    private int blinkCount;
    private int blinkLimit = 2;
    private boolean requireBlink;
    private boolean requireSmile;
    /**
     * Guards the whole of receiveFrame, so frames are handled one at a time and the shared
     * counters and flags are never updated concurrently.
     */
    private Object lock = new Object();
    private double lastLeftPercent = -100.0D;
    /**
     * unclearCount, overexposureCount and glareCount count failing frames. Each is cleared when
     * its check passes or another check resets it, and reaching 3 triggers a message or an
     * exposure change.
     */
    private int unclearCount = 0;
    private int overexposureCount = 0;
    private int glareCount = 0;
    boolean checkExposure = false;
    boolean checkClarity = false;
    int clarityLevel = 1;
    int messageIndex = 1;
    private String fullImagePath;
    private String faceImagePath;
    private boolean needsRecapture = false;
    /**
     * Exposure compensation sent to the activity; it moves in steps of 2, down after repeated
     * overexposure and up after repeated glare.
     */
    private int exposureLevel;
    private boolean overexposed = false;
    private boolean underexposed = false;
    /**
     * Variance cutoff for the sharpness check; clarityLevel 1, 2 or 3 sets it to 1000, 1500 or
     * 2000, and any other level keeps this initial 1500.
     */
    float varianceThreshold = 1500.0F;
    private RenderScript renderScript;
    /**
     * captured marks that the still image has been saved, processing drops frames that arrive
     * during work, and finished stops all further processing.
     */
    private int frameCount = 0;
    private int stableFrameCount = 0;
    private boolean captured = false;
    private boolean processing = false;
    private boolean finished = false;
    /**
     * Set to 2 only when both blink and smile are required; the two challenges then alternate
     * after each success.
     */
    private int captureMode = 0;
    private int screenOrientation;
    /**
     * Last known open state of each eye; reused on frames where the detector gives no probability
     * (-1), so a brief loss keeps the previous value.
     */
    private boolean leftEyeOpen;
    private boolean rightEyeOpen;

    /**
     * When both blink and smile are requested, a coin flip picks which challenge comes first and
     * the other becomes pending after it. The RenderScript context comes from the activity; if it
     * is null, the exposure and clarity checks are skipped.
     */
    public FaceStabilityDetector(FaceCaptureActivity activity, FaceDetector detector, boolean requireBlink, Boolean backCamera, int screenOrientation, boolean checkExposure, boolean checkClarity, int clarityLevel, int messageIndex, boolean requireSmile) {
        this.requireBlink = requireBlink;
        this.requireSmile = requireSmile;
        if ((requireBlink) && (requireSmile)) {
            this.captureMode = 2;
            this.requireBlink = new Random().nextBoolean();
            this.requireSmile = (!this.requireBlink);
        }
        this.leftEyeOpen = true;
        this.rightEyeOpen = true;

        this.activity = activity;
        this.detector = detector;
        this.backCamera = backCamera.booleanValue();
        this.screenOrientation = screenOrientation;

        this.checkExposure = checkExposure;
        this.checkClarity = checkClarity;
        this.clarityLevel = clarityLevel;

        this.renderScript = activity.renderScript;

        this.needsRecapture = false;
        this.exposureLevel = 0;
        this.messageIndex = messageIndex;
    }

    /**
     * Rotates the whole bitmap by the given degrees and then cuts out a rectangle built from the
     * face box. The four percentages choose how far that box is moved and grown. A percentage of
     * exactly 1 in the tested positions disables that kind of scaling.
     */
    private static Bitmap rotateAndCrop(int rotation, Bitmap bitmap, Face face, float percentW, float percentH, float percentX, float percentY) {
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);

        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        int x1 = (int) face.getPosition().x;
        int w1 = (int) face.getWidth();
        int y1 = (int) face.getPosition().y;
        int h1 = (int) face.getHeight();

        int x2;
        int y2;
        int w2;
        int h2;
        // Scales position as well as size only when all four factors differ from 1; scaling size
        // alone needs just width and height to differ. Example: face x=100 and width 200 with
        // percentX 0.8 and percentW 1.3 gives x2=80 and w2=260.
        if ((percentW != 1.0F) && (percentH != 1.0F) && (percentX != 1.0F) && (percentY != 1.0F)) {
            x2 = (int) (face.getPosition().x * percentX);
            y2 = (int) (face.getPosition().y * percentY);
            w2 = (int) (face.getWidth() * percentW);
            h2 = (int) (face.getHeight() * percentH);
        } else if ((percentW != 1.0F) && (percentH != 1.0F)) {
            x2 = (int) face.getPosition().x;
            y2 = (int) face.getPosition().y;
            w2 = (int) (face.getWidth() * percentW);
            h2 = (int) (face.getHeight() * percentH);
        } else {
            x2 = (int) face.getPosition().x;
            y2 = (int) face.getPosition().y;
            w2 = (int) face.getWidth();
            h2 = (int) face.getHeight();
        }
        // Trims the crop so it ends at the bitmap edge. Example: bitmap width 480, x2=400 and
        // w2=120 gives w2 = 120 - (520 - 480) = 80.
        if (x2 + w2 >= bitmap.getWidth()) {
            w2 -= x2 + w2 - bitmap.getWidth();
        }
        if (y2 + h2 >= bitmap.getHeight()) {
            h2 -= y2 + h2 - bitmap.getHeight();
        }
        return Bitmap.createBitmap(bitmap, x2, y2, w2, h2);
    }

    /**
     * Section 1 returns the right half and section 2 the left half. Section 3 takes a region
     * anchored in the middle. Any other value returns the bitmap unchanged.
     */
    private static Bitmap cropSection(Bitmap bitmap, int section) {
        switch (section) {
            case 1:
                bitmap = Bitmap.createBitmap(bitmap, bitmap.getWidth() / 2, 0, bitmap.getWidth() / 2, bitmap.getHeight());
                break;
            case 2:
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth() / 2, bitmap.getHeight());
                break;
            case 3:
                int x = bitmap.getWidth() / 2;
                int y = bitmap.getHeight() / 2;
                int w = (int) (bitmap.getWidth() / 1.8F);
                int h = (int) (bitmap.getHeight() / 1.8F);
                // w and h are the size divided by 1.8, so for a 180x180 bitmap w=h=100, and the
                // region starts at (40,40) with size 50x50.
                bitmap = Bitmap.createBitmap(bitmap, x - w / 2, y - h / 2, w / 2, h / 2);
        }
        return bitmap;
    }

    /**
     * Wraps the frame's byte buffer as an NV21 YUV image, encodes the full frame to JPEG at
     * quality 100, and decodes that back into a Bitmap. The width and height come from the frame
     * metadata, so they must match the buffer.
     */
    private static Bitmap toBitmap(Frame frame) {
        int width = frame.getMetadata().getWidth();
        int height = frame.getMetadata().getHeight();

        YuvImage yuvimage = new YuvImage(frame.getGrayscaleImageData().array(), ImageFormat.NV21, width, height, null);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        yuvimage.compressToJpeg(new Rect(0, 0, width, height), 100, baos);
        byte[] imageBytes = baos.toByteArray();
        Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
        try {
            baos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Produces a reduced copy of the face alone for the exposure and clarity checks: the rotated
     * frame is cropped to the exact face box, then halved in each dimension.
     */
    private Bitmap cropFace(Frame frame, Face face) {
        Bitmap framebitmap = toBitmap(frame);
        int screenOrientation = this.screenOrientation;
        int rotation = -90;

        // Screen orientation 0 with the back camera, or 2 with the front camera, rotates by +90
        // degrees; every other combination uses -90.
        if (((screenOrientation == 0) && (this.backCamera)) || ((
                (screenOrientation == 2) && (!this.backCamera)))) {
            rotation = 90;
        }
        framebitmap = rotateAndCrop(rotation, framebitmap, face, 1.0F, 1.0F, 1.0F, 1.0F);

        // Halving the crop quarters the pixel count for the RenderScript passes. Example: a
        // 300x360 crop becomes 150x180.
        Bitmap scaled = Bitmap.createScaledBitmap(framebitmap, (int) (framebitmap.getWidth() * 0.5F), (int) (framebitmap.getHeight() * 0.5F), false);

        return scaled;
    }

    /**
     * Prefers the detector's landmark. Otherwise it rebuilds the point from the stored fractional
     * offset and the current face box, or returns null if that type was never seen. Example:
     * offset (0.3, 0.4) with the face at (100, 50) and size 200x250 gives (160, 150).
     */
    private PointF getLandmarkPosition(Face face, int type) {
        for (Landmark landmark : face.getLandmarks()) {
            if (landmark.getType() == type) {
                return landmark.getPosition();
            }
        }
        PointF offset = this.landmarkOffsets.get(Integer.valueOf(type));
        if (offset == null) {
            return null;
        }
        return new PointF(face.getPosition().x + offset.x * face.getWidth(), face.getPosition().y + offset.y * face.getHeight());
    }

    /**
     * Writes the bitmap as JPEG at quality 90 under the app files directory. It returns the
     * absolute path, or an empty string if writing fails.
     */
    private String saveBitmap(Bitmap bitmap) {
        File myDir = new File(this.activity.getFilesDir() + File.separator + "/facesdk_images");
        myDir.mkdirs();

        // File names come from a random number below 10000; a name that an existing file has is
        // drawn again, so no earlier image is overwritten.
        int n = new Random().nextInt(10000);
        String fname = "Image-"+ n +".jpg";
        File file = new File(myDir, fname);
        while (file.exists()) {
            file = new File(myDir, "Image-" + new Random().nextInt(10000) + ".jpg");
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
            // The empty string is what callers store as the image path when the write fails.
            return "";
        }
        return file.getAbsolutePath();
    }

    /**
     * Records where each landmark sits inside the face box as a fraction of width and height.
     * Example: an eye at (160, 150) in a box at (100, 50) sized 200x250 is stored as (0.3, 0.4).
     */
    private void updateLandmarkOffsets(Face face) {
        for (Landmark landmark : face.getLandmarks()) {
            PointF position = landmark.getPosition();

            float offsetX = (position.x - face.getPosition().x) / face.getWidth();
            float offsetY = (position.y - face.getPosition().y) / face.getHeight();

            this.landmarkOffsets.put(Integer.valueOf(landmark.getType()), new PointF(offsetX, offsetY));
        }
    }

    /**
     * Unlike getLandmarkPosition, this has no fallback: it returns null whenever the current frame
     * lacks that landmark.
     */
    private static PointF findLandmark(Face face, int type) {
        PointF position = null;
        for (Landmark landmark : face.getLandmarks()) {
            if (landmark.getType() == type) {
                position = landmark.getPosition();
                break;
            }
        }
        return position;
    }

    /**
     * Saves a mirrored crop around the face, using the same rotation rule as cropFace, and returns
     * its path or an empty string on failure. It relies on getLandmarkPosition finding the left
     * eye; receiveFrame only reaches it after that has succeeded.
     */
    private String saveFace(Frame frame, Face face) {
        Bitmap framebitmap = toBitmap(frame);
        int screenOrientation = this.screenOrientation;
        int rotation = -90;
        if ((screenOrientation == 0 && this.backCamera) || (screenOrientation == 2 && !this.backCamera)) {
            rotation = 90;
        }
        float percentX = 1.0F;
        float percentY = 1.0F;
        // With these defaults the crop keeps the face origin and grows to 110% width and 120%
        // height, since the X and Y factors stay at 1.
        float percentW = 1.1F;
        float percentH = 1.2F;
        PointF leftEye = getLandmarkPosition(face, Landmark.LEFT_EYE);
        // This is the ratio of the left eye's distance from the face top to its distance from the
        // face bottom. Below 0.8, a wider, taller crop is used, with the origin moved up and left.
        if (((leftEye.y - face.getPosition().y) / (face.getHeight() - leftEye.y + face.getPosition().y) <
                0.8D)
        ) {
            percentW = 1.3F;
            percentH = 1.6F;
            percentX = 0.8F;
            percentY = 0.7F;
        }

        // No scaling-down happens here, unlike cropFace, so the saved face keeps the rotated
        // frame's resolution.
        framebitmap = rotateAndCrop(rotation, framebitmap, face, percentW, percentH, percentX, percentY);

        Matrix matrix = new Matrix();
        // A scale of -1 on X flips the crop left to right.
        matrix.preScale(-1.0F, 1.0F);
        Bitmap mirroredBitmap = Bitmap.createBitmap(framebitmap, 0, 0, framebitmap.getWidth(), framebitmap.getHeight(), matrix, true);

        String absPath = this.activity.getApplicationContext().getFilesDir().getAbsolutePath();
        File myDir = new File(absPath + "/facesdk_images");
        myDir.mkdirs();
        // Uses the same random, retry-on-collision naming as saveBitmap, in the same directory.
        int n = new Random().nextInt(10000);
        String fname = "Image-"+ n +".jpg";
        File file = new File(myDir, fname);
        while (file.exists()) {
            file = new File(myDir, "Image-" + new Random().nextInt(10000) + ".jpg");
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            mirroredBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        return file.getAbsolutePath();
    }

    /**
     * Runs the custom ExposureCalculator script over the bitmap and returns two values: index 0 is
     * the overexposure result and index 1 the glare result. receiveFrame compares them with 0.3
     * and 0.45. All script objects and allocations are destroyed before returning.
     */
    private float[] computeExposure(Bitmap input) {
        Bitmap output = Bitmap.createBitmap(input.getWidth(), input.getHeight(), input.getConfig());

        float[] overexposure = new float[1];
        float[] glare = new float[1];
        float[] result = new float[2];

        ExposureCalculator script = new ExposureCalculator(this.renderScript);
        Allocation tIn = Allocation.createFromBitmap(this.renderScript, input, Allocation.MipmapControl.MIPMAP_NONE, 131);

        Allocation tOut = Allocation.createFromBitmap(this.renderScript, output, Allocation.MipmapControl.MIPMAP_NONE, 129);


        Allocation overexposureAllocation = Allocation.createSized(this.renderScript, Element.F32(this.renderScript), 1);
        Allocation glareAllocation = Allocation.createSized(this.renderScript, Element.F32(this.renderScript), 1);

        // The script is run over the input first; the result allocations are bound and copied out
        // only after processing.
        script.init();
        script.process(tIn, tOut);
        script.bindOverexposureResult(overexposureAllocation);
        script.bindGlareResult(glareAllocation);

        tOut.copyTo(output);
        overexposureAllocation.copyTo(overexposure);
        glareAllocation.copyTo(glare);


        result[0] = overexposure[0];
        result[1] = glare[0];

        script.destroy();
        tIn.destroy();
        tOut.destroy();
        overexposureAllocation.destroy();
        glareAllocation.destroy();

        return result;
    }


    @Override
    public SparseArray<Face> detect(Frame frame) {
        return null;
    }

    @Override
    public void receiveFrame(Frame frame ) {
        synchronized (this.lock) {
            this.frameCount += 1;
            // Dropped frames still raise frameCount but change no other state, so they neither
            // help nor break a run of stable frames.
            if ((this.processing) || (this.finished) || (this.activity.detectionPaused)) {
                activity.updateFaceStatus(17);
                return;
            }
            this.processing = true;

            // Only the first face in the result is used; any others are ignored.
            SparseArray<Face> faces = this.detector.detect(frame);

            boolean faceFound = 0 < faces.size();
            if (faceFound) {

                int key = faces.keyAt(0);
                Face face = faces.get(key);

                // Offsets are refreshed before lookups, so the fallback positions always come from
                // the most recent frame that had each landmark.
                updateLandmarkOffsets(face);

                PointF leftEye = getLandmarkPosition(face, Landmark.LEFT_EYE);
                PointF rightEye = getLandmarkPosition(face, Landmark.RIGHT_EYE);
                PointF detectedLeftEye = findLandmark(face, Landmark.LEFT_EYE);
                PointF detectedRightEye = findLandmark(face, Landmark.RIGHT_EYE);
                PointF noseBase = findLandmark(face, Landmark.NOSE_BASE);
                PointF mouthBottom = findLandmark(face, Landmark.BOTTOM_MOUTH);

                float leftOpenProb = face.getIsLeftEyeOpenProbability();
                boolean isLeftEyeOpen = this.leftEyeOpen;

                // A probability of -1 means the detector could not classify the eye. The previous
                // open state is then kept and the blink state goes back to -1.
                if (leftOpenProb == -1.0F) {
                    this.eyeBlinkState = -1;
                } else {
                    isLeftEyeOpen = leftOpenProb > 0.5f;
                    this.leftEyeOpen = isLeftEyeOpen;
                }
                float rightOpenProb = face.getIsRightEyeOpenProbability();
                boolean isRightEyeOpen = this.rightEyeOpen;
                if (rightOpenProb == -1.0F) {
                    this.eyeBlinkState = -1;
                } else {
                    isRightEyeOpen = rightOpenProb > 0.5f;
                    this.rightEyeOpen = isRightEyeOpen;
                }

                // Before capture, a frame must pass each check in order: eyes located, face size,
                // horizontal position, vertical position, exposure, clarity, then open eyes. The
                // first failure sets its message and status, and most failures reset
                // stableFrameCount.
                if (!this.captured) {
                    if ((leftEye == null) || (rightEye == null)) {
                        this.activity.updateFaceStatus(1);
                        this.stableFrameCount = 0;
                        this.activity.showMessage("Keep eyes open");
                    } else {
                        int imageWidth = frame.getMetadata().getWidth();
                        int imageHeight = frame.getMetadata().getHeight();

                        // All values are percentages of the unrotated frame size. Example: a
                        // 300-pixel-wide face in a 640-pixel frame gives width about 46.9, inside
                        // the accepted 27 to 58 range.
                        double width = face.getWidth() / imageWidth * 100.0F;
                        double left = leftEye.x / imageWidth * 100.0F;
                        double right = rightEye.x / imageWidth * 100.0F;
                        double top = leftEye.y / imageHeight * 100.0F;

                        if (width < 27.0D) {
                            this.stableFrameCount = 0;
                            this.unclearCount = 0;
                            this.activity.showMessage("Face too far");
                            activity.updateFaceStatus(2);
                        } else if (width > 58.0D) {
                            this.stableFrameCount = 0;
                            this.unclearCount = 0;
                            this.activity.showMessage("Face too close");
                            activity.updateFaceStatus(3);
                        } else if ((right < 18.0D) || (face.getPosition().x <= 0.0F)) {
                            this.stableFrameCount = 0;
                            this.unclearCount = 0;
                            this.activity.showMessage("Face close to right side");
                            activity.updateFaceStatus(4);
                        } else if ((left > 58.0D) || (face.getPosition().x + face.getWidth() >= imageWidth)) {
                            this.stableFrameCount = 0;
                            this.unclearCount = 0;
                            this.activity.showMessage("Face close to left side");
                            this.activity.updateFaceStatus(5);
                        } else if ((top < 48.0D) || (face.getPosition().y <= 0.0F)) {
                            this.stableFrameCount = 0;
                            this.unclearCount = 0;
                            this.activity.showMessage("Face close to top");
                            this.activity.updateFaceStatus(6);
                        } else if ((top > 80.0D) || (face.getPosition().y + face.getHeight() >= imageHeight)) {
                            this.stableFrameCount = 0;
                            this.unclearCount = 0;
                            this.activity.showMessage("Face close to bottom");
                            this.activity.updateFaceStatus(7);
                        } else {
                            // Exposure passes unless a check below rejects it; with checkExposure
                            // off, or no RenderScript, it stays accepted.
                            boolean acceptedExposure = true;
                            Bitmap faceBitmap = null;
                            if ((this.checkExposure) && (this.renderScript != null)) {
                                faceBitmap = cropFace(frame, face);
                                // Each half of the face is measured separately, and the frame
                                // fails if either half is over the limit.
                                Bitmap faceSectionLeft = cropSection(faceBitmap, 1);
                                Bitmap faceSectionRight = cropSection(faceBitmap, 2);

                                float[] exposureLeft = computeExposure(faceSectionLeft);
                                float[] exposureRight = computeExposure(faceSectionRight);

                                if ((exposureLeft[0] >= 0.3D) || (exposureRight[0] >= 0.3D)) {
                                    acceptedExposure = false;
                                    activity.updateFaceStatus(8);
                                    this.stableFrameCount = 0;
                                    this.unclearCount = 0;

                                    // Three failures in a row lower the compensation by 2, and the
                                    // counters restart so the next adjustment needs three more
                                    // failures. needsRecapture then suppresses the "Face not
                                    // clear" message for this frame.
                                    this.overexposureCount += 1;
                                    if (this.overexposureCount >= 3) {
                                        this.overexposureCount = 0;
                                        this.glareCount = 0;
                                        this.needsRecapture = true;
                                        this.overexposed = true;
                                        this.underexposed = false;
                                        this.exposureLevel -= 2;
                                        this.activity.setExposureCompensation(this.exposureLevel);
                                    }
                                } else if ((exposureLeft[1] >= 0.45D) || (exposureRight[1] >= 0.45D)) {
                                    acceptedExposure = false;
                                    activity.updateFaceStatus(9);
                                    this.stableFrameCount = 0;
                                    this.unclearCount = 0;

                                    this.glareCount += 1;
                                    // Repeated glare raises compensation by 2, the opposite
                                    // direction to the overexposure branch, after the same
                                    // three-failure count.
                                    if (this.glareCount >= 3) {
                                        this.overexposureCount = 0;
                                        this.glareCount = 0;
                                        this.needsRecapture = true;
                                        this.overexposed = false;
                                        this.underexposed = true;
                                        this.exposureLevel += 2;
                                        this.activity.setExposureCompensation(this.exposureLevel);
                                    }
                                }
                            }
                            boolean acceptedUnclear = true;
                            // Reuses the face crop from the exposure check when there is one, so
                            // the crop is made at most once per frame.
                            if ((this.checkClarity) && (this.renderScript != null)) {
                                if (faceBitmap == null) {
                                    faceBitmap = cropFace(frame, face);
                                }

                                int bitmapWidth = faceBitmap.getWidth();
                                int height = faceBitmap.getHeight();

                                // Laplacian kernel: the variance of the filtered image measures sharpness
                                float[] matrixData = {
                                        -1.0F, -1.0F, -1.0F,
                                        -1.0F, 8.0F, -1.0F,
                                        -1.0F, -1.0F, -1.0F
                                };
                                Allocation aIn;
                                Allocation aOut;
                                {
                                    // The 3x3 kernel is applied by the convolution intrinsic into
                                    // a new bitmap, which then replaces faceBitmap for the mean
                                    // and variance passes.
                                    Bitmap laplacianBitmap = Bitmap.createBitmap(bitmapWidth, height, faceBitmap.getConfig());

                                    aIn = Allocation.createFromBitmap(this.renderScript, faceBitmap);
                                    aOut = Allocation.createFromBitmap(this.renderScript, laplacianBitmap);
                                    ScriptIntrinsicConvolve3x3 scriptC = ScriptIntrinsicConvolve3x3.create(this.renderScript, Element.U8_4(this.renderScript));

                                    scriptC.setInput(aIn);
                                    scriptC.setCoefficients(matrixData);
                                    scriptC.forEach(aOut);

                                    aOut.copyTo(laplacianBitmap);
                                    scriptC.destroy();
                                    aIn.destroy();
                                    aOut.destroy();

                                    faceBitmap = laplacianBitmap;
                                }

                                // Mean of the filtered image from the custom script, returned as
                                // one int. The variance pass needs this value before it can run.
                                aIn = Allocation.createFromBitmap(this.renderScript, faceBitmap, Allocation.MipmapControl.MIPMAP_NONE, 131);

                                aOut = Allocation.createSized(this.renderScript, Element.I32(this.renderScript), 1);

                                MeanIntensityCalculator meanScript = new MeanIntensityCalculator(this.renderScript);
                                meanScript.init();
                                meanScript.process(aIn);

                                meanScript.bindResult(aOut);
                                int[] mean = new int[1];
                                aOut.copyTo(mean);
                                meanScript.destroy();
                                aIn.destroy();
                                aOut.destroy();

                                int meanValue = mean[0];

                                // Variance around that mean; a higher value means more edge
                                // detail, and a value below varianceThreshold marks the frame as
                                // unclear.
                                Allocation sIn = Allocation.createFromBitmap(this.renderScript, faceBitmap, Allocation.MipmapControl.MIPMAP_NONE, 131);

                                Allocation sOut = Allocation.createSized(this.renderScript, Element.I32(this.renderScript), 1);

                                VarianceCalculator varScript = new VarianceCalculator(this.renderScript);
                                varScript.init();
                                varScript.setMean(meanValue);
                                varScript.process(sIn);


                                varScript.bindResult(sOut);
                                int[] var = new int[1];
                                sOut.copyTo(var);

                                varScript.destroy();
                                sIn.destroy();
                                sOut.destroy();

                                int variance = var[0];
                                int pixels = faceBitmap.getWidth() * faceBitmap.getHeight();

                                if (this.clarityLevel == 1) {
                                    this.varianceThreshold = 1000.0F;
                                } else if (this.clarityLevel == 2) {
                                    this.varianceThreshold = 1500.0F;
                                } else if (this.clarityLevel == 3) {
                                    this.varianceThreshold = 2000.0F;
                                }
                                // An unclear frame always breaks the stable run, but the message
                                // is shown only after three unclear frames and not on a frame that
                                // just changed exposure.
                                if (variance < this.varianceThreshold) {
                                    acceptedUnclear = false;
                                    this.stableFrameCount = 0;
                                    this.unclearCount += 1;
                                    if ((!this.needsRecapture) && (this.unclearCount >= 3)) {
                                        this.activity.updateFaceStatus(10);
                                        this.activity.showMessage("Face not clear");
                                    }
                                } else {
                                    this.unclearCount = 0;
                                }
                            }
                            // Cleared on every frame that reaches this point, so it only affects
                            // the clarity message in the frame where it was set.
                            this.needsRecapture = false;
                            if ((acceptedExposure) && (acceptedUnclear)) {
                                this.unclearCount = 0;
                                this.glareCount = 0;
                                this.overexposureCount = 0;

                                // Besides the remembered open flags, both probabilities must
                                // exceed 0.7. A -1 probability therefore always fails here and
                                // resets the stable count.
                                if ((isLeftEyeOpen) && (isRightEyeOpen) && (leftOpenProb > 0.7f) && (rightOpenProb > 0.7f)) {
                                    this.stableFrameCount += 1;
                                    this.activity.updateFaceStatus(11);
                                    this.activity.showMessage("Hold still");
                                    // Three passing frames are needed, with no failing frame
                                    // processed in between, because every failure resets the
                                    // count. Example: pass, pass, fail, pass starts over at 1.
                                    if (this.stableFrameCount >= 3) {

                                        this.captured = true;


                                        if (this.activity.captureFeedbackEnabled) {
                                            this.activity.runOnUiThread(this.activity.captureFeedback);
                                        }
                                        // The full frame is saved unrotated and uncropped, and the
                                        // face crop rotated and mirrored. Both paths go into the
                                        // activity's faceResult before the next phase begins.
                                        this.fullImagePath = saveBitmap(toBitmap(frame));
                                        this.faceImagePath = saveFace(frame, face);

                                        this.activity.setDetectionActive(false);
                                        this.activity.faceResult.setFaceDetected(true);
                                        this.activity.faceResult.setFullImagePath(this.fullImagePath);
                                        this.activity.faceResult.setFaceImagePath(this.faceImagePath);

                                        this.activity.faceCaptured = true;
                                        // The next phase is blink if pending, else smile if
                                        // pending, else the capture ends at once. messageIndex is
                                        // 1-based into the blink message table.
                                        if (this.requireBlink) {
                                            this.activity.showMessage(Utility.EYE_BLINK_MESSAGES[(this.messageIndex - 1)]);
                                        } else if (!this.requireSmile) {
                                            this.finished = true;
                                            this.activity.captureCompleted = true;
                                            this.activity.finishCapture();
                                        } else {
                                            this.activity.showMessage("Smile please");
                                        }
                                    }
                                } else {
                                    this.activity.updateFaceStatus(1);
                                    this.stableFrameCount = 0;
                                    this.activity.showMessage("Keep eyes open");
                                }
                            }
                        }
                        // Stored on every frame where both eyes were located, whichever check the
                        // frame ended on.
                        this.lastLeftPercent = left;
                    }
                } else if (this.requireBlink) {
                    // The blink instruction is shown on each frame until the blink completes.
                    if (this.eyeBlinkState != 2) {
                        this.activity.showMessage(Utility.EYE_BLINK_MESSAGES[(this.messageIndex - 1)]);
                    }
                    // A blink counts only as both eyes open, then both closed, then both open
                    // again. One eye closing is not enough to move from state 0 to 1.
                    if (this.eyeBlinkState == -1) {
                        if ((!isLeftEyeOpen) || (!isRightEyeOpen)) {
                            activity.updateFaceStatus(13);
                        } else {
                            this.eyeBlinkState = 0;
                            activity.updateFaceStatus(12);
                        }
                    } else if (this.eyeBlinkState == 0) {
                        if ((isLeftEyeOpen) || (isRightEyeOpen)) {
                            activity.updateFaceStatus(12);
                        } else {
                            this.eyeBlinkState = 1;
                            activity.updateFaceStatus(13);
                        }
                    } else if (this.eyeBlinkState == 1) {
                        if ((isLeftEyeOpen) && (isRightEyeOpen)) {
                            activity.updateFaceStatus(12);
                            activity.updateFaceStatus(14);

                            this.eyeBlinkState = 2;

                            this.activity.showMessage("Processing face");
                            this.activity.faceResult.setEyeBlinkDetected(true);
                            this.activity.eyeBlinkDetected = true;
                            // In combined mode, a finished blink switches the pending challenge to
                            // smile, and the flow ends only when the challenge count reaches
                            // blinkLimit.
                            if (this.captureMode == 2) {
                                this.blinkCount += 1;
                                this.requireBlink = false;
                                this.requireSmile = true;
                                if (this.blinkCount >= this.blinkLimit) {
                                    this.finished = true;
                                    this.activity.finishCapture();
                                    this.activity.captureCompleted = true;
                                }
                            } else {
                                this.finished = true;
                                this.activity.finishCapture();
                                this.activity.captureCompleted = true;
                            }
                        } else {
                            activity.updateFaceStatus(1);
                        }
                    }
                } else if (!this.requireSmile) {
                    this.finished = true;
                } else {
                    this.activity.showMessage("Smile please");
                    // A smile counts at probability 0.2 or more. A -1 (unknown) probability never
                    // passes.
                    if (face.getIsSmilingProbability() >= 0.2D) {
                        this.activity.faceResult.setSmileDetected(true);
                        this.activity.smileDetected = true;
                        activity.updateFaceStatus(16);
                        if (this.captureMode == 2) {
                            this.blinkCount += 1;
                            this.requireSmile = false;
                            this.requireBlink = true;
                            if (this.blinkCount >= this.blinkLimit) {
                                this.finished = true;
                                this.activity.finishCapture();
                                this.activity.captureCompleted = true;
                            }
                        } else {
                            this.finished = true;
                            this.activity.finishCapture();
                            this.activity.captureCompleted = true;
                        }
                    } else {
                        activity.updateFaceStatus(15);
                    }
                }
                // The face collection is emptied before the lock is released, so none of it is
                // kept between frames.
                faces.remove(key);
            } else {
                // Losing the face resets the stable run and the blink state. A blink in progress
                // must therefore start again from both eyes open.
                this.activity.updateFaceStatus(0);
                this.eyeBlinkState = -1;
                this.stableFrameCount = 0;
                // The message is held back for the first two frames and after capture, so the
                // start of the stream and the challenge phase do not show it.
                if ((!this.captured) && (this.frameCount > 2)) {
                    this.activity.showMessage("Face not visible");
                }
            }
            faces.clear();
            // Cleared last, while still holding the lock, so the next frame is accepted only after
            // this one is fully handled.
            this.processing = false;
        }
    }
}
