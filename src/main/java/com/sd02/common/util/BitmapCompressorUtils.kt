package com.sd02.common.util

import android.graphics.Bitmap
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

object BitmapCompressorUtils {

    /** Writes [bitmap] as a JPEG of [quality] to [dir]/[fileName]; null when there is no folder or the write fails. */
    fun saveBitmap(dir: File?, bitmap: Bitmap, fileName: String, quality: Int): File? {
        dir ?: return null
        if (!dir.exists() && !dir.mkdirs()) return null
        val file = File(dir, fileName)
        return try {
            val written = FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, quality, it) }
            if (written) file else null
        } catch (e: IOException) {
            null
        }
    }
}
