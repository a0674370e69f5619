// Stand-in for zhpanvip BannerViewPager's page adapter (com.zhpan.bannerview, not served by Maven Central).
package com.zhpan.bannerview

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/** Makes each page from [getLayoutId] and fills it with [bindData]. */
abstract class BaseBannerAdapter<T> : RecyclerView.Adapter<BaseViewHolder<T>>() {
    internal var list: List<T> = emptyList()

    abstract fun bindData(holder: BaseViewHolder<T>, data: T, position: Int, pageSize: Int)

    abstract fun getLayoutId(viewType: Int): Int

    override fun getItemCount(): Int = list.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<T> =
        BaseViewHolder(LayoutInflater.from(parent.context).inflate(getLayoutId(viewType), parent, false).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        })

    override fun onBindViewHolder(holder: BaseViewHolder<T>, position: Int) =
        bindData(holder, list[position], position, list.size)
}
