package com.sd02.common.app

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.sd02.common.util.AppUtil
import com.tencent.mmkv.MMKV

class App : Application() {

    companion object {
        lateinit var instance: App

        private val mainHandler = Handler(Looper.getMainLooper())

        /** Runs [block] on the main thread after [delayMs] milliseconds. */
        fun post(delayMs: Long = 0, block: () -> Unit) {
            mainHandler.postDelayed(block, delayMs)
        }
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        MMKV.initialize(this)
        // Counts the started activities, so AppUtil.isAppForeground() knows whether one is visible.
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                AppUtil.startedActivities++
            }

            override fun onActivityStopped(activity: Activity) {
                AppUtil.startedActivities--
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }
}
