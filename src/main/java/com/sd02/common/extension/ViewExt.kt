package com.sd02.common.extension

import android.os.SystemClock
import android.view.View

/** Shortest time between two handled clicks of one view. */
private const val CLICK_INTERVAL_MS = 500L

/** Runs [block] on click, ignoring clicks that come within [CLICK_INTERVAL_MS] of the last handled one. */
fun <T : View> T.delayClick(block: () -> Unit) {
    delayClick { _: View -> block() }
}

/** The same, with the clicked view as the lambda's argument (`it`). */
fun View.delayClick(block: (View) -> Unit) {
    setOnClickListener(object : View.OnClickListener {
        private var lastClickTime = 0L

        override fun onClick(v: View?) {
            val now = SystemClock.elapsedRealtime()
            if (lastClickTime != 0L && now - lastClickTime < CLICK_INTERVAL_MS) {
                return
            }
            lastClickTime = now
            block(this@delayClick)
        }
    })
}

/** true shows the view, false hides it (GONE). */
fun View.setGone(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.GONE
}
