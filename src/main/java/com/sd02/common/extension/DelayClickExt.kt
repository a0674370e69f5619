package com.sd02.common.extension

import android.view.View

/** Runs [block] with [view] on its clicks, ignoring a click that comes too soon after the last one (see View.delayClick). */
fun delayClick(view: View, block: (View) -> Unit) {
    view.delayClick { v: View -> block(v) }
}
