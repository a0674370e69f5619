package com.sd02.dobhallv.localgame.ui.kpqznn

import android.util.SparseArray
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.util.forEach
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.sd02.common.adapter.BaseAdapter
import com.sd02.common.extension.safeGet
import com.sd02.common.extension.setGone
import com.sd02.dobhallv.R
import com.sd02.dobhallv.localgame.MediaPlayerHelper
import com.sd02.dobhallv.localgame.kpqznnStartGame
import com.sd02.dobhallv.localgame.models.ChipData
import com.sd02.dobhallv.localgame.models.Memberinfo
import com.sd02.dobhallv.localgame.net.GameApi
import com.sd02.dobhallv.localgame.ui.BaseNNGameActivity
import com.sd02.dobhallv.localgame.ui.kpqznn.widgets.GameWaitingStartDialog
import `in`.xiandan.countdowntimer.CountDownTimerSupport
import `in`.xiandan.countdowntimer.OnCountDownTimerListener

/**
 * 抢庄牛牛游戏
 */
class KPQZNNActivity() : BaseNNGameActivity() {

    private var gameStatus = 0  // 游戏状态
    private var chipAdapter: BaseAdapter? = null
    private var isSetPlayersUI = false
    private var timer: CountDownTimerSupport? = null
    private var countdownNum: Int = 0  // 倒数秒数
    private var isTanPai: Boolean = false // 是否摊牌
    private var zhuangID: Int = 0  // 庄家 id
    private var qiangZhuangViews = SparseArray<LinearLayoutCompat>() // key：玩家id，value: 抢庄视图
    var playerViews = SparseArray<ConstraintLayout>() // key：玩家id，value: 玩家界面
    private var gameWaitingStartDialog: GameWaitingStartDialog? = null
    private var minChip: Int = 1 // 最小下注积分
    private var multiples: ArrayList<Int> = arrayListOf()  // 抢庄的倍数
    /**
     * 更新下注积分
     */
    private fun showChip(chips: List<Int>) {
        // 把抢庄视图清除，只保留庄家的
        if (qiangZhuangViews.size() > 1) {
            // These views are only detached from clParent. Their entries stay in qiangZhuangViews.
            qiangZhuangViews.forEach { qz, v ->
                if (qz != zhuangID) {
                    findViewById<ConstraintLayout>(R.id.clParent).removeView(v)
                }
            }
        }

        // The first chip is the minimum bet. An empty list keeps it at 1.
        minChip = chips.safeGet(0) ?: 1

        if (zhuangID != myId) {
            //不是庄家显示下注列表
            findViewById<RecyclerView>(R.id.rvChips).setGone(true)
            // One span per chip puts all chips in a single row. GridLayoutManager rejects a span
            // count below 1, so chips must not be empty here.
            findViewById<RecyclerView>(R.id.rvChips).layoutManager = GridLayoutManager(this, chips.size)
            findViewById<RecyclerView>(R.id.rvChips).adapter = chipAdapter
            val data = chips.map {
                ChipData(it)
            }
            chipAdapter?.setList(data)
        }else{
            //庄家显示请等待其他玩家下注
            findViewById<RecyclerView>(R.id.rvChips).setGone(false)
            // The banker does not bet and only waits for the others.
            findViewById<TextView>(R.id.tvLoadingOther).text = "请等待闲家下注..."
            findViewById<TextView>(R.id.tvLoadingOther).setGone(true)
        }
    }

    /**
     * 开始游戏
     */
    private fun startGame() {
        gameWaitingStartDialog?.dismissAllowingStateLoss()

        MediaPlayerHelper.instance.playSoundVoice("game_start.mp3")

        findViewById<View>(R.id.vMask).setGone(false)
        findViewById<ConstraintLayout>(R.id.clParent).kpqznnStartGame {
            isSetPlayersUI = true
        }

        setPlayersUI()
    }

    /**
     * 设置玩家界相关 UI
     */
    private fun setPlayersUI() {
        playerList.safeGet(0)?.let {
            setPlayer(
                this, it, findViewById(R.id.clPlayer1), findViewById(R.id.flPlayer1PhotoFrame),
                findViewById<AppCompatImageView>(R.id.ivPlayer1Avatar), findViewById(R.id.tvPlayer1ID),
                findViewById(R.id.tvPlayer1Money)
            )
        }
        playerList.safeGet(1)?.let {
            setPlayer(
                this, it, findViewById(R.id.clPlayer2), findViewById(R.id.flPlayer2PhotoFrame),
                findViewById<AppCompatImageView>(R.id.ivPlayer2Avatar), findViewById(R.id.tvPlayer2ID),
                findViewById(R.id.tvPlayer2Money)
            )
        }
        playerList.safeGet(2)?.let {
            setPlayer(
                this, it, findViewById(R.id.clPlayer3), findViewById(R.id.flPlayer3PhotoFrame),
                findViewById<AppCompatImageView>(R.id.ivPlayer3Avatar), findViewById(R.id.tvPlayer3ID),
                findViewById(R.id.tvPlayer3Money)
            )
        }
        playerList.safeGet(3)?.let {
            setPlayer(
                this, it, findViewById(R.id.clPlayer4), findViewById(R.id.flPlayer4PhotoFrame),
                findViewById<AppCompatImageView>(R.id.ivPlayer4Avatar), findViewById(R.id.tvPlayer4ID),
                findViewById(R.id.tvPlayer4Money)
            )
        }
        findViewById<ConstraintLayout>(R.id.clPlayer1).setGone(true)
        findViewById<ConstraintLayout>(R.id.clPlayer2).setGone(true)
        findViewById<ConstraintLayout>(R.id.clPlayer3).setGone(true)
        findViewById<ConstraintLayout>(R.id.clPlayer4).setGone(true)
    }

    companion object {
        private fun setPlayer(
            activity: KPQZNNActivity, memberinfo: Memberinfo, layout: ConstraintLayout,
            layout1: FrameLayout, view: ImageView, view1: TextView, view2: TextView,
        ) {
            layout1.setBackgroundResource(R.mipmap.bg_player_level1)
            // Keyed by uid. A later put for the same uid replaces the earlier layout.
            activity.playerViews.put(memberinfo.uid, layout)
            try {
                // Numbers outside 1..20 fall back to 1, so 0 or 25 both load photo_sex_1.
                val avatarNo = if (memberinfo.avatar_no in 1..20) {
                    memberinfo.avatar_no
                } else {
                    1
                }
                val avatarResId = activity.resources?.getIdentifier("photo_sex_$avatarNo", "mipmap", activity.packageName)
                    ?: R.mipmap.photo_sex_20
                view.setImageResource(avatarResId)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            if (activity.myId == memberinfo.uid) {
                view1.text = memberinfo.nickname
            } else {
                // Other players' names keep only the last three characters, so "abcdef" shows as
                // "****def". Names of three or fewer characters are kept whole after the stars.
                val nickname = if (memberinfo.nickname.length > 3) {
                    memberinfo.nickname.substring(memberinfo.nickname.length - 3)
                } else {
                    memberinfo.nickname
                }
                view1.text = "****$nickname"
            }
            view2.text = memberinfo.into_money.toString()
        }
    }

    /**
     * 开始倒计时
     */
    private fun startCountdown(count: Int) {
        // Stop the old timer first, so that two listeners never lower countdownNum at the same
        // time.
        timer?.stop()
        timer = null
        countdownNum = count
        // Seconds become milliseconds with a one-second tick, so a count of 5 gives a 5000 ms
        // timer.
        timer = CountDownTimerSupport(countdownNum * 1000L, 1000)
        timer?.setOnCountDownTimerListener(object : OnCountDownTimerListener {
            override fun onTick(millisUntilFinished: Long) {
                // In this file setGone(true) shows a view and setGone(false) hides it. The panel
                // is shown only when it is not already visible.
                if (findViewById<LinearLayoutCompat>(R.id.llCountdown).visibility != View.VISIBLE) {
                    findViewById<LinearLayoutCompat>(R.id.llCountdown).setGone(true)
                }
                // A count of 10 is drawn with two digit images, "1" then "0". Any other count uses
                // one image named after the number, with the second digit hidden. countdownNum is
                // lowered after drawing, so the first tick shows the full count.
                if (countdownNum == 10) {
                    findViewById<AppCompatImageView>(R.id.ivCountdown1).setImageResource(R.mipmap.ic_text_countdown_1)
                    findViewById<AppCompatImageView>(R.id.ivCountdown2).setGone(true)
                    findViewById<AppCompatImageView>(R.id.ivCountdown2).setImageResource(R.mipmap.ic_text_countdown_0)
                } else {
                    val drawableResId = resources?.getIdentifier("ic_text_countdown_$countdownNum", "mipmap", packageName)
                    drawableResId?.let {
                        findViewById<AppCompatImageView>(R.id.ivCountdown1).setImageResource(it)
                    }
                    findViewById<AppCompatImageView>(R.id.ivCountdown2).setGone(false)
                }
                countdownNum--
            }

            override fun onFinish() {
                findViewById<LinearLayoutCompat>(R.id.llCountdown).setGone(false)
                // When time runs out while the bid buttons are still visible, bid with the first
                // multiple. An empty list sends no bid.
                if (gameStatus == 1 && findViewById<LinearLayoutCompat>(R.id.llQiangZhuang).visibility == View.VISIBLE) {  // 自动抢庄
                    val multiple = multiples.safeGet(0) ?: return
                    GameApi.reBanker(multiple, "djnn")
                    return
                } else if (gameStatus == 2 && zhuangID != myId) {
                } else if (gameStatus == 3 && !isTanPai) {
                    // 自动摊牌
                    findViewById<FrameLayout>(R.id.flTanpai).performClick()
                }
            }

            override fun onCancel() {
                findViewById<LinearLayoutCompat>(R.id.llCountdown).setGone(false)
            }
        })
        timer?.start()
    }

    /**
     * 我的抢庄
     */
    private fun myQiangZhuang(multiple: Int) {
        // Hide the bid buttons before the check, so a repeated call still hides them.
        findViewById<LinearLayoutCompat>(R.id.llQiangZhuang).setGone(false)
        // A bid view already exists for me, so a second bid adds no new view and leaves the timer
        // running.
        if (qiangZhuangViews.get(myId) != null) return
        timer?.stop()
        findViewById<TextView>(R.id.tvLoadingOther).setGone(true)
        findViewById<TextView>(R.id.tvLoadingOther).text = "请等待其他玩家抢庄..."
        playerList.find { it.uid == myId }?.zhuangRate = multiple
        addQiangzhuangUI(multiple, myId)
    }

}
