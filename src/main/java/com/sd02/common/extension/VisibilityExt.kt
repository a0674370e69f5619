package com.sd02.common.extension

import android.view.View

/** true shows the view, false makes it INVISIBLE (it keeps its space). */
fun View.setVisible(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.INVISIBLE
}

/** The call form of [View.setVisible]. */
@JvmName("setVisibleOf")
fun setVisible(view: View, visible: Boolean) {
    view.setVisible(visible)
}

/** The call form of [View.setGone]: true shows the view, false hides it (GONE). */
fun setGone(view: View, visible: Boolean) {
    view.setGone(visible)
}

/** [this] dp in pixels. */
val Int.dp: Int
    get() = getDp(this)
