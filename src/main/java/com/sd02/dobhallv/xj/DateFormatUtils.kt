/*
 * Formats dates as text in the device's default locale, with or without the year.
 */
package com.sd02.dobhallv.xj

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DateFormatUtils {
    /**
     * Each call builds a new formatter.
     */
    @JvmStatic
    fun formatDateYYMMDDHHMM(date: Date): String = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(date)

    @JvmStatic
    fun formatDateMMDDHHMM(date: Date): String = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(date)
}
