package com.sd02.dobhallv.localgame.ui.kpqznn

import android.animation.ObjectAnimator
import android.graphics.Color
import android.util.SparseArray
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.sd02.common.adapter.BaseAdapter
import com.sd02.common.app.App
import com.sd02.common.extension.dp
import com.sd02.common.extension.safeGet
import com.sd02.common.extension.setGone
import com.sd02.dobhallv.R
import com.sd02.dobhallv.localgame.MediaPlayerHelper
import com.sd02.dobhallv.localgame.kpqznnLeadCards
import com.sd02.dobhallv.localgame.models.Memberinfo
import com.sd02.dobhallv.localgame.showResultView
import com.sd02.dobhallv.localgame.ui.BaseNNGameActivity
import com.sd02.dobhallv.localgame.widgets.RunNumberView
import kotlin.math.abs

class KPQZNNActivity : BaseNNGameActivity() {
    companion object

    private var settlementViews : SparseArray<RunNumberView> = SparseArray()
    private var winPlayerMaskViews : ArrayList<AppCompatImageView> = ArrayList()
    private fun settlement(playerId: Int, money: Double) {
        val memberinfo = playerList.firstOrNull { it.uid == playerId }
        if (memberinfo != null) {
            // into_money is updated before the label is written below, so the label shows the
            // balance after this payout.
            memberinfo.into_money += money
        }
        var view = RunNumberView(this)
        if (money == 0.0) {
            view.tv.setGradientStrokeColors(intArrayOf(Color.parseColor("#4955AA")))
            view.tv.setGradientColors(intArrayOf(Color.parseColor("#F3FDFF"), Color.parseColor("#A0D4E6")))
        } else if (money > 0) {
            view.iv.setImageResource(R.mipmap.ic_text_win)
            view.tv.setGradientStrokeColors(intArrayOf(Color.parseColor("#BD795D")))
            view.tv.setGradientColors(intArrayOf(Color.parseColor("#F1E6D0"), Color.parseColor("#EDD789")))
        } else {
            view.iv.setImageResource(R.mipmap.ic_text_lose)
            view.tv.setGradientStrokeColors(intArrayOf(Color.parseColor("#4955AA")))
            view.tv.setGradientColors(intArrayOf(Color.parseColor("#F3FDFF"), Color.parseColor("#A0D4E6")))
        }
        // Only the magnitude is shown; the win or lose image carries the sign, and a zero result
        // gets no image.
        view.setWin(abs(money))
        view.setShowNum(abs(money).toString(), 2)
        // Keyed by playerId, so a second call for the same player replaces the stored entry.
        settlementViews.put(playerId, view)
        val lp = ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        var maskView : AppCompatImageView? = null
        var maskLp : ConstraintLayout.LayoutParams? = null
        if (money > 0) {
            maskView = AppCompatImageView(this)
            maskView.setBackgroundResource(R.mipmap.bg_win_player_mask)
            val p = 3.dp
            maskView.setPadding(p, p, p, p)
            // A 0 x 0 size means match constraints, so once constrained the mask stretches over
            // the player's whole panel.
            maskLp = ConstraintLayout.LayoutParams(0,0)
        }
        // A uid not in playerList gives -1, which matches no branch: the view is added without
        // constraints and the mask stays unconstrained.
        val index = playerList.indexOf(memberinfo)
        var playerView : View? = null
        when (index) {
            0 -> {
                lp.startToStart = findViewById<ConstraintLayout>(R.id.clPlayer1).id
                lp.endToEnd = findViewById<ConstraintLayout>(R.id.clPlayer1).id
                lp.bottomToTop = findViewById<ConstraintLayout>(R.id.clPlayer1).id
                lp.bottomMargin = 2.dp
                playerView = findViewById<ConstraintLayout>(R.id.clPlayer1)
                findViewById<TextView>(R.id.tvPlayer1Money).text = memberinfo?.into_money.toString()
            }
            1 -> {
                lp.startToEnd = findViewById<ConstraintLayout>(R.id.clPlayer2).id
                lp.topToTop = findViewById<ConstraintLayout>(R.id.clPlayer2).id
                lp.topMargin = 6.dp
                lp.leftMargin = 9.dp
                playerView = findViewById<ConstraintLayout>(R.id.clPlayer2)
                findViewById<TextView>(R.id.tvPlayer2Money).text = memberinfo?.into_money.toString()
            }
            2 -> {
                lp.startToStart = findViewById<ConstraintLayout>(R.id.clPlayer3).id
                lp.endToEnd = findViewById<ConstraintLayout>(R.id.clPlayer3).id
                lp.bottomToTop = findViewById<ConstraintLayout>(R.id.clPlayer3).id
                lp.bottomMargin = 4.dp
                playerView = findViewById<ConstraintLayout>(R.id.clPlayer3)
                findViewById<TextView>(R.id.tvPlayer3Money).text = memberinfo?.into_money.toString()
            }
            3 -> {
                lp.startToStart = findViewById<ConstraintLayout>(R.id.clPlayer4).id
                lp.endToEnd = findViewById<ConstraintLayout>(R.id.clPlayer4).id
                lp.bottomToTop = findViewById<ConstraintLayout>(R.id.clPlayer4).id
                lp.bottomMargin = 4.dp
                playerView = findViewById<ConstraintLayout>(R.id.clPlayer4)
                findViewById<TextView>(R.id.tvPlayer4Money).text = memberinfo?.into_money.toString()
            }
        }
        findViewById<ConstraintLayout>(R.id.clParent).addView(view, lp)
        if (maskView != null) {
            if (playerView != null) {
                maskLp?.topToTop = playerView.id
                maskLp?.bottomToBottom = playerView.id
                maskLp?.startToStart = playerView.id
                maskLp?.endToEnd = playerView.id
            }
            findViewById<ConstraintLayout>(R.id.clParent).addView(maskView, maskLp)
            winPlayerMaskViews.add(maskView)
            // Pulses 0 → 1 → 0 every 600 ms without end; the cleanup only hides the mask.
            val objectAnim = ObjectAnimator.ofFloat(maskView, "alpha", 0f, 1f, 0f)
            objectAnim.repeatCount = ObjectAnimator.INFINITE
            objectAnim.duration = 600
            objectAnim.start()
        }
        view.startRun()
    }
    private var okViews : ArrayList<TextView> = ArrayList()
    /**
     * Players are ignored when their uid is not in playerList.
     */
    private fun setOK(playerId: Int) {
        val memberinfo = playerList.find { it.uid == playerId }
        if (memberinfo == null) return
        val tvOK = TextView(this)
        tvOK.setTextColor(ContextCompat.getColor(this, R.color.white))
        tvOK.setTextSize(12f)
        tvOK.text = "完成"
        tvOK.gravity = Gravity.CENTER
        tvOK.setBackgroundResource(R.mipmap.bg_ok)
        val lp = ConstraintLayout.LayoutParams(72.dp, 19.dp)
        val index = playerList.indexOf(memberinfo)
        when (index) {
            // Index 0 is the local seat: its hand and card views are hidden here, so only the "完成"
            // badge remains.
            0 -> {
                myCardAdapter?.setList(ArrayList())
                memberinfo.cards?.forEach {
                    it.cardView.setGone(true)
                }
                lp.startToStart = findViewById<ConstraintLayout>(R.id.clPlayer1).id
                lp.endToEnd = findViewById<ConstraintLayout>(R.id.clPlayer1).id
                lp.bottomToTop = findViewById<ConstraintLayout>(R.id.clPlayer1).id
                lp.bottomMargin = 32.dp
            }
            1 -> {
                lp.startToStart = findViewById<ConstraintLayout>(R.id.clPlayer2).id
                lp.leftMargin = 27.dp
                lp.topToBottom = findViewById<ConstraintLayout>(R.id.clPlayer2).id
                lp.topMargin = 15.dp
            }
            2 -> {
                lp.startToEnd = findViewById<ConstraintLayout>(R.id.clPlayer3).id
                lp.leftMargin = 5.dp
                lp.bottomToBottom = findViewById<ConstraintLayout>(R.id.clPlayer3).id
                lp.bottomMargin = 17.dp
            }
            3 -> {
                lp.endToStart = findViewById<ConstraintLayout>(R.id.clPlayer4).id
                lp.rightMargin = 4.dp
                lp.bottomToBottom = findViewById<ConstraintLayout>(R.id.clPlayer4).id
                lp.bottomMargin = 17.dp
            }
        }
        findViewById<ConstraintLayout>(R.id.clParent).addView(tvOK, lp)
        okViews.add(tvOK)
    }

    private var leadIndex : Int = 0
    private var myCardAdapter : BaseAdapter? = null
    private var zhuangID : Int = 0
    private var cardTypeViews : ArrayList<View> = ArrayList()
    private var leadList : ArrayList<Memberinfo> = ArrayList()
    private fun playerLeadCards() {
        val memberinfo = leadList.safeGet(leadIndex)
        if (memberinfo == null) return
        // The voice starts 100 ms after the reveal begins and is skipped if the activity is
        // already finishing, e.g. "nantype3.mp3" for cardType 3 with avatar_no 5.
        App.post(100) {
            if (isFinishing) return@post
            val soundType = if (memberinfo.avatar_no <= 10) "nantype" else "nvtype"
            MediaPlayerHelper.getInstance().playSoundVoice("$soundType${memberinfo.cardType}.mp3")
        }
        // Each reveal's completion callback starts the next one, so hands are shown strictly one
        // after another; cards must be non-null here or this throws.
        findViewById<ConstraintLayout>(R.id.clParent).kpqznnLeadCards(memberinfo.cardType, memberinfo.cards!!, cardTypeMultiples) {
            cardTypeViews.add(it)
            // Example: with 4 players leadIndex runs 0, 1, 2, 3, and only after index 3 completes
            // does the cleanup below run.
            if (leadIndex < leadList.size - 1) {
                leadIndex++
                playerLeadCards()
            } else {
                leadIndex = 0
                leadList.clear()
                // Views are hidden first and the lists cleared afterwards, because the hiding
                // loops iterate those same lists.
                App.post(1000) {
                    myCardAdapter?.setList(ArrayList())
                    cardIV.forEach {
                        it.setGone(true)
                    }
                    okViews.forEach {
                        it.setGone(true)
                    }
                    cardTypeViews.forEach {
                        it.setGone(true)
                    }
                    for (i in 0 until settlementViews.size()) {
                        settlementViews.valueAt(i).setGone(true)
                    }
                    winPlayerMaskViews.forEach {
                        it.setGone(true)
                    }
                    playerList.forEach {
                        it.cardType = 0
                        it.cards = ArrayList()
                        it.cardBets = null
                        setViewVisible()
                    }
                    findViewById<View>(R.id.clCards).setGone(false)
                    settlementViews.clear()
                    okViews.clear()
                    winPlayerMaskViews.clear()
                    cardTypeViews.clear()
                }
            }
        }
    }

    fun showResult() {
        // Counts players with a positive result, the banker included.
        val tongShaCount = playerList.count { it.winOrLoseMoney > 0 }
        var extraDelay = false
        // A single winner who is the banker, with the local player as banker, means the banker
        // took every pot.
        if (tongShaCount == 1) {
            val player1 = playerList.find { it.uid == zhuangID }
            if (player1 != null && player1.uid == myId && player1.winOrLoseMoney > 0) {
                MediaPlayerHelper.getInstance().playSoundVoice("tongsha.mp3")
                findViewById<ConstraintLayout>(R.id.clParent).showResultView(R.mipmap.bg_tongsha) {
                    extraDelay = true
                }
            }
        } else if (tongShaCount == 3) {
            val player3 = playerList.find { it.uid == zhuangID }
            if (player3 != null && player3.uid == myId && player3.winOrLoseMoney < 0) {
                MediaPlayerHelper.getInstance().playSoundVoice("tongpei.mp3")
                // In this branch the flag is set before showResultView, so the 500 ms wait always
                // applies.
                extraDelay = true
                findViewById<ConstraintLayout>(R.id.clParent).showResultView(R.mipmap.bg_tongpei) {
                }
            }
        } else {
            val player1 = playerList.find { it.uid == myId }
            if (player1 != null && player1.winOrLoseMoney > 0) {
                findViewById<ConstraintLayout>(R.id.clParent).showResultView(R.mipmap.bg_win) {
                    extraDelay = true
                }
            }
        }
        App.post(if (extraDelay) 500L else 0L) {
            coinAnimation()
            // 播放金币跑分声音
            MediaPlayerHelper.getInstance().playSoundVoice("run_money.mp3")
            playerList.forEach {
                settlement(it.uid, it.winOrLoseMoney)
            }
            // 结束
            inGame = false
            App.post(2000) {
                if (!isFinishing){
                    leadIndex = 0
                    // Reveal order is ascending cardType, so the weakest hand is shown first;
                    // sortedBy is stable, so ties keep playerList order. The copy keeps
                    // leadList.clear() from emptying playerList.
                    leadList = ArrayList(playerList.sortedBy { it.cardType })
                    playerLeadCards()
                }
            }
        }
    }
}
