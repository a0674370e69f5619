// Stand-in for Skeleton (com.ethanhua:skeleton), which Maven Central does not serve.
package com.ethanhua.skeleton

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/** Shows [count] rows of a placeholder layout in the list in place of its adapter, until hide(). */
class RecyclerViewSkeletonScreen private constructor(
    private val recyclerView: RecyclerView,
    private val actualAdapter: RecyclerView.Adapter<*>?,
    private val layoutId: Int,
    private val count: Int
) : SkeletonScreen {

    private val skeletonAdapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(layoutId, parent, false)) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}

        override fun getItemCount(): Int = count
    }

    override fun show() {
        recyclerView.adapter = skeletonAdapter
    }

    override fun hide() {
        // The real adapter comes back only while the placeholder adapter is still set, so an
        // adapter set in the meantime stays; the library puts the real adapter back regardless.
        if (recyclerView.adapter === skeletonAdapter) recyclerView.adapter = actualAdapter
    }

    class Builder(private val recyclerView: RecyclerView) {
        private var adapter: RecyclerView.Adapter<*>? = null
        private var layoutId = 0
        private var count = 10
        private var shimmer = true

        fun adapter(adapter: RecyclerView.Adapter<*>): Builder {
            this.adapter = adapter
            return this
        }

        /** The moving shine over the rows; the stand-in draws none. */
        fun shimmer(shimmer: Boolean): Builder {
            this.shimmer = shimmer
            return this
        }

        fun load(layoutId: Int): Builder {
            this.layoutId = layoutId
            return this
        }

        fun count(count: Int): Builder {
            this.count = count
            return this
        }

        fun show(): RecyclerViewSkeletonScreen =
            RecyclerViewSkeletonScreen(recyclerView, adapter, layoutId, count).also { it.show() }
    }
}
