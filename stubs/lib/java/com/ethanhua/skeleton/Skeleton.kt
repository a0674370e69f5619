// Stand-in for Skeleton (com.ethanhua:skeleton), which Maven Central does not serve.
package com.ethanhua.skeleton

import androidx.recyclerview.widget.RecyclerView

object Skeleton {
    @JvmStatic
    fun bind(recyclerView: RecyclerView): RecyclerViewSkeletonScreen.Builder = RecyclerViewSkeletonScreen.Builder(recyclerView)
}
