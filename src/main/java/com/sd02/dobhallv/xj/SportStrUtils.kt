package com.sd02.dobhallv.xj

import com.sd02.dobhallv.xj.pm.data.SportMatchListBean

/** Texts of a PM match's clock. */
object SportStrUtils {
    /** The period of the match ([SportMatchListBean.mmp]) followed by the time played, e.g. "上半场 12:34". */
    @JvmStatic
    fun getTime(bean: SportMatchListBean, matchTime: String?): String =
        listOf(periodName(bean.csid, bean.mmp), matchTime.orEmpty()).filter { it.isNotEmpty() }.joinToString(" ")

    /** Football: 6 first half, 31 half time, 7 second half; basketball: 13-16 the quarters; other periods "进行中". */
    private fun periodName(csid: String?, mmp: String?): String = when {
        mmp == null || mmp == "0" -> ""
        csid == "1" && mmp == "6" -> "上半场"
        csid == "1" && mmp == "31" -> "中场休息"
        csid == "1" && mmp == "7" -> "下半场"
        csid == "2" && mmp in listOf("13", "14", "15", "16") -> "第${"一二三四"[mmp!!.toInt() - 13]}节"
        else -> "进行中"
    }
}
