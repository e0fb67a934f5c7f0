package com.gallavex.skysalon.imageUtils

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import java.io.ByteArrayOutputStream

object ImageScalingUtils {

    /**
     * Re-encodes the bitmap and decodes it again, subsampled toward the target size. The sample
     * size is an integer ratio, so the result is near the target, not equal to it.
     */
    fun  decodeBitmap(bm : Bitmap, dstWidth:Int, dstHeight:Int,
                                     scalingLogic: ScalingLogic):Bitmap {
        // Encode the bitmap as PNG bytes so it can be decoded again with options.
        val stream = ByteArrayOutputStream()
        bm.compress(Bitmap.CompressFormat.PNG, 100, stream)
        val byte_arr = stream.toByteArray()

        // Create the converted opts to get the size of the image.
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeByteArray(byte_arr, 0, byte_arr.size, options)
        // Set the inSampleSize property because we have the options
        // and we have the dstWidth and dstHeight parameters.
        options.inJustDecodeBounds = false
        // A ratio below 1 is treated by the decoder as 1, so smaller sources come back at full
        // size.
        options.inSampleSize = calculateSampleSize(options.outWidth, options.outHeight,dstWidth,
            dstHeight,scalingLogic)
        // Decode bitmap with inSampleSize set
        val bitmap= BitmapFactory.decodeByteArray(byte_arr, 0, byte_arr.size, options)
        return bitmap
    }

    private fun calculateSampleSize(srcWidth:Int,srcHeight : Int,dstWidth:Int, dstHeight: Int,
                                    scalingLogic: ScalingLogic):Int{

        // FIT divides along the side that overflows most, CROP along the side that overflows
        // least. With 4000x2000 into 500x500, FIT gives 8 and CROP gives 4.
        if (scalingLogic === ScalingLogic.FIT) {
            val srcAspect = srcWidth.toFloat() / srcHeight.toFloat()
            val dstAspect = dstWidth.toFloat() / dstHeight.toFloat()

            return if (srcAspect > dstAspect) {
                srcWidth / dstWidth
            } else {
                srcHeight / dstHeight
            }
        } else {
            val srcAspect = srcWidth.toFloat() / srcHeight.toFloat()
            val dstAspect = dstWidth.toFloat() / dstHeight.toFloat()

            // A destination width or height of zero makes these divisions throw
            // ArithmeticException.
            return if (srcAspect > dstAspect) {
                srcHeight / dstHeight
            } else {
                srcWidth / dstWidth
            }
        }
    }

    enum class ScalingLogic {
        CROP, FIT
    }


}
