package com.sd02.dobhallv.widgets

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.sd02.common.extension.getDp

/** Gaps of the filter popups' 3-column grids: 10dp between columns and between rows. */
private fun gridOffsets(outRect: Rect, view: View, parent: RecyclerView) {
    val position = parent.getChildAdapterPosition(view)
    val spanCount = (parent.layoutManager as? GridLayoutManager)?.spanCount ?: 1
    val gap = getDp(10)
    val column = position % spanCount
    // Each column gives up the same share of the gaps, so the cells stay equally wide.
    outRect.left = column * gap / spanCount
    outRect.right = gap - (column + 1) * gap / spanCount
    outRect.top = if (position >= spanCount) gap else 0
}

class FilterDayItemDecoration : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        gridOffsets(outRect, view, parent)
    }
}

class JieSuanItemDecoration : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        gridOffsets(outRect, view, parent)
    }
}

class WinOrLossItemDecoration : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        gridOffsets(outRect, view, parent)
    }
}
