package com.sd02.dobhallv

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.sd02.common.extension.getDp

/** Spacing of the horizontal tab row of the activities/tasks page: 12dp at both ends, 8dp between tabs. */
class TabItemDecoration : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        val last = (parent.adapter?.itemCount ?: 0) - 1
        outRect.left = if (position == 0) getDp(12) else getDp(8)
        outRect.right = if (position == last) getDp(12) else 0
    }
}

/** Spacing of the activity and task rows: 12dp at the sides, 10dp above each row and below the last. */
class ListItemDecoration : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        val last = (parent.adapter?.itemCount ?: 0) - 1
        outRect.set(getDp(12), getDp(10), getDp(12), if (position == last) getDp(10) else 0)
    }
}
