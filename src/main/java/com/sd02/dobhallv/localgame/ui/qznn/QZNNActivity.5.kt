package com.sd02.dobhallv.localgame.ui.qznn

import android.util.SparseArray
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.sd02.common.extension.getDp
import com.sd02.common.extension.safeGet
import com.sd02.common.extension.setGone
import com.sd02.dobhallv.R
import com.sd02.dobhallv.localgame.createQiangZhuangRateTextView
import com.sd02.dobhallv.localgame.models.Memberinfo
import com.sd02.dobhallv.localgame.net.GameApi
import com.sd02.dobhallv.localgame.ui.BaseNNGameActivity
import `in`.xiandan.countdowntimer.CountDownTimerSupport
import `in`.xiandan.countdowntimer.OnCountDownTimerListener

class QZNNActivity : BaseNNGameActivity() {
    companion object

    private var gameStatus = 0
    private var isTanPai = false

    /**
     * These three maps are keyed by player uid.
     */
    private var qiangZhuangViews = SparseArray<LinearLayoutCompat>()
    private var bettingViews = SparseArray<LinearLayoutCompat>()
    private var playerViews = SparseArray<ConstraintLayout>()
    private var multiples = arrayListOf<Int>()

    private fun myQiangZhuang(multiple: Int) {
        findViewById<LinearLayoutCompat>(R.id.llQiangZhuang).setGone(false)

        // One bid per player: a rate view already stored for myId means the bid was placed.
        if (qiangZhuangViews[myId] != null) {
            return
        }

        // Stopping the timer keeps onFinish from sending an automatic bid after this one.
        timer?.stop()
        findViewById<TextView>(R.id.tvLoadingOther).setGone(true)
        findViewById<TextView>(R.id.tvLoadingOther).text = "请等待其他玩家抢庄..."

        val player = playerList.find { player -> player.uid == myId }
        player?.zhuangRate = multiple
        addQiangzhuangUI(multiple, myId)

    }


    private fun addQiangzhuangUI(rate: Int, uid: Int) {
        val textView = createQiangZhuangRateTextView(this, rate)
        val player = playerList.find { player -> player.uid == uid }
        val index = playerList.indexOf(player)
        val layoutParams = ConstraintLayout.LayoutParams(
            ConstraintLayout.LayoutParams.WRAP_CONTENT,
            ConstraintLayout.LayoutParams.WRAP_CONTENT
        )
        // Seats 0..3 map to clPlayer1..clPlayer4. A uid not in playerList gives index -1, and the
        // view is added with no constraints.
        when (index) {
            0 -> {
                layoutParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
                layoutParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
                layoutParams.topToBottom = com.sd02.ydgjv.R.id.clPlayer1
                layoutParams.topMargin = getDp(3)
            }
            1 -> {
                layoutParams.startToEnd = com.sd02.ydgjv.R.id.clPlayer2
                layoutParams.bottomToBottom = com.sd02.ydgjv.R.id.clPlayer2
                layoutParams.leftMargin = getDp(8)
            }
            2 -> {
                layoutParams.startToEnd = com.sd02.ydgjv.R.id.clPlayer3
                layoutParams.topToTop = com.sd02.ydgjv.R.id.clPlayer3
                layoutParams.leftMargin = getDp(8)
            }
            3 -> {
                layoutParams.endToStart = com.sd02.ydgjv.R.id.clPlayer4
                layoutParams.topToTop = com.sd02.ydgjv.R.id.clPlayer4
                layoutParams.rightMargin = getDp(8)
            }
        }
        findViewById<ConstraintLayout>(R.id.clParent).addView(textView, layoutParams)
        // Stored by uid so myQiangZhuang can tell that this player already has a bid shown.
        qiangZhuangViews.put(uid, textView)
    }

    /**
     * 设置玩家
     */
    private fun setPlayersUI() {
        inGame = true
        // Only seats for which safeGet yields a player are filled, in playerList order, so a
        // player's index is their seat.
        playerList.safeGet(0)?.run {
            setPlayer(
                this,
                findViewById<ConstraintLayout>(R.id.clPlayer1),
                findViewById<FrameLayout>(R.id.flPlayer1PhotoFrame),
                findViewById<AppCompatImageView>(R.id.ivPlayer1Avatar),
                findViewById<TextView>(R.id.tvPlayer1ID),
                findViewById<TextView>(R.id.tvPlayer1Money)
            )

        }
        playerList.safeGet(1)?.run {
            setPlayer(
                this,
                findViewById<ConstraintLayout>(R.id.clPlayer2),
                findViewById<FrameLayout>(R.id.flPlayer2PhotoFrame),
                findViewById<AppCompatImageView>(R.id.ivPlayer2Avatar),
                findViewById<TextView>(R.id.tvPlayer2ID),
                findViewById<TextView>(R.id.tvPlayer2Money)
            )
        }
        playerList.safeGet(2)?.run {
            setPlayer(
                this,
                findViewById<ConstraintLayout>(R.id.clPlayer3),
                findViewById<FrameLayout>(R.id.flPlayer3PhotoFrame),
                findViewById<AppCompatImageView>(R.id.ivPlayer3Avatar),
                findViewById<TextView>(R.id.tvPlayer3ID),
                findViewById<TextView>(R.id.tvPlayer3Money)
            )
        }
        playerList.safeGet(3)?.run {
            setPlayer(
                this,
                findViewById<ConstraintLayout>(R.id.clPlayer4),
                findViewById<FrameLayout>(R.id.flPlayer4PhotoFrame),
                findViewById<AppCompatImageView>(R.id.ivPlayer4Avatar),
                findViewById<TextView>(R.id.tvPlayer4ID),
                findViewById<TextView>(R.id.tvPlayer4Money)
            )
        }
        findViewById<ConstraintLayout>(R.id.clPlayer1).setGone(true)
        findViewById<ConstraintLayout>(R.id.clPlayer2).setGone(true)
        findViewById<ConstraintLayout>(R.id.clPlayer3).setGone(true)
        findViewById<ConstraintLayout>(R.id.clPlayer4).setGone(true)
    }

    private fun setPlayer(
        player: Memberinfo,
        view: ConstraintLayout,
        playerAvatarFrame: FrameLayout,
        playerAvatar: ImageView,
        playerNickName: TextView,
        playerMoney: TextView
    ) {
        playerAvatarFrame.setBackgroundResource(R.mipmap.bg_player_level1)
        // Keyed by uid, like the rate and betting views.
        playerViews.put(player.uid, view)
        try {
            // Only avatar numbers 1..20 are used; anything else, including 0 or negative, shows
            // avatar 1.
            val avatar = if (player.avatar_no in 1..20) player.avatar_no else 1
            // getIdentifier returns 0, not null, for a missing name, so the photo_sex_20 fallback
            // applies only when resources is null.
            playerAvatar.setImageResource(
                resources?.getIdentifier(
                    "photo_sex_$avatar",
                    "mipmap",
                    packageName
                ) ?: R.mipmap.photo_sex_20
            )
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
        if (myId == player.uid) {
            playerNickName.text = player.nickname
        } else {
            // Other players see "****" plus the last three characters of their name, e.g.
            // "player88" becomes "****r88"; names of three or fewer characters follow the stars
            // whole.
            playerNickName.text =
                "****${if (player.nickname.length > 3) player.nickname.substring(player.nickname.length - 3) else player.nickname}"
        }
        playerMoney.text = player.into_money.toString()
    }

    private var timer: CountDownTimerSupport? = null
    private var countdownNum = 0

    private var zhuangID = 0
    private fun startCountdown(count: Int) {
        // Any running timer is stopped first so only one countdown ever ticks and fires onFinish.
        timer?.stop()
        timer = null
        countdownNum = count
        // The duration is count seconds with one-second ticks, e.g. 5 gives 5000 ms.
        timer = CountDownTimerSupport(countdownNum * 1000L, 1000)

        timer?.setOnCountDownTimerListener(object : OnCountDownTimerListener {
            override fun onTick(millisUntilFinished: Long) {
                if (findViewById<LinearLayoutCompat>(R.id.llCountdown).visibility != View.VISIBLE)
                    findViewById<LinearLayoutCompat>(R.id.llCountdown).setGone(true)
                // 10 needs two digit images, "1" and "0"; other values use one image named by the
                // number.
                if (countdownNum == 10) {
                    findViewById<AppCompatImageView>(R.id.ivCountdown1).setImageResource(R.mipmap.ic_text_countdown_1)
                    findViewById<AppCompatImageView>(R.id.ivCountdown2).setGone(true)
                    findViewById<AppCompatImageView>(R.id.ivCountdown2).setImageResource(R.mipmap.ic_text_countdown_0)
                } else {
                    val id =
                        resources?.getIdentifier(
                            "ic_text_countdown_" + countdownNum,
                            "mipmap",
                            packageName
                        )
                    id?.run {
                        findViewById<AppCompatImageView>(R.id.ivCountdown1).setImageResource(id)
                    }
                    findViewById<AppCompatImageView>(R.id.ivCountdown2).setGone(false)
                }
                // countdownNum drives the digit shown, so it must drop once per one-second tick to
                // match the timer.
                countdownNum--
            }

            override fun onFinish() {
                findViewById<LinearLayoutCompat>(R.id.llCountdown).setGone(false)
                // A bidding panel still visible at timeout means no bid was made, so the first
                // offered multiple is sent for the player. If multiples is empty, no request is
                // sent.
                if (gameStatus == 1 && findViewById<LinearLayoutCompat>(R.id.llQiangZhuang).visibility == View.VISIBLE) {
                    multiples.safeGet(0)?.let {
                        GameApi.reBanker(
                            it,
                            "srnn"
                        )
                    }
                    return
                }
                if (gameStatus == 2 && zhuangID != myId) return
                // When the time runs out before the cards are shown, the show button is clicked
                // for the player.
                if (gameStatus == 3) {
                    if (!isTanPai) {
                        findViewById<FrameLayout>(R.id.flTanpai).performClick()
                    }
                    return
                }
            }

            override fun onCancel() {
                findViewById<LinearLayoutCompat>(R.id.llCountdown).setGone(false)

            }
        })
        timer?.start()
    }


    private fun chipIn(chip: Int, uid: Int) {
        // One betting view per player; later calls for the same uid do nothing.
        if (bettingViews[uid] != null) return
        if (uid == myId) {
            findViewById<RecyclerView>(R.id.rvChips).setGone(false)
        }

        val preFix = "ic_text_betting2_"
        val player = playerList.find { player -> player.uid == uid }
        val index = playerList.indexOf(player)
        val llBetting = LinearLayoutCompat(this)

        llBetting.orientation = LinearLayoutCompat.HORIZONTAL
        llBetting.gravity = Gravity.CENTER
        val imageView = ImageView(this)
        imageView.setImageResource(R.mipmap.ic_text_betting2_xia)
        llBetting.addView(imageView)

        val imageViewZhu = ImageView(this)
        imageViewZhu.setImageResource(R.mipmap.ic_text_betting2_zhu)
        llBetting.addView(imageViewZhu)
        // Each digit of the chip gets its own image, e.g. 15 uses ic_text_betting2_1 then
        // ic_text_betting2_5. Non-digits such as a minus sign are skipped.
        chip.toString().toCharArray().forEach {
            it.toString().toIntOrNull()?.let { i ->
                val ivChip = ImageView(this)
                ivChip.setPadding(getDp(3), 0, 0, 0)
                ivChip.setImageResource(resources.getIdentifier(preFix + i, "mipmap", packageName))
                llBetting.addView(ivChip)
            }
        }

        val imageViewTimes = ImageView(this)
        imageViewTimes.setImageResource(R.mipmap.ic_text_betting2_times)
        llBetting.addView(imageViewTimes)
        val layoutParams = ConstraintLayout.LayoutParams(
            ConstraintLayout.LayoutParams.WRAP_CONTENT,
            ConstraintLayout.LayoutParams.WRAP_CONTENT
        )
        when (index) {
            0 -> {
                // Unlike the rate view, seat 0's bet is centred on clPlayer1 itself rather than on
                // the parent.
                layoutParams.startToStart = com.sd02.ydgjv.R.id.clPlayer1
                layoutParams.endToEnd = com.sd02.ydgjv.R.id.clPlayer1
                layoutParams.topToBottom = com.sd02.ydgjv.R.id.clPlayer1
                layoutParams.topMargin = getDp(3)
            }
            1 -> {
                layoutParams.startToEnd = com.sd02.ydgjv.R.id.clPlayer2
                layoutParams.bottomToBottom = com.sd02.ydgjv.R.id.clPlayer2
                layoutParams.leftMargin = getDp(8)
            }
            2 -> {
                layoutParams.startToEnd = com.sd02.ydgjv.R.id.clPlayer3
                layoutParams.topToTop = com.sd02.ydgjv.R.id.clPlayer3
                layoutParams.leftMargin = getDp(8)
            }
            3 -> {
                layoutParams.endToStart = com.sd02.ydgjv.R.id.clPlayer4
                layoutParams.topToTop = com.sd02.ydgjv.R.id.clPlayer4
                layoutParams.rightMargin = getDp(8)
            }
        }
        findViewById<ConstraintLayout>(R.id.clParent).addView(llBetting, layoutParams)
        bettingViews.put(uid, llBetting)
    }


}
