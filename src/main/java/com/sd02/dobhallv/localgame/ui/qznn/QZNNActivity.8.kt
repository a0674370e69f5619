package com.sd02.dobhallv.localgame.ui.qznn

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.sd02.common.app.App
import com.sd02.common.extension.dp
import com.sd02.dobhallv.R
import com.sd02.dobhallv.localgame.MediaPlayerHelper
import com.sd02.dobhallv.localgame.settlementCoin
import com.sd02.dobhallv.localgame.showResultView
import com.sd02.dobhallv.localgame.ui.BaseNNGameActivity

class QZNNActivity : BaseNNGameActivity() {

    //庄家ID
    private var zhuangID = 0


    /**
     * 展示结果
     */
    private fun showResult() {
        var showSpecialResult = false
        // The branch depends on how many players have a positive winOrLoseMoney. With exactly one
        // or three winners, a result image appears only when this user is the banker. Only the
        // other counts show bg_win for this user's own win.
        when (playerList.count { it.winOrLoseMoney > 0 }) {
            1 -> {
                //一赢三输的情况下获取庄家
                val player = playerList.firstOrNull { it.uid == zhuangID }
                // Exactly one winner, and it is this user as banker, so the banker took from all
                // three others.
                if (player != null && player.uid == myId && player.winOrLoseMoney > 0) {
                    //在自己是庄家的情况下赢了
                    showSpecialResult = true
                    MediaPlayerHelper.getInstance()
                        .playSoundVoice("tongsha.mp3")
                    showResultView(
                        findViewById<ConstraintLayout>(R.id.clParent),
                        R.mipmap.bg_tongsha,
                        {}
                    )
                }
            }

            3 -> {
                //三赢一输的情况下获取庄家
                val player = playerList.firstOrNull { it.uid == zhuangID }
                // Three winners, and this user as banker lost, so the banker paid all three
                // others.
                if (player != null && player.uid == myId && player.winOrLoseMoney < 0) {
                    showSpecialResult = true
                    //在自己是庄家的情况下输了
                    MediaPlayerHelper.getInstance()
                        .playSoundVoice("tongpei.mp3")
                    showResultView(
                        findViewById<ConstraintLayout>(R.id.clParent),
                        R.mipmap.bg_tongpei,
                        {}
                    )
                }
            }

            else -> {
                val player2 = playerList.firstOrNull { it.uid == myId }
                if (player2 != null && player2.winOrLoseMoney > 0) {
                    showSpecialResult = true
                    showResultView(
                        findViewById<ConstraintLayout>(R.id.clParent),
                        R.mipmap.bg_win,
                        {}
                    )
                }
            }
        }
        // Coins wait 500 ms when a result image was shown, so it appears first, and start at once
        // otherwise.
        App.post(if (showSpecialResult) 500L else 0L) {
            // The callback can run after the activity has begun finishing. Returning early avoids
            // touching views, sounds or settlement on a closing screen.
            if (isFinishing) return@post

            //金币动画
            coinAnimation()
            MediaPlayerHelper.getInstance().playSoundVoice("run_money.mp3")


            // Settlement runs right away for every player, in the same callback that starts the
            // coin animation. It does not wait for the coins to land.
            playerList.forEach { settlement(it.uid, it.winOrLoseMoney) }
            setInGame(false)
            // The follow-up comes 2000 ms after settlement, giving the coin animation time to
            // play.
            App.post(2000L) {
                showResultFollowUp()
            }

        }
    }

    /**
     * This animates coins between the banker's avatar and the other seats. Losers pay the banker
     * first, then the banker pays the winners.
     */
    private fun coinAnimation() {
        // The banker is left out of both lists. Coins only travel between the banker and the other
        // seats, never from the banker to itself.
        val loseList = playerList.filter { it.winOrLoseMoney < 0 && it.uid != zhuangID }
        val winList = playerList.filter { it.winOrLoseMoney > 0 && it.uid != zhuangID }
        // This is the banker's seat index, 0 to 3. If no player has uid == zhuangID, indexOf(null)
        // gives -1, no branch matches, and endX/endY stay 0, so the banker's coins start and end
        // at the parent's origin.
        val zhuangPlayer = playerList.indexOf(playerList.firstOrNull { it.uid == zhuangID })
        var endX = 0f
        var endY = 0f
        when (zhuangPlayer) {
            0 -> {
                // A seat's point is container x plus avatar x plus half the avatar width, minus 16
                // dp, with the same pattern on y using half the height minus 17 dp. For example,
                // with container x 100, avatar x 20 and width 80, this gives 100 + 20 + 40 -
                // 16.dp. All seat branches below repeat this formula.
                endX =
                    findViewById<ConstraintLayout>(R.id.clPlayer1).x + findViewById<AppCompatImageView>(R.id.ivPlayer1Avatar).x +
                    findViewById<AppCompatImageView>(R.id.ivPlayer1Avatar).width / 2 - 16.dp
                endY =
                    findViewById<ConstraintLayout>(R.id.clPlayer1).y + findViewById<AppCompatImageView>(R.id.ivPlayer1Avatar).y +
                    findViewById<AppCompatImageView>(R.id.ivPlayer1Avatar).height / 2 - 17.dp
            }

            1 -> {
                endX =
                    findViewById<ConstraintLayout>(R.id.clPlayer2).x + findViewById<AppCompatImageView>(R.id.ivPlayer2Avatar).x +
                    findViewById<AppCompatImageView>(R.id.ivPlayer2Avatar).width / 2 - 16.dp
                endY =
                    findViewById<ConstraintLayout>(R.id.clPlayer2).y + findViewById<AppCompatImageView>(R.id.ivPlayer2Avatar).y +
                    findViewById<AppCompatImageView>(R.id.ivPlayer2Avatar).height / 2 - 17.dp
            }

            2 -> {
                endX =
                    findViewById<ConstraintLayout>(R.id.clPlayer3).x + findViewById<AppCompatImageView>(R.id.ivPlayer3Avatar).x +
                    findViewById<AppCompatImageView>(R.id.ivPlayer3Avatar).width / 2 - 16.dp
                endY =
                    findViewById<ConstraintLayout>(R.id.clPlayer3).y + findViewById<AppCompatImageView>(R.id.ivPlayer3Avatar).y +
                    findViewById<AppCompatImageView>(R.id.ivPlayer3Avatar).height / 2 - 17.dp
            }

            3 -> {
                endX =
                    findViewById<ConstraintLayout>(R.id.clPlayer4).x + findViewById<AppCompatImageView>(R.id.ivPlayer4Avatar).x +
                    findViewById<AppCompatImageView>(R.id.ivPlayer4Avatar).width / 2 - 16.dp
                endY =
                    findViewById<ConstraintLayout>(R.id.clPlayer4).y + findViewById<AppCompatImageView>(R.id.ivPlayer4Avatar).y +
                    findViewById<AppCompatImageView>(R.id.ivPlayer4Avatar).height / 2 - 17.dp
            }
        }
        // loseCount is a var because zhuangWin's end callbacks count it down to zero. winCount is
        // fixed and also selects the delay: 500 ms when winners exist, 1000 ms when the banker
        // only collects.
        var loseCount = loseList.size
        val winCount = winList.size

        //金币从庄家飞向赢家
        fun zhuangLose(x: Float, y: Float) {
            settlementCoin(
                targetLayout = findViewById<ConstraintLayout>(R.id.clParent),
                startX = endX,
                startY = endY,
                endX = x,
                endY = y,
                delayMillis = if (winCount > 0) 500L else 1000L,
                animationEndCallBackListener = {}
            )
        }

        //金币从输家飞向庄家，全部飞完后再由庄家飞向赢家
        fun zhuangWin(x: Float, y: Float) {
            settlementCoin(
                targetLayout = findViewById<ConstraintLayout>(R.id.clParent),
                startX = x,
                startY = y,
                endX = endX,
                endY = endY,
                delayMillis = if (winCount > 0) 500L else 1000L,
                animationEndCallBackListener = {
                    loseCount--
                    if (loseCount == 0 && winCount > 0) {
                        winList.forEach { winPlayer ->
                            when (playerList.indexOf(winPlayer)) {
                                0 -> zhuangLose(
                                    findViewById<ConstraintLayout>(R.id.clPlayer1).x + findViewById<AppCompatImageView>(R.id.ivPlayer1Avatar).x +
                                            findViewById<AppCompatImageView>(R.id.ivPlayer1Avatar).width / 2 - 16.dp,
                                    findViewById<ConstraintLayout>(R.id.clPlayer1).y + findViewById<AppCompatImageView>(R.id.ivPlayer1Avatar).y +
                                            findViewById<AppCompatImageView>(R.id.ivPlayer1Avatar).height / 2 - 17.dp
                                )

                                1 -> zhuangLose(
                                    findViewById<ConstraintLayout>(R.id.clPlayer2).x + findViewById<AppCompatImageView>(R.id.ivPlayer2Avatar).x +
                                            findViewById<AppCompatImageView>(R.id.ivPlayer2Avatar).width / 2 - 16.dp,
                                    findViewById<ConstraintLayout>(R.id.clPlayer2).y + findViewById<AppCompatImageView>(R.id.ivPlayer2Avatar).y +
                                            findViewById<AppCompatImageView>(R.id.ivPlayer2Avatar).height / 2 - 17.dp
                                )

                                2 -> zhuangLose(
                                    findViewById<ConstraintLayout>(R.id.clPlayer3).x + findViewById<AppCompatImageView>(R.id.ivPlayer3Avatar).x +
                                            findViewById<AppCompatImageView>(R.id.ivPlayer3Avatar).width / 2 - 16.dp,
                                    findViewById<ConstraintLayout>(R.id.clPlayer3).y + findViewById<AppCompatImageView>(R.id.ivPlayer3Avatar).y +
                                            findViewById<AppCompatImageView>(R.id.ivPlayer3Avatar).height / 2 - 17.dp
                                )

                                3 -> zhuangLose(
                                    findViewById<ConstraintLayout>(R.id.clPlayer4).x + findViewById<AppCompatImageView>(R.id.ivPlayer4Avatar).x +
                                            findViewById<AppCompatImageView>(R.id.ivPlayer4Avatar).width / 2 - 16.dp,
                                    findViewById<ConstraintLayout>(R.id.clPlayer4).y + findViewById<AppCompatImageView>(R.id.ivPlayer4Avatar).y +
                                            findViewById<AppCompatImageView>(R.id.ivPlayer4Avatar).height / 2 - 17.dp
                                )
                            }
                        }
                    }
                }
            )
        }

        // When no non-banker lost, there is nothing to collect, so coins go straight from the
        // banker to each winner.
        if (loseList.isEmpty()) {
            winList.forEach { winPlayer ->
                when (playerList.indexOf(winPlayer)) {
                    0 -> {
                        zhuangLose(
                            findViewById<ConstraintLayout>(R.id.clPlayer1).x + findViewById<AppCompatImageView>(R.id.ivPlayer1Avatar).x +
                                    findViewById<AppCompatImageView>(R.id.ivPlayer1Avatar).width / 2 - 16.dp,
                            findViewById<ConstraintLayout>(R.id.clPlayer1).y + findViewById<AppCompatImageView>(R.id.ivPlayer1Avatar).y +
                                    findViewById<AppCompatImageView>(R.id.ivPlayer1Avatar).height / 2 - 17.dp
                        )
                    }

                    1 -> {
                        zhuangLose(
                            findViewById<ConstraintLayout>(R.id.clPlayer2).x + findViewById<AppCompatImageView>(R.id.ivPlayer2Avatar).x +
                                    findViewById<AppCompatImageView>(R.id.ivPlayer2Avatar).width / 2 - 16.dp,
                            findViewById<ConstraintLayout>(R.id.clPlayer2).y + findViewById<AppCompatImageView>(R.id.ivPlayer2Avatar).y +
                                    findViewById<AppCompatImageView>(R.id.ivPlayer2Avatar).height / 2 - 17.dp
                        )
                    }

                    2 -> {
                        zhuangLose(
                            findViewById<ConstraintLayout>(R.id.clPlayer3).x + findViewById<AppCompatImageView>(R.id.ivPlayer3Avatar).x +
                                    findViewById<AppCompatImageView>(R.id.ivPlayer3Avatar).width / 2 - 16.dp,
                            findViewById<ConstraintLayout>(R.id.clPlayer3).y + findViewById<AppCompatImageView>(R.id.ivPlayer3Avatar).y +
                                    findViewById<AppCompatImageView>(R.id.ivPlayer3Avatar).height / 2 - 17.dp
                        )
                    }

                    3 -> {
                        zhuangLose(
                            findViewById<ConstraintLayout>(R.id.clPlayer4).x + findViewById<AppCompatImageView>(R.id.ivPlayer4Avatar).x +
                                    findViewById<AppCompatImageView>(R.id.ivPlayer4Avatar).width / 2 - 16.dp,
                            findViewById<ConstraintLayout>(R.id.clPlayer4).y + findViewById<AppCompatImageView>(R.id.ivPlayer4Avatar).y +
                                    findViewById<AppCompatImageView>(R.id.ivPlayer4Avatar).height / 2 - 17.dp
                        )
                    }
                }
            }
        } else loseList.forEach { losePlayer ->
            when (playerList.indexOf(losePlayer)) {
                0 -> {
                    zhuangWin(
                        findViewById<ConstraintLayout>(R.id.clPlayer1).x + findViewById<AppCompatImageView>(R.id.ivPlayer1Avatar).x +
                                findViewById<AppCompatImageView>(R.id.ivPlayer1Avatar).width / 2 - 16.dp,
                        findViewById<ConstraintLayout>(R.id.clPlayer1).y + findViewById<AppCompatImageView>(R.id.ivPlayer1Avatar).y +
                                findViewById<AppCompatImageView>(R.id.ivPlayer1Avatar).height / 2 - 17.dp
                    )
                }

                1 -> {
                    zhuangWin(
                        findViewById<ConstraintLayout>(R.id.clPlayer2).x + findViewById<AppCompatImageView>(R.id.ivPlayer2Avatar).x +
                                findViewById<AppCompatImageView>(R.id.ivPlayer2Avatar).width / 2 - 16.dp,
                        findViewById<ConstraintLayout>(R.id.clPlayer2).y + findViewById<AppCompatImageView>(R.id.ivPlayer2Avatar).y +
                                findViewById<AppCompatImageView>(R.id.ivPlayer2Avatar).height / 2 - 17.dp
                    )
                }

                2 -> {
                    zhuangWin(
                        findViewById<ConstraintLayout>(R.id.clPlayer3).x + findViewById<AppCompatImageView>(R.id.ivPlayer3Avatar).x +
                                findViewById<AppCompatImageView>(R.id.ivPlayer3Avatar).width / 2 - 16.dp,
                        findViewById<ConstraintLayout>(R.id.clPlayer3).y + findViewById<AppCompatImageView>(R.id.ivPlayer3Avatar).y +
                                findViewById<AppCompatImageView>(R.id.ivPlayer3Avatar).height / 2 - 17.dp
                    )
                }

                3 -> {
                    zhuangWin(
                        findViewById<ConstraintLayout>(R.id.clPlayer4).x + findViewById<AppCompatImageView>(R.id.ivPlayer4Avatar).x +
                                findViewById<AppCompatImageView>(R.id.ivPlayer4Avatar).width / 2 - 16.dp,
                        findViewById<ConstraintLayout>(R.id.clPlayer4).y + findViewById<AppCompatImageView>(R.id.ivPlayer4Avatar).y +
                                findViewById<AppCompatImageView>(R.id.ivPlayer4Avatar).height / 2 - 17.dp
                    )
                }
            }
        }

    }



    companion object
}
