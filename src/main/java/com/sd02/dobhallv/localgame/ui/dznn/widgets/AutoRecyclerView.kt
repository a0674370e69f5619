/*
 * A list that scrolls sideways by itself. startAutoScrolling posts step, which scrolls distance
 * pixels and reposts itself every speed ms while running is set. Stopping clears the flag and the
 * pending post, and detaching stops it, so no post outlives the view.
 */
package com.sd02.dobhallv.localgame.ui.dznn.widgets

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView

/** A list that scrolls by itself: distance pixels every speed milliseconds, until stopped. */
class AutoRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    RecyclerView(context, attrs) {

    private var speed = 16
    private var distance = 2
    private var running = false

    private val step = object : Runnable {
        override fun run() {
            if (!running) return
            scrollBy(distance, 0)
            postDelayed(this, speed.toLong())
        }
    }

    fun setSpeed(speed: Int) {
        this.speed = speed
    }

    fun setDistance(distance: Int) {
        this.distance = distance
    }

    fun startAutoScrolling() {
        // This guard keeps a second call from starting a second chain of posts, which would double
        // the speed.
        if (running) return
        running = true
        post(step)
    }

    fun stopAutoScrolling() {
        running = false
        removeCallbacks(step)
    }

    override fun onDetachedFromWindow() {
        stopAutoScrolling()
        super.onDetachedFromWindow()
    }
}
