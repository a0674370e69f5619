/*
 * Binds the top level of the champion odds list. Each row shows a league name (onTn) and a
 * vertical list of its hps entries drawn by SportHomeChampionMatchChildAdapter. The pool from
 * setViewPool goes both to that child adapter, for its grids, and to the row's own list. A tap on
 * the header hides or shows the child list and turns the arrow.
 */
package com.sd02.dobhallv.xj.pm.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.sd02.common.extension.delayClick
import com.sd02.dobhallv.R
import com.sd02.dobhallv.xj.XjBaseAdapter
import com.sd02.dobhallv.xj.pm.data.PmMatchListBean

/**
 * 体育 - 冠军盘口 - 适配器
 */
class SportHomeChampionMatchParentAdapter : XjBaseAdapter<PmMatchListBean, SportHomeChampionMatchParentAdapter.SportHomeChampionMatchParentHolder>(R.layout.item_sport_champion_parent) {
    /**
     * A recycled view pool shared with every nested list. It is null until setViewPool is called.
     */
    private var recycledViewPool: RecyclerView.RecycledViewPool? = null

    fun setViewPool(recycledViewPool: RecyclerView.RecycledViewPool?) {
        this.recycledViewPool = recycledViewPool
    }

    override fun convert(baseViewHolder: SportHomeChampionMatchParentHolder, listBean: PmMatchListBean) {
        baseViewHolder.tvParentName?.text = listBean.onTn
        baseViewHolder.recChildFirst?.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        val firstAdapter = SportHomeChampionMatchChildAdapter()
        // The pool is passed before the adapter is attached, so the child adapter's first convert
        // calls already see it.
        firstAdapter.setViewPool(recycledViewPool)
        baseViewHolder.recChildFirst?.adapter = firstAdapter
        baseViewHolder.recChildFirst?.setRecycledViewPool(recycledViewPool)
        // The child adapter gets the league's hps list as its data, one row per HpsBean.
        firstAdapter.setNewInstance(listBean.hps)
        // 点击父标题展开或收起子列表
        baseViewHolder.clParent.delayClick {
            // Expanded state is kept only in the child list's visibility. VISIBLE counts as
            // expanded, so a tap hides it and turns the arrow to 180°; otherwise it shows the list
            // and sets the arrow to 0°.
            val expanded = baseViewHolder.recChildFirst.visibility == View.VISIBLE
            baseViewHolder.recChildFirst.visibility = if (expanded) View.GONE else View.VISIBLE
            baseViewHolder.ivArrow.rotation = if (expanded) 180f else 0f
        }
    }

    override fun onViewRecycled(holder: SportHomeChampionMatchParentHolder) {
        super.onViewRecycled(holder)
        // Detaching the child adapter when the row is recycled means the next convert attaches a
        // new one.
        holder.recChildFirst?.adapter = null
    }

    class SportHomeChampionMatchParentHolder(view: View) : BaseViewHolder(view) {
        val clParent: ConstraintLayout = view.findViewById(com.sd02.ydgjv.R.id.clParent)
        val tvParentName: TextView = view.findViewById(R.id.tvParentName)
        val ivArrow: ImageView = view.findViewById(com.sd02.ydgjv.R.id.ivArrow)
        val recChildFirst: RecyclerView = view.findViewById(R.id.recChildFirst)
    }


}
