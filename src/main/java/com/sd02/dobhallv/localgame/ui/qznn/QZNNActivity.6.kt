package com.sd02.dobhallv.localgame.ui.qznn

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.util.SparseArray
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.graphics.toColorInt
import com.sd02.common.app.App
import com.sd02.common.extension.getDp
import com.sd02.common.extension.safeGet
import com.sd02.common.extension.setGone
import com.sd02.dobhallv.R
import com.sd02.dobhallv.localgame.MediaPlayerHelper
import com.sd02.dobhallv.localgame.models.Memberinfo
import com.sd02.dobhallv.localgame.ui.BaseNNGameActivity
import com.sd02.dobhallv.localgame.widgets.RunNumberView

import kotlin.math.abs

class QZNNActivity : BaseNNGameActivity() {

    companion object { // ktlint-disable no-empty-class-body

    }
    private val qiangZhuangViews = SparseArray<LinearLayoutCompat>() // 玩家抢庄view
    private val settlementViews = SparseArray<RunNumberView>() // 结算view
    private val winPlayerMaskViews = arrayListOf<AppCompatImageView>() // 赢家遮罩
    internal val playerViews = SparseArray<ConstraintLayout>()
    private var vZhuangFlag: AppCompatImageView? = null // 庄家标识View
    private var vZhuangMarquee: AppCompatImageView? = null // 庄家跑马灯View
    private var marqueeId = 0 // 跑马灯图片id
    private var marqueeId1 = 0 // 跑马灯图片id（第一帧）
    private var marqueeId2 = 0 // 跑马灯图片id（第二帧）
    private var zhuangID: Int = 0 // 当前庄家ID
    private var selectZhuangAnimationIndex = 0 // 选中庄家动画当前下标
    private var vSelectZhuang: AppCompatImageView? = null // 选中庄家
    /**
     * Starts true, so randomZhuangAnimation does nothing until this is cleared.
     */
    private var stopRandomZhuangAnimation = true // 当前是否停止随机选庄家动画
    private var totalTime: Int = 2000


    /**
     * Credits a player's result, shows the amount next to their seat, and adds a pulsing mask over
     * winners.
     */
    private fun settlement(playerId: Int, money: Double) {
        val playerNMP = playerList.firstOrNull { it.uid == playerId }
        if (playerNMP != null) {
            // e.g. into_money 100.0 plus 25.5 becomes 125.5, which the seat's money text then
            // shows.
            playerNMP.into_money += money
        }
        // A uid not in playerList gives -1, so no seat branch runs, no money text is updated and
        // the mask gets no constraints. Inside the seat branches playerNMP is never null.
        val playerIndex = playerList.indexOf(playerNMP)
        val runNumberView = RunNumberView(this)
        when {
            // Zero sets no image and reuses the losing colours.
            money == 0.0 -> {
                runNumberView.tv.setGradientStrokeColors(intArrayOf("#4955AA".toColorInt()))
                runNumberView.tv.setGradientColors(
                    intArrayOf(
                        "#F3FDFF".toColorInt(),
                        "#A0D4E6".toColorInt()
                    )
                )
            }

            money > 0 -> {
                runNumberView.iv.setImageResource(R.mipmap.ic_text_win)
                runNumberView.tv.setGradientStrokeColors(intArrayOf("#BD795D".toColorInt()))
                runNumberView.tv.setGradientColors(
                    intArrayOf(
                        "#F1E6D0".toColorInt(),
                        "#EDD789".toColorInt()
                    )
                )
            }

            else -> {
                runNumberView.iv.setImageResource(R.mipmap.ic_text_lose)
                runNumberView.tv.setGradientStrokeColors(intArrayOf("#4955AA".toColorInt()))
                runNumberView.tv.setGradientColors(
                    intArrayOf(
                        "#F3FDFF".toColorInt(),
                        "#A0D4E6".toColorInt()
                    )
                )
            }
        }

        // The amount is shown unsigned; win or loss is carried by the image and colours, e.g.
        // -12.5 shows 12.5 with ic_text_lose.
        runNumberView.setWin(abs(money))
        runNumberView.setShowNum(abs(money).toString(), 2)
        // put replaces any view stored earlier for the same id.
        settlementViews.put(playerId, runNumberView)
        // -2 is WRAP_CONTENT.
        val layoutParams = ConstraintLayout.LayoutParams(-2, -2)
        var maskLayoutParams: ConstraintLayout.LayoutParams? = null
        val maskView = if (money > 0) {
            // Zero width and height with constraints on all four sides means match-constraints, so
            // the mask stretches to cover clPlayer exactly.
            maskLayoutParams = ConstraintLayout.LayoutParams(0, 0)
            AppCompatImageView(this).apply {
                setBackgroundResource(R.mipmap.bg_win_player_mask)
                val dp = 3.getDp()
                setPadding(dp, dp, dp, dp)
            }
        } else {
            null
        }
        var clPlayer: ConstraintLayout? = null
        when (playerIndex) {
            0 -> {
                layoutParams.startToStart = findViewById<ConstraintLayout>(R.id.clPlayer1).id
                layoutParams.endToEnd = findViewById<ConstraintLayout>(R.id.clPlayer1).id
                layoutParams.bottomToTop = findViewById<ConstraintLayout>(R.id.clPlayer1).id
                layoutParams.bottomMargin = 2.getDp()
                clPlayer = findViewById(R.id.clPlayer1)
                findViewById<TextView>(R.id.tvPlayer1Money).text = playerNMP?.into_money.toString()
            }

            1 -> {
                // The view goes to the right of clPlayer2, top-aligned; the other seats get it
                // centred above them.
                layoutParams.startToEnd = findViewById<ConstraintLayout>(R.id.clPlayer2).id
                layoutParams.topToTop = findViewById<ConstraintLayout>(R.id.clPlayer2).id
                layoutParams.topMargin = 6.getDp()
                layoutParams.leftMargin = 9.getDp()
                clPlayer = findViewById(R.id.clPlayer2)
                findViewById<TextView>(R.id.tvPlayer2Money).text = playerNMP?.into_money.toString()
            }

            2 -> {
                layoutParams.startToStart = findViewById<ConstraintLayout>(R.id.clPlayer3).id
                layoutParams.endToEnd = findViewById<ConstraintLayout>(R.id.clPlayer3).id
                layoutParams.bottomToTop = findViewById<ConstraintLayout>(R.id.clPlayer3).id
                layoutParams.bottomMargin = 4.getDp()
                clPlayer = findViewById(R.id.clPlayer3)
                findViewById<TextView>(R.id.tvPlayer3Money).text = playerNMP?.into_money.toString()
            }

            3 -> {
                layoutParams.startToStart = findViewById<ConstraintLayout>(R.id.clPlayer4).id
                layoutParams.endToEnd = findViewById<ConstraintLayout>(R.id.clPlayer4).id
                layoutParams.bottomToTop = findViewById<ConstraintLayout>(R.id.clPlayer4).id
                layoutParams.bottomMargin = 4.getDp()
                clPlayer = findViewById(R.id.clPlayer4)
                findViewById<TextView>(R.id.tvPlayer4Money).text = playerNMP?.into_money.toString()
            }
        }

        findViewById<ConstraintLayout>(R.id.clParent).addView(runNumberView, layoutParams)
        if (maskView != null) {
            if (clPlayer != null) {
                maskLayoutParams?.topToTop = clPlayer.id
                maskLayoutParams?.bottomToBottom = clPlayer.id
                maskLayoutParams?.startToStart = clPlayer.id
                maskLayoutParams?.endToEnd = clPlayer.id
            }

            findViewById<ConstraintLayout>(R.id.clParent).addView(maskView, maskLayoutParams)
            winPlayerMaskViews.add(maskView)
            // Alpha pulses 0 to 1 to 0 every 600 ms and never stops by itself.
            val winAnimators = ObjectAnimator.ofFloat(maskView, "alpha", 0f, 1f, 0f).apply {
                repeatCount = ValueAnimator.INFINITE
                duration = 600L
            }
            winAnimators.start()
        }

        runNumberView.startRun()
    }


    /**
     * Moves the dealer highlight to the next player every 100 ms.
     */
    private fun randomZhuangAnimation(playList: List<Memberinfo>) {
        if (stopRandomZhuangAnimation) return
        val nmp = playList.safeGet(selectZhuangAnimationIndex) ?: return
        // The next step is posted only at the end, so an index with no entry or a player without a
        // view in playerViews ends the cycle for good.
        val view = playerViews.get(nmp.uid) ?: return
        // Created once and reused; later calls only move it by changing its constraints.
        if (vSelectZhuang == null) {
            vSelectZhuang = AppCompatImageView(this)
                .apply {
                    layoutParams = ConstraintLayout.LayoutParams(-2, -2)
                }
            findViewById<ConstraintLayout>(R.id.clParent).addView(vSelectZhuang)
        }
        val layoutParams: ConstraintLayout.LayoutParams? =
            vSelectZhuang?.layoutParams as? ConstraintLayout.LayoutParams
        layoutParams?.topToTop = view.id
        layoutParams?.bottomToBottom = view.id
        layoutParams?.startToStart = view.id
        layoutParams?.endToEnd = view.id
        vSelectZhuang?.layoutParams = layoutParams
        // Before layout both sizes are 0, so a view that has not been measured yet gets
        // bg_select_zhuang2.
        if (view.width > view.height) {
            vSelectZhuang?.setBackgroundResource(R.mipmap.bg_select_zhuang1)
        } else {
            vSelectZhuang?.setBackgroundResource(R.mipmap.bg_select_zhuang2)
        }
        App.post(100L) {
            // Re-checked when the post runs, so setting the stop flag takes effect after at most
            // one pending tick, and no view is touched once the activity is finishing.
            if (!isFinishing && !stopRandomZhuangAnimation) {
                selectZhuangAnimationIndex++
                if (selectZhuangAnimationIndex >= playList.size) selectZhuangAnimationIndex = 0
                randomZhuangAnimation(playList)
            }
        }
    }


    /**
     * Marks clPlayer as dealer: sound, highlight, marquee and a flag pop.
     */
    internal fun setZhuang(clPlayer: ConstraintLayout) {
        MediaPlayerHelper.instance.playSoundVoice("qznn_xuanzhuang_end.mp3")
        setZhuangUI(clPlayer)

        if (vZhuangMarquee == null) {
            vZhuangMarquee = AppCompatImageView(this)
                .apply {
                    layoutParams = ConstraintLayout.LayoutParams(-2, -2)
                }
            findViewById<ConstraintLayout>(R.id.clParent).addView(vZhuangMarquee)
        }
        val layoutParams = vZhuangMarquee?.layoutParams as? ConstraintLayout.LayoutParams
        layoutParams?.startToStart = clPlayer.id
        layoutParams?.endToEnd = clPlayer.id
        layoutParams?.topToTop = clPlayer.id
        layoutParams?.bottomToBottom = clPlayer.id
        vZhuangMarquee?.layoutParams = layoutParams
        vZhuangMarquee?.setGone(true)
        val playerNMP = playerList.firstOrNull { it.uid == zhuangID }
        // The frame pair follows zhuangID's seat, not clPlayer, so zhuangID must already name the
        // dealer; an unknown id gives -1 and the h frames.
        val playerIndex = playerList.indexOf(playerNMP)
        when (playerIndex) {
            0, 1 -> {
                marqueeId1 = R.mipmap.bg_qznn_zhuang_v1
                marqueeId2 = R.mipmap.bg_qznn_zhuang_v2
            }

            else -> {
                marqueeId1 = R.mipmap.bg_qznn_zhuang_h1
                marqueeId2 = R.mipmap.bg_qznn_zhuang_h2
            }
        }
        marqueeId = marqueeId1
        totalTime = 2000
        startMarquee()

        // Scale is set to 1.2 before the animation starts so the first frame is already enlarged;
        // both axes then shrink to 1 together over 200 ms.
        vZhuangFlag?.scaleX = 1.2f
        vZhuangFlag?.scaleY = 1.2f
        val set = AnimatorSet()
        set.duration = 200L
        val animator1 = ObjectAnimator.ofFloat(vZhuangFlag, "scaleX", 1.2f, 1f)
        val animator2 = ObjectAnimator.ofFloat(vZhuangFlag, "scaleY", 1.2f, 1f)
        set.playTogether(animator1, animator2)
        set.start()
    }


    private fun setZhuangUI(clPlayer: ConstraintLayout) {
        val qiangZhuangLayout = findViewById<LinearLayoutCompat>(R.id.llQiangZhuang)
        qiangZhuangLayout.setGone(false)

        val qiangNum = qiangZhuangViews.size()
        if (qiangNum > 0) {
            for (i in 0 until qiangNum) {
                val playerId = qiangZhuangViews.keyAt(i)
                val qiangZhuang = qiangZhuangViews.valueAt(i)
                // The dealer's own entry is left as it is; every other player's entry gets
                // setGone(false).
                if (playerId != zhuangID) {
                    qiangZhuang.setGone(false)
                }
            }
        }
        if (vSelectZhuang == null) {
            vSelectZhuang = AppCompatImageView(this)
                .apply {
                    layoutParams = ConstraintLayout.LayoutParams(-2, -2)
                }
            findViewById<ConstraintLayout>(R.id.clParent).addView(vSelectZhuang)
        }
        if (clPlayer.width > clPlayer.height) {
            vSelectZhuang?.setBackgroundResource(R.mipmap.bg_select_zhuang1)
        } else {
            vSelectZhuang?.setBackgroundResource(R.mipmap.bg_select_zhuang2)
        }
        val layoutParams = vSelectZhuang?.layoutParams as? ConstraintLayout.LayoutParams
        layoutParams?.topToTop = clPlayer.id
        layoutParams?.bottomToBottom = clPlayer.id
        layoutParams?.startToStart = clPlayer.id
        layoutParams?.endToEnd = clPlayer.id
        vSelectZhuang?.layoutParams = layoutParams

        if (vZhuangFlag == null) {
            vZhuangFlag = AppCompatImageView(this)
                .apply {
                    setImageResource(R.mipmap.ic_zhuang_flag)
                }
            findViewById<ConstraintLayout>(R.id.clParent).addView(vZhuangFlag)
        }
        val layoutParamsZhuang = ConstraintLayout.LayoutParams(-2, -2)
        layoutParamsZhuang.startToStart = clPlayer.id
        // startToStart plus endToStart centres the flag on the player's start edge, and topToTop
        // plus bottomToTop centres it on the top edge, so the flag sits over the top-start corner.
        layoutParamsZhuang.endToStart = clPlayer.id
        layoutParamsZhuang.topToTop = clPlayer.id
        layoutParamsZhuang.bottomToTop = clPlayer.id
        vZhuangFlag?.layoutParams = layoutParamsZhuang
        vZhuangFlag?.setGone(true)
    }


}
