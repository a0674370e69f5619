package com.sd02.dobhallv

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.sd02.common.extension.getDp

/** Spacing of GameList2Activity's three-column game grid: 6dp around each cell. */
class GameGridItemDecoration : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.set(getDp(3), getDp(3), getDp(3), getDp(3))
    }
}

/** Spacing of the platform page's three-column game grid: 18dp across a row (GameHolder sizes its cells so). */
class GamesItemDecoration : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.set(getDp(3), getDp(3), getDp(3), getDp(3))
    }
}
