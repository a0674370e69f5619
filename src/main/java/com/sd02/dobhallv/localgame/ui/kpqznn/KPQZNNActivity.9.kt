package com.sd02.dobhallv.localgame.ui.kpqznn

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.sd02.common.app.App
import com.sd02.common.extension.getDp
import com.sd02.common.extension.setGone
import com.sd02.dobhallv.R
import com.sd02.dobhallv.localgame.models.Memberinfo
import com.sd02.dobhallv.localgame.settlementCoin
import com.sd02.dobhallv.localgame.ui.BaseNNGameActivity

class KPQZNNActivity : BaseNNGameActivity() {
    private var zhuangID = 0
    
    internal var autoStart = true//是否自动匹配
    //下一局自动匹配时间
    internal var autoStartTime = 3

    /**
     * 自动匹配显示时间
     */
    internal fun setAutoStartTime() {
        // Countdown before the next match. It re-posts itself every 1000 ms and lowers
        // autoStartTime by one each tick, so a start value of 3 shows 3, 2, 1 and calls
        // startNextGame about 3 s later. autoStartTime is not reset here.
        if (autoStartTime == 0){
            startNextGame()
        }else{
            // Hiding tvAutoStart stops the countdown, because no further tick is posted once the
            // text is gone.
            if (findViewById<TextView>(R.id.tvAutoStart).visibility == View.GONE){
                return
            }
            findViewById<TextView>(R.id.tvAutoStart).text = "即将开始自动匹配(${autoStartTime})"
            App.post(1000) {
                // The delayed tick can run after the activity starts finishing; returning here
                // keeps it from counting down or starting a game then.
                if (isFinishing) return@post
                autoStartTime -= 1
                setAutoStartTime()
            }
        }
    }
    
    companion object

    /**
     * 使用钱生成动画
     */
    private fun coinAnimation() {
        /**
         * 除庄以外的输家
         */
        val otherWinList = mutableListOf<Memberinfo>()
        // Despite its name, otherWinList collects the non-banker players with a negative result
        // (money paid to the banker). The banker, matched by zhuangID, is left out of both lists.
        playerList.forEach {
            if (it.winOrLoseMoney < 0 && it.uid != zhuangID){
                otherWinList.add(it)
            }
        }

        /**
         * 除庄以外的赢家
         */
        val otherLoseList = mutableListOf<Memberinfo>()
        // otherLoseList collects the non-banker players with a positive result (money paid out by
        // the banker).
        playerList.forEach {
            if (it.winOrLoseMoney > 0 && it.uid != zhuangID){
                otherLoseList.add(it)
            }
        }
        
        /** 庄家 */
        val zhuangWin: Memberinfo? = playerList.firstOrNull { it.uid == zhuangID }

        /**
         * 庄家头像的坐标
         */
        var lastClickX = 0f
        var lastClickY = 0f
        
        // The banker's coin point is the centre of its avatar in clParent coordinates, shifted 16
        // dp left and 17 dp up. Slots 1–4 match playerList indexes 0–3. If the banker is absent or
        // at another index, the point stays at (0, 0).
        if (playerList.indexOf(zhuangWin) == 0) {
            lastClickX = findViewById<ConstraintLayout>(R.id.clPlayer1).x + findViewById<AppCompatImageView>(R.id.ivPlayer1Avatar).x + findViewById<AppCompatImageView>(R.id.ivPlayer1Avatar).width / 2 - getDp(16)
            lastClickY = findViewById<ConstraintLayout>(R.id.clPlayer1).y + findViewById<AppCompatImageView>(R.id.ivPlayer1Avatar).y + findViewById<AppCompatImageView>(R.id.ivPlayer1Avatar).height / 2 - getDp(17)
        } else if (playerList.indexOf(zhuangWin) == 1) {
            lastClickX = findViewById<ConstraintLayout>(R.id.clPlayer2).x + findViewById<AppCompatImageView>(R.id.ivPlayer2Avatar).x + findViewById<AppCompatImageView>(R.id.ivPlayer2Avatar).width / 2 - getDp(16)
            lastClickY = findViewById<ConstraintLayout>(R.id.clPlayer2).y + findViewById<AppCompatImageView>(R.id.ivPlayer2Avatar).y + findViewById<AppCompatImageView>(R.id.ivPlayer2Avatar).height / 2 - getDp(17)
        } else if (playerList.indexOf(zhuangWin) == 2) {
            lastClickX = findViewById<ConstraintLayout>(R.id.clPlayer3).x + findViewById<AppCompatImageView>(R.id.ivPlayer3Avatar).x + findViewById<AppCompatImageView>(R.id.ivPlayer3Avatar).width / 2 - getDp(16)
            lastClickY = findViewById<ConstraintLayout>(R.id.clPlayer3).y + findViewById<AppCompatImageView>(R.id.ivPlayer3Avatar).y + findViewById<AppCompatImageView>(R.id.ivPlayer3Avatar).height / 2 - getDp(17)
        } else if (playerList.indexOf(zhuangWin) == 3) {
            lastClickX = findViewById<ConstraintLayout>(R.id.clPlayer4).x + findViewById<AppCompatImageView>(R.id.ivPlayer4Avatar).x + findViewById<AppCompatImageView>(R.id.ivPlayer4Avatar).width / 2 - getDp(16)
            lastClickY = findViewById<ConstraintLayout>(R.id.clPlayer4).y + findViewById<AppCompatImageView>(R.id.ivPlayer4Avatar).y + findViewById<AppCompatImageView>(R.id.ivPlayer4Avatar).height / 2 - getDp(17)
        }
        
        /** 庄家赢的时候的计次 **/
        var zhuangWinSize = otherWinList.size
        
        // With any winners present, each leg lasts 500 ms, so a loser-to-banker-to-winner trip
        // takes about 1000 ms in total. With no winners, the single leg lasts 1000 ms.
        val size = otherLoseList.size

        // 金币从庄家头像飞向指定坐标
        fun zhuangLose(x: Float, y: Float) {
            findViewById<ConstraintLayout>(R.id.clParent).settlementCoin(
                lastClickX, lastClickY, x, y, if (size > 0) 500L else 1000L
            ) { }
        }

        // 金币从指定坐标飞向庄家头像
        fun zhuangWin(x: Float, y: Float) {
            findViewById<ConstraintLayout>(R.id.clParent).settlementCoin(
                x, y, lastClickX, lastClickY, if (size > 0) 500L else 1000L
            ) {
                // 所有输家的金币都到庄家后，再由庄家付给赢家
                zhuangWinSize -= 1
                // Payouts to winners start only after every loser's coins have reached the banker.
                // This counter starts at otherWinList.size and drops once per finished animation.
                // A loser outside indexes 0–3 gets no animation, so the counter never reaches zero
                // and no payout leg runs.
                if (zhuangWinSize == 0) {
                    otherLoseList.forEach { player ->
                        when (playerList.indexOf(player)) {
                            0 -> zhuangLose(
                                findViewById<ConstraintLayout>(R.id.clPlayer1).x + findViewById<AppCompatImageView>(R.id.ivPlayer1Avatar).x + findViewById<AppCompatImageView>(R.id.ivPlayer1Avatar).width / 2 - getDp(16),
                                findViewById<ConstraintLayout>(R.id.clPlayer1).y + findViewById<AppCompatImageView>(R.id.ivPlayer1Avatar).y + findViewById<AppCompatImageView>(R.id.ivPlayer1Avatar).height / 2 - getDp(17)
                            )
                            1 -> zhuangLose(
                                findViewById<ConstraintLayout>(R.id.clPlayer2).x + findViewById<AppCompatImageView>(R.id.ivPlayer2Avatar).x + findViewById<AppCompatImageView>(R.id.ivPlayer2Avatar).width / 2 - getDp(16),
                                findViewById<ConstraintLayout>(R.id.clPlayer2).y + findViewById<AppCompatImageView>(R.id.ivPlayer2Avatar).y + findViewById<AppCompatImageView>(R.id.ivPlayer2Avatar).height / 2 - getDp(17)
                            )
                            2 -> zhuangLose(
                                findViewById<ConstraintLayout>(R.id.clPlayer3).x + findViewById<AppCompatImageView>(R.id.ivPlayer3Avatar).x + findViewById<AppCompatImageView>(R.id.ivPlayer3Avatar).width / 2 - getDp(16),
                                findViewById<ConstraintLayout>(R.id.clPlayer3).y + findViewById<AppCompatImageView>(R.id.ivPlayer3Avatar).y + findViewById<AppCompatImageView>(R.id.ivPlayer3Avatar).height / 2 - getDp(17)
                            )
                            3 -> zhuangLose(
                                findViewById<ConstraintLayout>(R.id.clPlayer4).x + findViewById<AppCompatImageView>(R.id.ivPlayer4Avatar).x + findViewById<AppCompatImageView>(R.id.ivPlayer4Avatar).width / 2 - getDp(16),
                                findViewById<ConstraintLayout>(R.id.clPlayer4).y + findViewById<AppCompatImageView>(R.id.ivPlayer4Avatar).y + findViewById<AppCompatImageView>(R.id.ivPlayer4Avatar).height / 2 - getDp(17)
                            )
                        }
                    }
                }
            }
        }

        // With no losers, the banker pays the winners straight away. With no winners either,
        // nothing is animated.
        if (otherWinList.isEmpty()){
            /** 庄家输的时候 **/
            otherLoseList.forEach { 
                // indexOf uses equality and returns the first match. Players outside indexes 0–3
                // get no coin animation.
                when(playerList.indexOf(it)){
                    0 -> {
                        zhuangLose(
                            findViewById<ConstraintLayout>(R.id.clPlayer1).x + findViewById<AppCompatImageView>(R.id.ivPlayer1Avatar).x + findViewById<AppCompatImageView>(R.id.ivPlayer1Avatar).width / 2 - getDp(16),
                            findViewById<ConstraintLayout>(R.id.clPlayer1).y + findViewById<AppCompatImageView>(R.id.ivPlayer1Avatar).y + findViewById<AppCompatImageView>(R.id.ivPlayer1Avatar).height / 2 - getDp(17)
                        )
                    }
                    1 -> {
                        zhuangLose(
                            findViewById<ConstraintLayout>(R.id.clPlayer2).x + findViewById<AppCompatImageView>(R.id.ivPlayer2Avatar).x + findViewById<AppCompatImageView>(R.id.ivPlayer2Avatar).width / 2 - getDp(16),
                            findViewById<ConstraintLayout>(R.id.clPlayer2).y + findViewById<AppCompatImageView>(R.id.ivPlayer2Avatar).y + findViewById<AppCompatImageView>(R.id.ivPlayer2Avatar).height / 2 - getDp(17)
                        )
                    }
                    2 -> {
                        zhuangLose(
                            findViewById<ConstraintLayout>(R.id.clPlayer3).x + findViewById<AppCompatImageView>(R.id.ivPlayer3Avatar).x + findViewById<AppCompatImageView>(R.id.ivPlayer3Avatar).width / 2 - getDp(16),
                            findViewById<ConstraintLayout>(R.id.clPlayer3).y + findViewById<AppCompatImageView>(R.id.ivPlayer3Avatar).y + findViewById<AppCompatImageView>(R.id.ivPlayer3Avatar).height / 2 - getDp(17)
                        )
                    }
                    3 -> {
                        zhuangLose(
                            findViewById<ConstraintLayout>(R.id.clPlayer4).x + findViewById<AppCompatImageView>(R.id.ivPlayer4Avatar).x + findViewById<AppCompatImageView>(R.id.ivPlayer4Avatar).width / 2 - getDp(16),
                            findViewById<ConstraintLayout>(R.id.clPlayer4).y + findViewById<AppCompatImageView>(R.id.ivPlayer4Avatar).y + findViewById<AppCompatImageView>(R.id.ivPlayer4Avatar).height / 2 - getDp(17)
                        )
                    }
                }
            }
        }else{
            /** 庄家赢的时候 **/
            otherWinList.forEach {
                when(playerList.indexOf(it)){
                    0 -> {
                        zhuangWin(
                            findViewById<ConstraintLayout>(R.id.clPlayer1).x + findViewById<AppCompatImageView>(R.id.ivPlayer1Avatar).x + findViewById<AppCompatImageView>(R.id.ivPlayer1Avatar).width / 2 - getDp(16),
                            findViewById<ConstraintLayout>(R.id.clPlayer1).y + findViewById<AppCompatImageView>(R.id.ivPlayer1Avatar).y + findViewById<AppCompatImageView>(R.id.ivPlayer1Avatar).height / 2 - getDp(17)
                        )
                    }
                    1 -> {
                        zhuangWin(
                            findViewById<ConstraintLayout>(R.id.clPlayer2).x + findViewById<AppCompatImageView>(R.id.ivPlayer2Avatar).x + findViewById<AppCompatImageView>(R.id.ivPlayer2Avatar).width / 2 - getDp(16),
                            findViewById<ConstraintLayout>(R.id.clPlayer2).y + findViewById<AppCompatImageView>(R.id.ivPlayer2Avatar).y + findViewById<AppCompatImageView>(R.id.ivPlayer2Avatar).height / 2 - getDp(17)
                        )
                    }
                    2 -> {
                        zhuangWin(
                            findViewById<ConstraintLayout>(R.id.clPlayer3).x + findViewById<AppCompatImageView>(R.id.ivPlayer3Avatar).x + findViewById<AppCompatImageView>(R.id.ivPlayer3Avatar).width / 2 - getDp(16),
                            findViewById<ConstraintLayout>(R.id.clPlayer3).y + findViewById<AppCompatImageView>(R.id.ivPlayer3Avatar).y + findViewById<AppCompatImageView>(R.id.ivPlayer3Avatar).height / 2 - getDp(17)
                        )
                    }
                    3 -> {
                        zhuangWin(
                            findViewById<ConstraintLayout>(R.id.clPlayer4).x + findViewById<AppCompatImageView>(R.id.ivPlayer4Avatar).x + findViewById<AppCompatImageView>(R.id.ivPlayer4Avatar).width / 2 - getDp(16),
                            findViewById<ConstraintLayout>(R.id.clPlayer4).y + findViewById<AppCompatImageView>(R.id.ivPlayer4Avatar).y + findViewById<AppCompatImageView>(R.id.ivPlayer4Avatar).height / 2 - getDp(17)
                        )
                    }
                }
            }
        }
    }

    internal fun showGoOnGame() {
        findViewById<FrameLayout>(R.id.flGoOn).setGone(true)
        findViewById<TextView>(R.id.tvAutoStartSelect).setGone(true)
        // The icon on tvAutoStartSelect follows the current autoStart value each time this runs.
        findViewById<TextView>(R.id.tvAutoStartSelect).setCompoundDrawablesWithIntrinsicBounds(if (autoStart) R.mipmap.ic_auto_game_select else R.mipmap.ic_auto_game_unselect,0,0,0)
    }
}
