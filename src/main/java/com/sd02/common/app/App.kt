package com.sd02.common.app

import android.app.Application
import android.os.Handler
import android.os.Looper
import com.facebook.drawee.backends.pipeline.Fresco
import com.tencent.mmkv.MMKV

class App : Application() {

    companion object {
        lateinit var instance: App

        /** Runs [block] on the main thread after [delayMs] milliseconds. */
        fun post(delayMs: Long = 0, block: () -> Unit) {
            Handler(Looper.getMainLooper()).postDelayed(block, delayMs)
        }
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        MMKV.initialize(this)
        // The sports lists' league logos are Fresco views, which need Fresco set up before they inflate.
        Fresco.initialize(this)
    }
}
