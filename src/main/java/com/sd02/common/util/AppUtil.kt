package com.sd02.common.util

object AppUtil {

    /** Number of the app's activities between onStart and onStop; kept by App. */
    @Volatile
    internal var startedActivities = 0

    /** True while at least one of the app's activities is on screen. */
    fun isAppForeground(): Boolean = startedActivities > 0
}
