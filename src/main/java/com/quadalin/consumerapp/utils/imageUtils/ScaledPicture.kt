/*
 * Loads the image behind a Uri, downsampled and turned to its EXIF orientation. getBitmap runs the
 * steps in order: getInformation reads the orientation tag into the orientation matrix, and
 * getStoredDimensions reads the stored size without decoding pixels. The image is then decoded
 * with a power-of-two sample size, transformed by the matrix, and passed to
 * ImageScalingUtils.decodeBitmap with CROP. The orientation and size fields are only filled by
 * those first two calls.
 */
package com.quadalin.consumerapp.utils.imageUtils

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.RectF
import android.media.ExifInterface
import android.net.Uri

import com.gallavex.skysalon.imageUtils.ImageScalingUtils

import java.io.FileNotFoundException
import java.io.IOException
import java.io.InvalidObjectException

class ScaledPicture(private var uri: Uri?, private val resolver: ContentResolver) {
    /**
     * Stays null until the EXIF tag is read, and stays the identity for tags the when has no
     * branch for.
     */
    private var orientation: Matrix? = null

    private var path: String? = null

    private var storedWidth: Int = 0
    private var storedHeight: Int = 0

    @Throws(IOException::class)
    private fun getInformation(): Boolean {
        return this.getInformationFromFileSystem()
    }

    @Throws(IOException::class)
    private fun getInformationFromFileSystem(): Boolean {
        // The EXIF data is read from the Uri's path as a file path. A null path makes getBitmap
        // throw FileNotFoundException.
        path = uri?.path
        if (path == null) return false

        val exif = ExifInterface(path.toString())
        val rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)

        orientation = Matrix()
        when (rotation) {
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> orientation!!.setScale(-1f, 1f)
            ExifInterface.ORIENTATION_ROTATE_180 -> orientation!!.setRotate(180f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> orientation!!.setScale(1f, -1f)
            // postScale mirrors after the rotation, so the order of these two calls matters.
            ExifInterface.ORIENTATION_TRANSPOSE -> {
                orientation!!.setRotate(90f)
                orientation!!.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_ROTATE_90 -> orientation!!.setRotate(90f)
            ExifInterface.ORIENTATION_TRANSVERSE -> {
                orientation!!.setRotate(-90f)
                orientation!!.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_ROTATE_270 -> orientation!!.setRotate(-90f)
        }

        return true
    }

    @Throws(IOException::class)
    private fun getStoredDimensions(): Boolean {
        val input = if (uri == null) null else resolver.openInputStream(uri!!)

        val option = BitmapFactory.Options()
        // Only the header is parsed. A stream that is not an image gives no positive size, so the
        // method returns false.
        option.inJustDecodeBounds = true
        BitmapFactory.decodeStream(input, null, option)
        input?.close()

        if (option.outHeight > 0 && option.outWidth > 0) {
            storedHeight = option.outHeight
            storedWidth = option.outWidth

            return true
        }

        return false
    }

    @Throws(IOException::class)
    fun getBitmap(requestedWidth: Int, requestedHeight: Int): Bitmap? {
        var bmp: Bitmap? = null

        if (!getInformation()) throw FileNotFoundException()
        if (!getStoredDimensions()) throw InvalidObjectException(null)

        val source = RectF(0f, 0f, storedWidth.toFloat(), storedHeight.toFloat())
        // For 90° tags mapRect swaps the sides, so a stored 4000x3000 image is measured as
        // 3000x4000.
        orientation?.mapRect(source)

        var resWidth = source.width().toInt()
        var resHeight = source.height().toInt()
        // Each halving doubles rate. For example, 3000x4000 becomes 750x1000 with rate 4, which is
        // then used as inSampleSize.
        var rate = 1

        // Halve the size until both sides fit within 1000 px.
        while (resWidth > 1000 || resHeight > 1000) {
            resWidth /= 2
            resHeight /= 2
            rate *= 2
        }

        // A very thin image such as 4000x1 halves one side down to 0 and is rejected here.
        if (resWidth == 0 || resHeight == 0) throw InvalidObjectException(null)

        val option = BitmapFactory.Options()
        option.inSampleSize = rate

        bmp = (if (uri == null) null else resolver.openInputStream(uri!!)).use { BitmapFactory.decodeStream(it, null, option) }

        if (orientation != null && !orientation!!.isIdentity) {
            if (bmp != null) {
                // outWidth and outHeight hold the sampled size from the second decode, so the
                // whole decoded bitmap is transformed.
                val correctBmp = Bitmap.createBitmap(bmp, 0, 0, option.outWidth, option.outHeight, orientation, false)
                bmp.recycle()
                bmp = correctBmp
            }
        }

        if (bmp != null) {
            bmp = ImageScalingUtils.decodeBitmap(bmp, requestedWidth, requestedHeight,ImageScalingUtils.ScalingLogic.CROP)
        }

        return bmp
    }
}
