package com.sd02.common.util

import android.content.ClipboardManager
import android.content.Context

object InputUtils {

    /** Text of the first clipboard item, or null when the clipboard is empty. */
    fun getClipboardContent(context: Context): String? {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = clipboard.primaryClip ?: return null
        if (clip.itemCount == 0) {
            return null
        }
        return clip.getItemAt(0).coerceToText(context)?.toString()
    }
}
