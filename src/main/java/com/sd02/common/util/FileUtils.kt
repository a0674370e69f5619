package com.sd02.common.util

import android.content.Context

object FileUtils {

    /** The whole asset file as UTF-8 text, or "" when it cannot be read. */
    fun getAssetFileContent(context: Context?, fileName: String): String {
        context ?: return ""
        return try {
            context.assets.open(fileName).bufferedReader(Charsets.UTF_8).use { it.readText() }
        } catch (e: Exception) {
            ""
        }
    }
}
