/*
 * Binds rows of matches from one group. Each row shows the league name, the first logo of each
 * team, the team names, the S1 score, a time text and a marker on the match whose mid equals
 * selectMid. For a started match in csid "1" or "2", convert stores a Handler on the bean that
 * redraws the time text when it gets a message. The time view's tag ties that text to the bean it
 * currently shows. setSelectMid only stores the id and does not notify the adapter, so rows change
 * only after they are bound again.
 */
package com.sd02.dobhallv.xj.pm.adapter

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.sd02.dobhallv.base.loadUrl
import com.sd02.dobhallv.config.Constants
import com.sd02.dobhallv.xj.DateFormatUtils
import com.sd02.dobhallv.xj.ListUtil
import com.sd02.dobhallv.xj.SportStrUtils
import com.sd02.dobhallv.xj.StringUtils
import com.sd02.dobhallv.xj.pm.data.SportMatchListBean
import com.sd02.ydgjv.R
import java.util.Date

class SportSameGroupMatchAdapter : BaseQuickAdapter<SportMatchListBean, BaseViewHolder> {

    /**
     * The mid of the highlighted match. Matches whose mid is equal to it show the select icon.
     */
    private var selectMid: String? = null

    constructor(layoutResId: Int) : super(layoutResId)

    constructor(layoutResId: Int, data: ArrayList<SportMatchListBean>) : super(layoutResId, data)

    fun setSelectMid(selectMid: String?) {
        this.selectMid = selectMid
    }

    override fun convert(baseViewHolder: BaseViewHolder, matchBean: SportMatchListBean) {
        baseViewHolder.getView<TextView>(R.id.title_sport_name).text = matchBean.tn

        val ivLeftTeam = baseViewHolder.getView<ImageView>(R.id.ivLeftTeam)
        val ivRightTeam = baseViewHolder.getView<ImageView>(R.id.ivRightTeam)
        val tvLeftName = baseViewHolder.getView<TextView>(R.id.tvLeftName)
        val tvRightName = baseViewHolder.getView<TextView>(R.id.tvRightName)
        val tvMatchScore = baseViewHolder.getView<TextView>(R.id.tvMatchScore)
        // Only the first entry of mhlu and malu is used, joined to IMAGE_SPORT_URL_PM with "/".
        // icon_default_logo shows while loading and on error.
        if (ListUtil.isNotEmpty(matchBean.mhlu)) {
            ivLeftTeam.loadUrl("${Constants.IMAGE_SPORT_URL_PM}/${matchBean.mhlu?.get(0)}", loadingImage = com.sd02.dobhallv.R.mipmap.icon_default_logo, errorImage = com.sd02.dobhallv.R.mipmap.icon_default_logo)
        }
        if (ListUtil.isNotEmpty(matchBean.malu)) {
            ivRightTeam.loadUrl("${Constants.IMAGE_SPORT_URL_PM}/${matchBean.malu?.get(0)}", loadingImage = com.sd02.dobhallv.R.mipmap.icon_default_logo, errorImage = com.sd02.dobhallv.R.mipmap.icon_default_logo)
        }
        tvLeftName.text = matchBean.mhn
        tvRightName.text = matchBean.man
        // 处理比分文本
        val msc: MutableList<String> = matchBean.msc
        // A match without an S1 entry shows no score, not the one last bound to this row.
        tvMatchScore.text = ""
        if (ListUtil.isNotEmpty(msc)) {
            for (i in msc.indices) {
                val mscS = msc[i]
                // Each msc entry has the form key|value. For example, "S1|2:1" splits into "S1"
                // and "2:1", then into "2" and "1", and shows "2 - 1". Only the first S1 entry is
                // used, because of the break.
                val mscItems = mscS.split("\\|".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                if ("S1" == mscItems[0]) {
                    val score = mscItems[1].split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    tvMatchScore.text = score[0] + " - " + score[1]
                    break
                }
            }
        }
        // 处理时间文本
        val tvMatchTime = baseViewHolder.getView<TextView>(com.sd02.dobhallv.R.id.tv_match_time)
        // The text keeps the bean it shows on its tag, so the handler of a bean bound here before
        // leaves it alone.
        tvMatchTime.tag = matchBean
        // An mmp of "0" takes the start-time branch, which formats mgt as month, day, hour and
        // minute. Any other value shows a match time built by SportStrUtils.
        if (matchBean.mmp != "0") {
            // For csid "1" and "2" the clock counts up. The handler is stored on the bean so
            // messages sent to it redraw this text while it still shows the bean.
            if (matchBean.csid == "1" || matchBean.csid == "2") { // 正计时
                // The handler below repeats this call, so each message redraws the text from the
                // bean's current mst.
                val time = SportStrUtils.getTime(matchBean, StringUtils.getMatchTime(matchBean.mst))
                tvMatchTime.text = time
                // Looper.myLooper() is non-null only on a thread with a looper, which convert
                // needs here. The handler posts to that same thread.
                matchBean.handler = object : Handler(Looper.myLooper()!!) {
                    override fun handleMessage(msg: Message) {
                        super.handleMessage(msg)
                        // The comparison is by identity. Once the view is rebound to another bean,
                        // this handler no longer writes to it.
                        if (tvMatchTime.tag !== matchBean) return
                        tvMatchTime.text = SportStrUtils.getTime(matchBean, StringUtils.getMatchTime(matchBean.mst))
                    }
                }
            } else {
                // For sports other than csid "1" and "2", SportStrUtils.getTime gets an empty time
                // string and no handler is made.
                tvMatchTime.text = SportStrUtils.getTime(matchBean, "")
            }
        } else { // 即将开赛
            tvMatchTime.text = DateFormatUtils.formatDateMMDDHHMM(Date(StringUtils.formatStringToLong(matchBean.mgt)))
        }
        val ivSelect = baseViewHolder.getView<ImageView>(com.sd02.dobhallv.R.id.icon_match_select)
        // The match is plain string equality, so a null selectMid also marks beans whose mid is
        // null.
        if (matchBean.mid == selectMid) {
            ivSelect.visibility = View.VISIBLE
        } else {
            ivSelect.visibility = View.INVISIBLE
        }

    }
}
