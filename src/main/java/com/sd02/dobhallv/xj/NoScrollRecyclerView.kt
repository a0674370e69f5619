package com.sd02.dobhallv.xj

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView

/** A list inside another list: it takes the height of all its rows and does not scroll itself. */
class NoScrollRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
    RecyclerView(context, attrs, defStyle) {

    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(Int.MAX_VALUE shr 2, MeasureSpec.AT_MOST))
    }
}
