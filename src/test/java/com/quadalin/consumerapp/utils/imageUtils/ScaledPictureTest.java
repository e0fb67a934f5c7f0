/*
 * Checks ScaledPicture, which reads an image through a Uri and a ContentResolver and returns a
 * bitmap at the requested size. EXIF rotation is honoured, oversized pictures come back reduced,
 * and data that is not an image raises InvalidObjectException. Pictures are written as JPEG files
 * in a temporary folder that JUnit deletes after each test.
 */
package com.quadalin.consumerapp.utils.imageUtils;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidObjectException;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScaledPictureTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A blank bitmap compressed at quality 90; only its size and any EXIF tag matter to the tests.
     */
    private File jpeg(int width, int height) throws IOException {
        File file = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private Bitmap scaled(File file, int width, int height) throws IOException {
        // Uri.fromFile gives a file Uri, which the application's ContentResolver opens directly.
        return new ScaledPicture(Uri.fromFile(file), RuntimeEnvironment.getApplication().getContentResolver())
                .getBitmap(width, height);
    }

    @Test
    public void exifRotation90SwapsWidthAndHeight() throws IOException {
        File file = jpeg(200, 100);
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        // The picture is stored as 200x100, but a quarter turn makes it 100x200 upright, which is
        // both the size requested and the size returned.
        Bitmap bitmap = scaled(file, 100, 200);
        assertEquals(100, bitmap.getWidth());
        assertEquals(200, bitmap.getHeight());
    }

    @Test
    public void tooLargeIsHalvedToWithin1000px() throws IOException {
        // 1600x1200 exceeds 1000 px, and halving once gives 800x600.
        Bitmap bitmap = scaled(jpeg(1600, 1200), 800, 600);
        assertEquals(800, bitmap.getWidth());
        assertEquals(600, bitmap.getHeight());
    }

    @Test(expected = InvalidObjectException.class)
    public void notAnImage() throws IOException {
        File file = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("not a picture".getBytes());
        }
        scaled(file, 100, 100);
    }
}
