package com.sd02.dobhallv.xj.fb.view

import android.app.Activity
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lxj.xpopup.core.BottomPopupView
import com.sd02.common.extension.toast
import com.sd02.dobhallv.R
import com.sd02.dobhallv.config.Constants
import com.sd02.dobhallv.xj.HomeSportEvent
import com.sd02.dobhallv.xj.StringUtils
import com.sd02.dobhallv.xj.fb.adapter.FBSportSeriesPopItemAdapter
import com.sd02.dobhallv.xj.fb.data.FBBetMatchBean
import com.sd02.dobhallv.xj.fb.data.FBSeriesMutiBean
import com.sd02.dobhallv.xj.fb.fragment.HomeFBFragment

/**
 * The parlay slip: the legs (each with the pick it answers, found by market id), then a stake
 * field per parlay kind; the total stake follows the fields. 投注 hands the rows on, 清空 drops
 * all picks.
 */
class FBSportSeriesPopup(
    activity: Activity,
    private val match: FBBetMatchBean,
    private val fragment: HomeFBFragment
) : BottomPopupView(activity) {
    private var listener: OnSeriesClearMatchListener? = null
    private val rows = ArrayList<FBSeriesMutiBean>()

    interface OnSeriesClearMatchListener {
        fun onSeriesClean()
        fun onBet(totalPrice: Double, sportMatchLastBean: List<FBSeriesMutiBean>?)
        fun onDismiss()
    }

    fun setOnSeriesClearMatchListener(listener: OnSeriesClearMatchListener) {
        this.listener = listener
    }

    override fun getImplLayoutId(): Int = R.layout.pop_fb_series_bet

    override fun onCreate() {
        match.bms.filter { it.op != null }.forEach { bms ->
            bms.fbBetMatchInfoBean = Constants.FBMSERIESLIST[bms.mid.toString()] ?: return@forEach
            rows.add(FBSeriesMutiBean(bms))
        }
        match.sos.forEach { rows.add(FBSeriesMutiBean(it)) }
        findViewById<TextView>(R.id.tvSeriesTitle).text = "串关投注 (${rows.count { it.itemType == 1 }})"
        val recycler = findViewById<RecyclerView>(R.id.recSeries)
        recycler.layoutManager = LinearLayoutManager(context)
        recycler.adapter = FBSportSeriesPopItemAdapter(rows, false, fragment)
        val tvTotal = findViewById<TextView>(R.id.tvTotalPrice)
        tvTotal.text = StringUtils.getRoundTwo(0.0)
        fragment.observe(HomeSportEvent.fbMoneyChangeEvent) { tvTotal.text = StringUtils.getRoundTwo(total()) }
        findViewById<TextView>(R.id.tvBet).setOnClickListener {
            if (total() <= 0) {
                toast("请输入投注金额")
                return@setOnClickListener
            }
            listener?.onBet(total(), rows)
        }
        findViewById<TextView>(R.id.tvClean).setOnClickListener {
            listener?.onSeriesClean()
            dismiss()
        }
    }

    private fun total(): Double = rows.filter { it.itemType == 2 }.sumOf { it.sos.betPrice }

    override fun onDismiss() {
        listener?.onDismiss()
    }
}
