package com.sd02.dobhallv.xj

import android.os.SystemClock
import android.view.View

/** A click listener that ignores a second click within 500 ms of the last handled one. */
abstract class XSingleClickListener : View.OnClickListener {
    private var lastClickTime = 0L

    abstract fun onSingleClick(v: View?)

    override fun onClick(v: View?) {
        val now = SystemClock.elapsedRealtime()
        if (lastClickTime != 0L && now - lastClickTime < 500L) return
        lastClickTime = now
        onSingleClick(v)
    }
}
