package com.sd02.common.util

import android.app.ActivityManager
import android.content.Context
import com.sd02.common.app.App

object AppUtil {

    /** True when the system ranks the app's process as foreground (one of its activities is in front). */
    fun isAppForeground(): Boolean {
        val app = App.instance
        val manager = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val processes = manager.runningAppProcesses ?: return false
        return processes.any {
            it.processName == app.packageName &&
                    it.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        }
    }
}
