/*
 * Shows one bet in a bottom sheet: the first option of match.bms with its name and odds, and the
 * possible win, which is worked out again as the stake is typed. On 投注 the stake, info and match
 * go to the listener that setOnBetClickListener stored. If no listener was set, a tap does
 * nothing. Closing the sheet also reaches the listener, through onDismiss. info may be null: its
 * names then show as blanks, and the bet is not passed on.
 */
package com.sd02.dobhallv.xj.fb.view

import android.app.Activity
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import com.lxj.xpopup.core.BottomPopupView
import com.sd02.common.extension.afterTextChanged
import com.sd02.common.extension.toast
import com.sd02.dobhallv.R
import com.sd02.dobhallv.xj.StringUtils
import com.sd02.dobhallv.xj.fb.data.FBBetMatchBean
import com.sd02.dobhallv.xj.fb.data.FBBetMatchInfoBean
import com.sd02.dobhallv.xj.fb.data.SportChampionClickBean

/** The single-bet slip: the pick at its current odds, a stake, the possible win, and 投注. */
class FBSportSingleBetPopup(
    activity: Activity,
    private val match: FBBetMatchBean,
    private val info: FBBetMatchInfoBean?,
    owner: LifecycleOwner
) : BottomPopupView(activity) {
    private var listener: OnBetClickListener? = null

    interface OnBetClickListener {
        fun bet(money: String, mFBBetMatchInfoBean: FBBetMatchInfoBean, mSportMatchBean: FBBetMatchBean)
        fun onBetChampion(money: String, mSportChampionClickBean: SportChampionClickBean)
        fun onDismiss()
    }

    fun setOnBetClickListener(listener: OnBetClickListener) {
        this.listener = listener
    }

    override fun getImplLayoutId(): Int = R.layout.pop_fb_single_bet

    override fun onCreate() {
        // Only the first entry of bms is shown and bet on.
        val op = match.bms[0].op
        findViewById<TextView>(R.id.tvMatchName).text = info?.matchName
        findViewById<TextView>(R.id.tvBetName).text = "${info?.typeName ?: ""} ${op.nm}"
        // The label shows od minus 1 before getRoundTwo, e.g. od 1.85 shows @0.85, while the
        // possible win below multiplies by the full od.
        findViewById<TextView>(R.id.tvOdds).text = "@" + StringUtils.getRoundTwo(op.od - 1)
        val etStake = findViewById<EditText>(R.id.etStake)
        val tvCanWin = findViewById<TextView>(R.id.tvCanWin)
        etStake.afterTextChanged {
            // Possible win = stake × od, so it includes the stake: a stake of 100 at od 1.85 gives
            // 185.
            tvCanWin.text = StringUtils.getRoundTwo(StringUtils.formatStringToDouble(it?.toString() ?: "") * op.od)
        }
        findViewById<TextView>(R.id.tvBet).setOnClickListener {
            val money = etStake.text.toString().trim()
            // The stake is read as a whole number through formatStringToInt; a stake read as 0 or
            // less only gets the toast.
            if (StringUtils.formatStringToInt(money) <= 0) {
                toast("请输入投注金额")
                return@setOnClickListener
            }
            // With no info the tap ends here without a message, after the stake check passed.
            listener?.bet(money, info ?: return@setOnClickListener, match)
        }
        findViewById<TextView>(R.id.tvCancel).setOnClickListener { dismiss() }
    }

    /**
     * Reached on each dismissal, including the one that 取消 starts.
     */
    override fun onDismiss() {
        listener?.onDismiss()
    }
}
