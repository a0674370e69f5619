package com.sd02.common.util

import android.os.Build

object SysUtils {

    /** The device's maker and model, e.g. "Google Pixel 6". */
    fun getDevice(): String = "${Build.MANUFACTURER} ${Build.MODEL}"
}
