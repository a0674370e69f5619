/*
 * Binds the middle level of the champion list. Each row shows one HpsBean's deadline and name, and
 * holds a two-column grid of its ol options drawn by SportHomeChampionMatchSecondChildAdapter. A
 * view pool set through setViewPool is handed to every inner grid, and recycling a row detaches
 * that grid's adapter.
 */
package com.sd02.dobhallv.xj.pm.adapter

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.sd02.dobhallv.R
import com.sd02.dobhallv.xj.DateFormatUtils
import com.sd02.dobhallv.xj.NoScrollRecyclerView
import com.sd02.dobhallv.xj.StringUtils
import com.sd02.dobhallv.xj.XjBaseAdapter
import com.sd02.dobhallv.xj.pm.data.HpsBean
import java.util.Date

class SportHomeChampionMatchChildAdapter: XjBaseAdapter<HpsBean, SportHomeChampionMatchChildAdapter.SportHomeChampionMatchChildHolder>(R.layout.item_sport_champin_child_first) {
    private var recycledViewPool: RecyclerView.RecycledViewPool? = null

    /**
     * Set this before rows bind, because convert reads the field at bind time. With null, each
     * inner grid keeps its own pool.
     */
    fun setViewPool(recycledViewPool: RecyclerView.RecycledViewPool?) {
        this.recycledViewPool = recycledViewPool
    }

    override fun convert(baseViewHolder: SportHomeChampionMatchChildHolder, hpsBean: HpsBean) {
        // hmgt is parsed to a long, used as epoch milliseconds for a Date, formatted to year,
        // month, day, hour and minute, and then followed by " 截止".
        baseViewHolder.tvTime?.text =
            DateFormatUtils.formatDateYYMMDDHHMM(Date(StringUtils.formatStringToLong(hpsBean?.hmgt))) + " 截止"
        baseViewHolder.tvChildName?.text = hpsBean?.hps
        // Each bind makes a new layout manager and adapter, so nothing from the item bound here
        // before carries over into the grid.
        baseViewHolder.recChildSecond?.layoutManager = GridLayoutManager(context, 2, RecyclerView.VERTICAL, false)
        baseViewHolder.recChildSecond?.setHasFixedSize(true)
        val secondAdapter = SportHomeChampionMatchSecondChildAdapter()
        baseViewHolder.recChildSecond?.adapter = secondAdapter
        // setNewInstance hands hpsBean.ol to the grid as its data list.
        secondAdapter.setNewInstance(hpsBean.ol)
        baseViewHolder.recChildSecond?.setRecycledViewPool(recycledViewPool)
    }

    override fun onViewRecycled(holder: SportHomeChampionMatchChildHolder) {
        super.onViewRecycled(holder)
        // Dropping the inner adapter when the row is recycled leaves the grid empty until the next
        // convert attaches a fresh one.
        holder.recChildSecond?.adapter = null
    }

    class SportHomeChampionMatchChildHolder(view: View) : BaseViewHolder(view) {
        val tvTime: TextView = view.findViewById(com.sd02.ydgjv.R.id.tvTime)
        val tvChildName: TextView = view.findViewById(R.id.tvChildName)
        val recChildSecond: NoScrollRecyclerView = view.findViewById(R.id.recChildSecond)
    }


}
