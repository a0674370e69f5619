package com.sd02.dobhallv.xj.fb.data

/**
 * The clock of a match as the list shows it. It counts on from the server's seconds while the
 * clock runs, so the rows can tick between two refreshes.
 */
class FBTime(val sid: Int, mc: FBHomeListBean.RecordsBean.McBean?) {
    val running: Boolean = mc?.r == true
    val period: Int = mc?.pe ?: 0
    private val seconds: Int = mc?.s ?: 0
    private val at: Long = System.currentTimeMillis()

    /** Seconds played now. */
    fun secondsNow(): Int = if (running) seconds + ((System.currentTimeMillis() - at) / 1000).toInt() else seconds
}

/** The clock as "mm:ss", or null for a match that has not started. */
fun getTimeStr(time: FBTime): String? {
    if (time.period == 0) return null
    val s = time.secondsNow()
    return String.format("%02d:%02d", s / 60, s % 60)
}

/** The period name and clock, e.g. "上半场 12:34"; null for a match that has not started. */
fun getTime(time: FBTime, timeStr: String?): String? {
    if (timeStr == null) return null
    val period = when (time.period) {
        1 -> "上半场"
        2 -> "下半场"
        else -> "中场"
    }
    return "$period $timeStr"
}
