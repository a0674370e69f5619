/*
 * Shows a centred notice that a single bet was placed. It has a fixed 投注成功 title and one line
 * built from info and the first option of match. Its two buttons only call the listener, so the
 * listener has to close the notice. match and info may both be null; each missing part then shows
 * as empty.
 */
package com.sd02.dobhallv.xj.fb.view

import android.app.Activity
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import com.lxj.xpopup.core.CenterPopupView
import com.sd02.dobhallv.R
import com.sd02.dobhallv.xj.StringUtils
import com.sd02.dobhallv.xj.fb.data.FBBetMatchBean
import com.sd02.dobhallv.xj.fb.data.FBBetMatchInfoBean

/** Tells that the single bet was placed: the pick and its odds, with 确定 and 再来一注. */
class FBSportSingleBetStatePopup(
    activity: Activity,
    private val match: FBBetMatchBean?,
    private val info: FBBetMatchInfoBean?,
    owner: LifecycleOwner
) : CenterPopupView(activity) {
    private var listener: OnSingleBetStateListener? = null

    interface OnSingleBetStateListener {
        fun onConfirm()
        fun onBetAgain()
    }

    fun setOnSingleBetStateListener(listener: OnSingleBetStateListener) {
        this.listener = listener
    }

    override fun getImplLayoutId(): Int = R.layout.pop_fb_bet_state

    override fun onCreate() {
        findViewById<TextView>(R.id.tvStateTitle).text = "投注成功"
        // A null match, a null bms or an empty bms all leave op null.
        val op = match?.bms?.firstOrNull()?.op
        findViewById<TextView>(R.id.tvStateInfo).text =
            "${info?.matchName ?: ""}\n${info?.typeName ?: ""} ${op?.nm ?: ""} @${op?.let { StringUtils.getRoundTwo(it.od - 1) } ?: ""}"
        findViewById<TextView>(R.id.tvConfirm).setOnClickListener { listener?.onConfirm() }
        findViewById<TextView>(R.id.tvBetAgain).setOnClickListener { listener?.onBetAgain() }
    }
}
