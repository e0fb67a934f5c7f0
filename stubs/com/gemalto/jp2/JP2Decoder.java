// Small replacement written for this project for the outside JPEG 2000 library
// com.gemalto.jp2, which cannot be had here. It hands the decoding on to
// jai-imageio-jpeg2000 (a JPEG 2000 decoder in plain Java). Only what the project's callers use.
package com.gemalto.jp2;

import android.graphics.Bitmap;

import com.github.jaiimageio.jpeg2000.impl.J2KImageReader;
import com.github.jaiimageio.jpeg2000.impl.J2KImageReaderSpi;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.stream.MemoryCacheImageInputStream;

/**
 * Decodes a JPEG 2000 image (JP2 file or J2K codestream) into a Bitmap.
 */
public class JP2Decoder {

    private final byte[] data;

    public JP2Decoder(byte[] data) {
        this.data = data;
    }

    /**
     * @return the image as an ARGB_8888 Bitmap, or null when the data cannot be decoded
     */
    public Bitmap decode() {
        if (data == null) {
            return null;
        }
        J2KImageReader reader = new J2KImageReader(new J2KImageReaderSpi());
        try (MemoryCacheImageInputStream in = new MemoryCacheImageInputStream(new ByteArrayInputStream(data))) {
            reader.setInput(in, true, true);
            BufferedImage image = reader.read(0, null);
            int w = image.getWidth();
            int h = image.getHeight();
            int[] pixels = image.getRGB(0, 0, w, h, null, 0, w);
            return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            reader.dispose();
        }
    }
}
