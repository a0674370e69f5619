/*
 * Each bind first drops the odds observers of the holder's previous binding, then rebuilds both
 * option columns from scratch. Every new cell is coloured from Constants.FBMSERIESLIST and
 * subscribed to its LiveDataBus key, and the holder records each subscription so that the next
 * bind can remove it. An odds change recolours the cell and plays an up or down animation for
 * three seconds. On the parlay tab, a tap also rebinds the row, so that its cells read the parlay
 * list again.
 */
package com.sd02.dobhallv.xj.fb.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.airbnb.lottie.LottieAnimationView
import com.chad.library.adapter.base.entity.node.BaseNode
import com.chad.library.adapter.base.provider.BaseNodeProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.sd02.dobhallv.R
import com.sd02.dobhallv.config.Constants
import com.sd02.dobhallv.xj.DateFormatUtils
import com.sd02.dobhallv.xj.HomeSportEvent
import com.sd02.dobhallv.xj.LiveDataBus
import com.sd02.dobhallv.xj.ResUtil
import com.sd02.dobhallv.xj.StringUtils
import com.sd02.dobhallv.xj.fb.data.FBBetMatchInfoBean
import com.sd02.dobhallv.xj.fb.data.FBHomeListBean.RecordsBean
import com.sd02.dobhallv.xj.fb.data.FBHomeListBean.RecordsBean.MgBean.MksBean.OpBean
import java.util.Date

/**
 * A match row of the FB list: teams, clock or start time, score, and the first two market groups
 * with two options each. A tap on an option picks a parlay leg on 串关 and opens a single bet
 * elsewhere; a tap on the teams opens the match. The options follow the odds the list pushes
 * under "market id + option type".
 */
class HomeFBNormalMatchChildProvider(private val owner: LifecycleOwner) : BaseNodeProvider() {
    /**
     * Must equal the type HomeFBNormalListAdapter.getItemType returns for match rows.
     */
    override val itemViewType: Int = 1

    override val layoutId: Int = R.layout.item_home_fb_normal_match

    /**
     * Uses its own holder class so that a binding can keep its node and its observers; convert
     * returns early for any other holder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder =
        NormalListChildViewHolder(LayoutInflater.from(context).inflate(layoutId, parent, false))

    override fun convert(holder: BaseViewHolder, item: BaseNode) {
        if (item !is HomeFBNormalMatchChildNode || holder !is NormalListChildViewHolder) return
        val record = item.childData ?: return
        holder.itemData = item
        holder.tvHome.text = record.ts?.getOrNull(0)?.na
        holder.tvAway.text = record.ts?.getOrNull(1)?.na
        // The score is shown only when sc has at least two values, e.g. 1 and 0 give "1 - 0";
        // otherwise it is blank.
        holder.tvScore.text = record.sc?.takeIf { it.size >= 2 }?.let { "${it[0]} - ${it[1]}" } ?: ""
        holder.updateTime()
        // The listener is replaced on each bind, so it posts the record of the current binding.
        holder.llTeams.setOnClickListener { HomeSportEvent.onFBDetailEvent.value = record }

        // Must run before the columns are rebuilt; otherwise the removed cells' observers would
        // stay registered on the bus and keep updating views that are no longer shown.
        holder.clearObservers()
        val columns = listOf(holder.tvPlayFirst to holder.llOddsFirst, holder.tvPlaySecond to holder.llOddsSecond)
        columns.forEachIndexed { index, (title, column) ->
            column.removeAllViews()
            // Group 0 feeds the first column and group 1 the second; a missing group leaves its
            // column untitled and empty.
            val mg = record.mg?.getOrNull(index)
            title.text = mg?.nm
            val market = mg?.mks?.firstOrNull() ?: return@forEachIndexed
            // Options named 和 are skipped and at most two remain, e.g. the options home, 和 and
            // away leave home and away.
            market.op?.filter { it.nm != "和" }?.take(2)?.forEach { op ->
                op.id = market.id
                column.addView(cell(holder, column, record, mg.nm, op))
            }
        }
    }

    private fun cell(holder: NormalListChildViewHolder, parent: ViewGroup, record: RecordsBean, groupName: String?, op: OpBean): View {
        val view = LayoutInflater.from(context).inflate(R.layout.item_fb_sport_odd_ll, parent, false)
        val tvName = view.findViewById<TextView>(R.id.tvAllHandicapFirstTop)
        val tvOdds = view.findViewById<TextView>(R.id.tvAllHandicapFirstBottom)
        val layout = view.findViewById<ConstraintLayout>(R.id.flHomeWinOdds)
        val state = view.findViewById<LottieAnimationView>(R.id.ivAllHandicapFirstState)
        view.findViewById<ImageView>(R.id.ivAllHandicapTopLock).visibility = View.GONE
        tvName.text = op.nm
        tvOdds.text = StringUtils.getRoundTwo(op.od - 1)
        // A cell counts as picked when the parlay list holds an entry under this market id whose
        // type equals the option's type.
        val picked = Constants.FBMSERIESLIST[op.id.toString()]?.type == op.ty
        layout.background = ResUtil.getDrawable(if (picked) R.drawable.shape_ae8d45_r5 else R.drawable.shape_ededed_stroke_r5)
        tvName.setTextColor(ResUtil.getColor(if (picked) R.color.white else R.color.color_888888))
        tvOdds.setTextColor(ResUtil.getColor(if (picked) R.color.white else R.color.color_202020))

        // Holds the last odds this cell showed, kept per cell, so each push is compared with what
        // is on screen rather than with op.od.
        var shown = op.od
        val observer = Observer<OpBean> { live ->
            if (live.od == shown) return@Observer
            val up = live.od > shown
            shown = live.od
            tvOdds.text = StringUtils.getRoundTwo(live.od - 1)
            tvOdds.setTextColor(ResUtil.getColor(if (up) R.color.color_CC3333 else R.color.color_57B557))
            state.visibility = View.VISIBLE
            state.setAnimation(if (up) "ty_tri_up.json" else "ty_tri_down.json")
            state.playAnimation()
            // After 3000 ms the text colour returns to the picked or unpicked colour fixed when
            // the cell was inflated, and the arrow hides.
            tvOdds.postDelayed({
                tvOdds.setTextColor(ResUtil.getColor(if (picked) R.color.white else R.color.color_202020))
                state.visibility = View.GONE
            }, 3000)
        }
        // The key is the option id, which here holds the market id, followed by the option type:
        // id 5001 with type 1 gives "50011".
        holder.observe("" + op.id + op.ty, observer, owner)

        layout.setOnClickListener {
            val info = FBBetMatchInfoBean()
            info.marketId = op.id
            info.matchId = record.id
            info.type = op.ty
            info.typeName = groupName
            info.name = op.nm
            info.matchName = "${record.ts?.getOrNull(0)?.na} vs ${record.ts?.getOrNull(1)?.na}"
            info.opId = op.id
            // The tab is read from the adapter at tap time, not at bind time, so a tab change
            // takes effect without a rebind.
            if ((getAdapter() as? HomeFBNormalListAdapter)?.menuType == 2) {
                HomeSportEvent.onFBSeriesBetEvent.value = info
                // Rebinds the row after the event is posted, so its cells read the parlay list
                // again; bindingAdapterPosition is the row's current place in the list.
                getAdapter()?.notifyItemChanged(holder.bindingAdapterPosition)
            } else {
                HomeSportEvent.onFBNormalBetEvent.value = info
            }
        }
        return view
    }

    /**
     * Holds the row's views and the bus subscriptions made by its current binding.
     */
    class NormalListChildViewHolder(view: View) : BaseViewHolder(view) {
        var itemData: HomeFBNormalMatchChildNode? = null
        val llTeams: LinearLayout = view.findViewById(R.id.llTeams)
        val tvHome: TextView = view.findViewById(R.id.tvHomeName)
        val tvAway: TextView = view.findViewById(R.id.tvAwayName)
        val tvScore: TextView = view.findViewById(R.id.tvMatchScore)
        val tvTime: TextView = view.findViewById(R.id.tvMatchTime)
        val tvPlayFirst: TextView = view.findViewById(R.id.tvPlayFirst)
        val tvPlaySecond: TextView = view.findViewById(R.id.tvPlaySecond)
        val llOddsFirst: LinearLayout = view.findViewById(R.id.llOddsFirst)
        val llOddsSecond: LinearLayout = view.findViewById(R.id.llOddsSecond)
        /**
         * Stores each bus key with its observer, so that every observer can be removed from the
         * same LiveData it joined.
         */
        private val observers = ArrayList<Pair<String, Observer<OpBean>>>()

        /** Shows the running clock of a live match, or the start time of one to come. */
        fun updateTime() {
            val record = itemData?.childData ?: return
            // displayTime is used when present; otherwise bt, read as epoch milliseconds, is shown
            // as month-day hour:minute.
            tvTime.text = record.displayTime ?: DateFormatUtils.formatDateMMDDHHMM(Date(record.bt))
        }

        fun observe(key: String, observer: Observer<OpBean>, owner: LifecycleOwner) {
            // Observers follow owner's lifecycle, so they also stop when the owner is destroyed,
            // not only through clearObservers.
            LiveDataBus.get().with(key, OpBean::class.java).observe(owner, observer)
            observers.add(key to observer)
        }

        /** The row is bound again: its old options stop following the odds. */
        fun clearObservers() {
            observers.forEach { (key, observer) -> LiveDataBus.get().with(key, OpBean::class.java).removeObserver(observer) }
            observers.clear()
        }
    }
}
