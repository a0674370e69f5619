/*
 * Lists matches in a side panel, one row per match, showing the league name, both teams' logos and
 * names, a score, and a mark on the chosen match. Team data is bound only when ts holds at least
 * two teams, with the first team on the left. The score is taken from the nsg entries, and the
 * mark follows the id given to setSelectMid.
 */
package com.sd02.dobhallv.xj.fb.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.sd02.dobhallv.utils.GlideUtil
import com.sd02.dobhallv.xj.ListUtil
import com.sd02.dobhallv.xj.fb.data.FBMatchDetailBean
import com.sd02.ydgjv.R

import java.util.ArrayList

/**
 * 足球侧滑显示同类型滚球赛事类型
 */
class FBSportSameGroupMatchAdapter : BaseQuickAdapter<FBMatchDetailBean, BaseViewHolder> {
    /**
     * Id of the marked match; it stays 0 until setSelectMid is called.
     */
    private var selectId: Int = 0
    constructor(layoutResId: Int) : super(layoutResId)

    constructor(
        layoutResId: Int,
        data: ArrayList<FBMatchDetailBean>,
    ) : super(layoutResId, data)
    /**
     * Only stores the id, so rows show the change at their next bind and the caller has to refresh
     * the list.
     */
    fun setSelectMid(selectId: Int) {
       this.selectId = selectId
    }
    override fun convert(
        baseViewHolder: BaseViewHolder,
        matchBean: FBMatchDetailBean,
    ) {
        baseViewHolder.getView<TextView>(R.id.title_sport_name).setText(matchBean.lg.na)

        val ivLeftTeam = baseViewHolder.getView<ImageView>(R.id.ivLeftTeam)
        val ivRightTeam = baseViewHolder.getView<ImageView>(R.id.ivRightTeam)
        val tvLeftName = baseViewHolder.getView<TextView>(R.id.tvLeftName)
        val tvRightName = baseViewHolder.getView<TextView>(R.id.tvRightName)
        val tvMatchScore = baseViewHolder.getView<TextView>(R.id.tvMatchScore)

        if (ListUtil.isNotEmpty(matchBean.ts) && matchBean.ts.size >= 2) {
            val iconLeft = matchBean.ts[0].lurl
            val iconRight = matchBean.ts[1].lurl
            GlideUtil.loadOriginalImg(ivRightTeam, iconRight, 0, 0, 0, com.sd02.dobhallv.R.mipmap.icon_default_logo)
            GlideUtil.loadOriginalImg(ivLeftTeam, iconLeft, 0, 0, 0, com.sd02.dobhallv.R.mipmap.icon_default_logo)
            tvLeftName.text = matchBean.ts[0].na
            tvRightName.text = matchBean.ts[1].na
        }
        val nsg = matchBean.nsg
        // A match without a score shows the layout's "VS", also on a row that showed another score.
        tvMatchScore.text = "VS"
        if (ListUtil.isNotEmpty(nsg)) {
            val nsgSize = nsg.size
            for (a in 0 until nsgSize) {
                // An entry counts only when pe % 1000 is 1, tyg is 5 and it holds two scores, and
                // if several qualify the last one wins. For example, pe 1001, tyg 5 and sc [2.0,
                // 1.0] show "2 - 1", because toInt drops the decimals.
                if (nsg[a].pe % 1000 == 1 && nsg[a].tyg == 5 && nsg[a].sc.size >= 2) {
                    tvMatchScore.text = "${nsg[a].sc[0].toInt()} - ${nsg[a].sc[1].toInt()}"
                }
            }
        }
        val iconSelect: ImageView = baseViewHolder.getView(com.sd02.dobhallv.R.id.icon_match_select)
        // INVISIBLE rather than GONE keeps the icon's space, so marked and unmarked rows share one
        // layout.
        if (matchBean.id == selectId){
            //被选中
            iconSelect.visibility=View.VISIBLE
        }else{
            //取消被选中
            iconSelect.visibility=View.INVISIBLE
        }
    }
}
