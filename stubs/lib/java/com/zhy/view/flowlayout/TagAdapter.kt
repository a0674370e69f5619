// Stand-in for hongyang FlowLayout's TagAdapter (com.zhy.view.flowlayout, not served by Maven Central).
package com.zhy.view.flowlayout

import android.view.View

/** Makes a tag view for each item of [datas]; [notifyDataChanged] redraws the tags from the list as it is now. */
abstract class TagAdapter<T>(private val datas: List<T>) {
    internal var layout: TagFlowLayout? = null

    abstract fun getView(parent: FlowLayout, position: Int, t: T): View

    internal fun count(): Int = datas.size

    internal fun viewAt(parent: FlowLayout, position: Int): View = getView(parent, position, datas[position])

    fun notifyDataChanged() {
        layout?.showTags()
    }
}
