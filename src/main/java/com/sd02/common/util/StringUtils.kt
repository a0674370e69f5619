package com.sd02.common.util

object StringUtils {

    /** A number's text without trailing zeros and dot: "100.0" gives "100", "1.50" gives "1.5". */
    fun subZeroAndDot(s: String): String {
        if (!s.contains(".")) return s
        return s.replace(Regex("0+$"), "").removeSuffix(".")
    }

    /** A name with all but its last character hidden: "张三" gives "*三". */
    fun hidePartName(name: String?): String? {
        if (name.isNullOrEmpty()) return name
        return "*".repeat(name.length - 1) + name.last()
    }

    /** An account with its middle hidden: the first 3 and last 4 characters stay ("138****5678"). */
    fun hideCardId(id: String?): String? {
        if (id == null || id.length <= 7) return id
        return id.take(3) + "****" + id.takeLast(4)
    }
}
