package com.sd02.dobhallv.utils

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.WriterException
import com.google.zxing.qrcode.QRCodeWriter

object QRCodeUtil {

    /** A square black-on-white QR code of [content], at least [size] pixels wide; null when it can't be encoded. */
    fun createQRCode(content: String, size: Int): Bitmap? {
        val matrix = try {
            QRCodeWriter().encode(
                content, BarcodeFormat.QR_CODE, size, size,
                mapOf(EncodeHintType.CHARACTER_SET to "UTF-8", EncodeHintType.MARGIN to 1)
            )
        } catch (e: WriterException) {
            return null
        }
        // The matrix is at least [size] wide, wider when the code needs more modules.
        val width = matrix.width
        val height = matrix.height
        val pixels = IntArray(width * height)
        for (y in 0 until height) {
            for (x in 0 until width) {
                pixels[y * width + x] = if (matrix[x, y]) Color.BLACK else Color.WHITE
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
    }
}
