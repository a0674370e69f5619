// Stand-in for hongyang FlowLayout's FlowLayout (com.zhy.view.flowlayout, not served by Maven Central).
package com.zhy.view.flowlayout

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup

/** Lays its children out in rows, starting a new row where the next child does not fit. */
open class FlowLayout(context: Context, attrs: AttributeSet?) : ViewGroup(context, attrs) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
        var x = 0
        var y = 0
        var rowHeight = 0
        var widest = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == GONE) continue
            measureChild(child, widthMeasureSpec, heightMeasureSpec)
            // This stub does not count child margins and sets children edge to edge, unlike the
            // library's FlowLayout, which keeps each tag's margins.
            if (x > 0 && x + child.measuredWidth > maxWidth) {
                y += rowHeight
                x = 0
                rowHeight = 0
            }
            x += child.measuredWidth
            widest = maxOf(widest, x)
            rowHeight = maxOf(rowHeight, child.measuredHeight)
        }
        setMeasuredDimension(
            resolveSize(widest + paddingLeft + paddingRight, widthMeasureSpec),
            resolveSize(y + rowHeight + paddingTop + paddingBottom, heightMeasureSpec)
        )
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val maxWidth = r - l - paddingLeft - paddingRight
        var x = 0
        var y = 0
        var rowHeight = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == GONE) continue
            if (x > 0 && x + child.measuredWidth > maxWidth) {
                y += rowHeight
                x = 0
                rowHeight = 0
            }
            child.layout(paddingLeft + x, paddingTop + y, paddingLeft + x + child.measuredWidth, paddingTop + y + child.measuredHeight)
            x += child.measuredWidth
            rowHeight = maxOf(rowHeight, child.measuredHeight)
        }
    }
}
