package com.sd02.dobhallv.xj

import java.math.BigDecimal
import java.math.RoundingMode

/** Number formats of the sports pages. */
object StringUtils {
    /** Two decimals, rounded half up: 0.845 gives "0.85". */
    @JvmStatic
    fun getRoundTwo(value: Double): String = BigDecimal(value.toString()).setScale(2, RoundingMode.HALF_UP).toPlainString()

    /** PM odds come as integers scaled by 100000: 185000 gives "1.85". */
    @JvmStatic
    fun getRoundTwo(value: Int): String = getRoundTwo(value.toLong())

    @JvmStatic
    fun getRoundTwo(value: Long): String = BigDecimal(value).divide(BigDecimal(100000)).setScale(2, RoundingMode.HALF_UP).toPlainString()

    /** A typed amount as a whole number: "10" and "10.9" give 10; text that is no number gives 0. */
    @JvmStatic
    fun formatStringToInt(value: String): Int = formatStringToDouble(value).toInt()

    @JvmStatic
    fun formatStringToDouble(value: String): Double = value.trim().toDoubleOrNull() ?: 0.0

    @JvmStatic
    fun formatStringToLong(value: String?): Long = value?.trim()?.toLongOrNull() ?: 0L

    /** Seconds played as "mm:ss": "754" gives "12:34"; empty when unknown. */
    @JvmStatic
    fun getMatchTime(seconds: String?): String {
        val s = seconds?.trim()?.toLongOrNull() ?: return ""
        return String.format("%02d:%02d", s / 60, s % 60)
    }
}
