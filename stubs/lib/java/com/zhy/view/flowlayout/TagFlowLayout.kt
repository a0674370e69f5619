// Stand-in for hongyang FlowLayout's TagFlowLayout (com.zhy.view.flowlayout, not served by Maven Central).
package com.zhy.view.flowlayout

import android.content.Context
import android.util.AttributeSet

/** A FlowLayout whose children are the tags of its [adapter]. */
class TagFlowLayout(context: Context, attrs: AttributeSet?) : FlowLayout(context, attrs) {
    private var tagAdapter: TagAdapter<*>? = null

    var adapter: TagAdapter<*>
        get() = tagAdapter!!
        set(value) {
            tagAdapter = value
            value.layout = this
            showTags()
        }

    internal fun showTags() {
        removeAllViews()
        val adapter = tagAdapter ?: return
        for (i in 0 until adapter.count()) addView(adapter.viewAt(this, i))
    }
}
