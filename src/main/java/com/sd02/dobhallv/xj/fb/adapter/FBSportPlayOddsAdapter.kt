/*
 * Lists the options of a market block with their odds and turns a tap into a bet event. The
 * market, match and team names are read from fields already set on the option, as
 * FBMatchDetailActivity.show sets them. Each tap builds a new FBBetMatchInfoBean.
 */
package com.sd02.dobhallv.xj.fb.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.sd02.dobhallv.R
import com.sd02.dobhallv.xj.HomeSportEvent
import com.sd02.dobhallv.xj.StringUtils
import com.sd02.dobhallv.xj.fb.data.FBBetMatchInfoBean
import com.sd02.dobhallv.xj.pm.data.MgBean

/** The options of one block of a match's detail; a tap picks a parlay leg on 串关 (2) and opens a single bet elsewhere. */
class FBSportPlayOddsAdapter(layoutResId: Int, private val menuType: Int) :
    BaseQuickAdapter<MgBean.MksBean.OpBean, BaseViewHolder>(layoutResId) {

    init {
        setOnItemClickListener { _, _, position ->
            val op = data[position]
            val info = FBBetMatchInfoBean()
            info.marketId = op.marketId
            info.matchId = op.matchId
            info.type = op.ty
            info.typeName = op.title
            info.name = op.nm
            info.matchName = op.matchName
            // opId also takes the market id, as in the list row's cell.
            info.opId = op.marketId
            if (menuType == 2) HomeSportEvent.onFBSeriesBetEvent.value = info
            else HomeSportEvent.onFBNormalBetEvent.value = info
        }
    }

    override fun convert(holder: BaseViewHolder, item: MgBean.MksBean.OpBean) {
        // Odds are shown as od minus one, rounded half up to two decimals: od 1.85 gives "0.85".
        holder.setText(R.id.tvName, item.nm)
            .setText(R.id.tvOdds, StringUtils.getRoundTwo(item.od - 1))
    }
}
