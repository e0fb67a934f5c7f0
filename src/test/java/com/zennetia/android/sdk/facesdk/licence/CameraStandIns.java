package com.zennetia.android.sdk.facesdk.licence;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.OutputStream;

/**
 * Test stand-ins for what a device gives the face capture and these machines lack: Play services'
 * face detection (Robolectric must instrument com.google.android.gms.vision.face for it) and the
 * JPEG encoder of camera frames.
 */
public class CameraStandIns {

    /** FaceDetector.detect answers the face a test set for the next frame, once. */
    @Implements(FaceDetector.class)
    public static class Faces {
        /**
         * Volatile because the test thread sets it, while detect may run on CameraSource's
         * processing thread.
         */
        public static volatile Face next;

        @Implementation
        protected SparseArray<Face> detect(Frame frame) {
            SparseArray<Face> faces = new SparseArray<>();
            Face face = next;
            // Cleared so each face is reported once; a frame with no face set finds none.
            next = null;
            if (face != null) {
                // Keyed by the face's own id, as FaceDetector results are.
                faces.put(face.getId(), face);
            }
            return faces;
        }
    }

    /** YuvImage.compressToJpeg encodes the luminance plane of an NV21 frame as a grey JPEG. */
    @Implements(YuvImage.class)
    public static class Jpeg {
        @RealObject
        private YuvImage real;

        @Implementation
        protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
            // NV21 starts with the Y plane, one byte per pixel and width bytes per row. Only those
            // bytes are read, and the chroma is ignored.
            byte[] yuv = real.getYuvData();
            int[] pixels = new int[rectangle.width() * rectangle.height()];
            for (int y = 0; y < rectangle.height(); y++) {
                for (int x = 0; x < rectangle.width(); x++) {
                    int luminance = yuv[(rectangle.top + y) * real.getWidth() + rectangle.left + x] & 0xFF;
                    // Opaque grey with the luminance in red, green and blue.
                    pixels[y * rectangle.width() + x] = 0xFF000000 | luminance << 16 | luminance << 8 | luminance;
                }
            }
            // Returns Bitmap.compress's result, and that result is what callers see as the
            // encode's success.
            return Bitmap.createBitmap(pixels, rectangle.width(), rectangle.height(), Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.JPEG, quality, stream);
        }
    }
}
