package com.sd02.dobhallv.xj.fb.view

import android.app.Activity
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import com.lxj.xpopup.core.CenterPopupView
import com.sd02.dobhallv.R
import com.sd02.dobhallv.xj.fb.data.FBBetMatchBean

/** Tells that the parlay was placed, with 确定 (which clears the picks) and 再来一注. */
class FBSportSeriesBetStatePopup(
    activity: Activity,
    private val match: FBBetMatchBean?,
    owner: LifecycleOwner
) : CenterPopupView(activity) {
    private var listener: OnSeriesBetStateListener? = null

    interface OnSeriesBetStateListener {
        fun onDismiss()
        fun onBetAgain()
    }

    fun setOnSeriesBetStateListener(listener: OnSeriesBetStateListener) {
        this.listener = listener
    }

    override fun getImplLayoutId(): Int = R.layout.pop_fb_bet_state

    override fun onCreate() {
        findViewById<TextView>(R.id.tvStateTitle).text = "投注成功"
        findViewById<TextView>(R.id.tvStateInfo).text = "串关 ${match?.bms?.size ?: 0} 场"
        findViewById<TextView>(R.id.tvConfirm).setOnClickListener { listener?.onDismiss() }
        findViewById<TextView>(R.id.tvBetAgain).setOnClickListener { listener?.onBetAgain() }
    }
}
