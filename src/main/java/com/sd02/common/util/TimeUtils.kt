package com.sd02.common.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object TimeUtils {

    /** The current time as yyyyMMddHHmmss (used in file names). */
    fun getCurrentTime(): String = SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(Date())

    /** A date written y-M-d (the birthday form, e.g. "1990-3-5"), at midnight local time. */
    fun strToDate(text: String): Date = SimpleDateFormat("yyyy-M-d", Locale.US).parse(text)!!

    /** [seconds] as mm:ss, or HH:mm:ss from one hour up (e.g. 75 gives "01:15"). */
    fun FormatMiss(seconds: Long): String {
        val h = seconds / 3600
        val m = seconds % 3600 / 60
        val s = seconds % 60
        return if (h > 0) String.format(Locale.US, "%02d:%02d:%02d", h, m, s)
        else String.format(Locale.US, "%02d:%02d", m, s)
    }
}
