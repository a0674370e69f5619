/*
 * smoothScrollToPosition uses a scroller whose time per pixel is speed divided by the screen's
 * dpi. For example, speed 100 on a 480 dpi screen gives about 0.21 ms per pixel, so a larger speed
 * scrolls more slowly.
 */
package com.sd02.dobhallv.widgets

import android.content.Context
import android.util.DisplayMetrics
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

/** A LinearLayoutManager whose smoothScrollToPosition moves at [speed] milliseconds per inch. */
class SmoothScrollLayoutManager(
    context: Context?,
    orientation: Int,
    reverseLayout: Boolean,
    private val speed: Float
) : LinearLayoutManager(context, orientation, reverseLayout) {

    override fun smoothScrollToPosition(recyclerView: RecyclerView, state: RecyclerView.State?, position: Int) {
        val scroller = object : LinearSmoothScroller(recyclerView.context) {
            override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float = speed / displayMetrics.densityDpi
        }
        scroller.targetPosition = position
        startSmoothScroll(scroller)
    }
}
