package com.sd02.dobhallv.xj.fb.util

import android.content.Context

object ScreenInfoUtils {
    @JvmStatic
    fun getScreenWidth(context: Context?): Int = context?.resources?.displayMetrics?.widthPixels ?: 0
}
