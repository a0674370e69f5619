package com.sd02.dobhallv.localgame.ui.kpqznn

import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.sd02.common.adapter.BaseAdapter
import com.sd02.common.adapter.HolderData
import com.sd02.common.app.App
import com.sd02.common.extension.dp
import com.sd02.common.extension.screenHeight
import com.sd02.common.extension.screenWidth
import com.sd02.common.extension.setGone
import com.sd02.dobhallv.R
import com.sd02.dobhallv.localgame.qznnSendCards
import com.sd02.dobhallv.localgame.models.Card
import com.sd02.dobhallv.localgame.models.Memberinfo
import com.sd02.dobhallv.localgame.ui.BaseNNGameActivity
import `in`.xiandan.countdowntimer.CountDownTimerSupport

/**
 * 看牌抢庄牛牛
 */
class KPQZNNActivity : BaseNNGameActivity() {
    companion object

    private var isSetPlayersUI = false
    //自己手牌用的Adapter
    private var myCardAdapter: BaseAdapter? = null
    /**
     * Stopped while dealing and restarted with t once the deal finishes.
     */
    private var timer: CountDownTimerSupport? = null
    //第一轮发的牌的数量
    private var firstRoundCardCount = 0

    /**
     * Deals the first round of cardIdList.size cards to each of four seats. Only seat 0 gets real
     * faces; the others show ic_card_0. Waits until isSetPlayersUI is true, and returns at once if
     * my hand already holds cards.
     */
    private fun sendFirstRoundCards(cardIdList: List<Int>, t: Int){
        // Retries every 100ms until the players' UI is set. It stops if the activity is finishing.
        if (!isSetPlayersUI){
            //还未初始化好UI，延迟重试
            App.post(100){
                if (isFinishing) return@post
                sendFirstRoundCards(cardIdList, t)
            }
            return
        }

        //我手上没有牌才发第一轮牌
        if (playerList.find { it.uid == myId }?.cards?.size ?: 0 > 0) {
            // Already dealt, so don't deal again.
            return
        }

        //记录第一轮发的牌的数量
        firstRoundCardCount = cardIdList.size

        //停止当前倒计时
        timer?.stop()

        // 要发的牌
        val cards = mutableListOf<Card>()

        // 想象所有玩家排成一个圈，每轮每人发一张，共4个玩家
        for (i in 0 until cardIdList.size * 4) {
            // 牌对应玩家
            val playerIndex: Int = i % playerList.size
            // Seat is i % playerList.size. With fewer than four players, a seat receives more than
            // one card per round.
            val player = playerList[playerIndex]

            // 如果这个玩家的牌数组为空则创建
            if (player.cards == null) {
                player.cards = arrayListOf()
            }

            // 创建图片
            val imgView = AppCompatImageView(this)
            imgView.setImageResource(R.mipmap.ic_card_back)
            imgView.x = (screenWidth() / 2 - 18.dp).toFloat()
            imgView.y = (screenHeight() / 2 - 25.dp).toFloat()
            imgView.layoutParams = ConstraintLayout.LayoutParams(
                36.dp,
                49.dp
            )
            imgView.id = View.generateViewId()

            // 牌对应的图片id
            val cardId = resources.getIdentifier(
                "ic_card_" + (if (playerIndex == 0) cardIdList[player.cards!!.size] else 0),
                "mipmap",
                packageName
            )

            // 用这个图片创建牌实体类
            val card = Card(
                player.uid, cardId, imgView, imgView.x, imgView.y,
                when (playerIndex) {
                    // Cards step 13dp apart. The third card (size 2) lands at clPlayer1.x + 14dp +
                    // 26dp.
                    0 -> findViewById<ConstraintLayout>(R.id.clPlayer1).x + 14.dp + 13.dp * player.cards!!.size
                    1 -> findViewById<ConstraintLayout>(R.id.clPlayer2).x + 23.dp + 13.dp * player.cards!!.size
                    2 -> findViewById<ConstraintLayout>(R.id.clPlayer3).run { right.toFloat() + 15.dp + 13.dp * player.cards!!.size }
                    // Seat 3 counts slots from the right. Its first card (size 0) goes to
                    // clPlayer4.x - 29dp - 65dp, and its fifth (size 4) to clPlayer4.x - 29dp -
                    // 13dp.
                    3 -> findViewById<ConstraintLayout>(R.id.clPlayer4).x - 14.dp - 15.dp - 13.dp * (5 - player.cards!!.size)
                    else -> 0f
                },
                when (playerIndex) {
                    0 -> findViewById<ConstraintLayout>(R.id.clPlayer1).y - 26.dp - 49.dp
                    1 -> findViewById<ConstraintLayout>(R.id.clPlayer2).bottom.toFloat() + 16.dp
                    2 -> findViewById<ConstraintLayout>(R.id.clPlayer3).y + 22.dp
                    3 -> findViewById<ConstraintLayout>(R.id.clPlayer4).y + 22.dp
                    else -> 0f
                },
                1f
            )
            // Every card starts transparent at the screen centre. The target x/y passed to Card is
            // its slot next to the seat.
            card.cardView.alpha = 0f

            // 加到player中
            player.cards?.add(card)
            cards += card
        }

        // 添加到父视图中
        for (player in playerList) {
            player.cards?.forEach {
                findViewById<ConstraintLayout>(R.id.clParent).addView(it.cardView)
            }
        }

        qznnSendCards(cards, 4, 1000, 100) {
            // This callback can arrive after the activity is closing, so skip all UI work then.
            if (isFinishing) return@qznnSendCards
            //发牌完成，重新计时
            startCountdown(t)
            // 没有牌则不显示
            if (playerList.find { it.uid == myId }?.cards == null){
                return@qznnSendCards
            }
            //显示自己的牌并添加到自己的牌组队列中
            playerList.find { it.uid == myId }?.cards?.forEach {
                it.cardView.setGone(false)
            }
            for (i in cardIdList.indices) {
                // Adds only hand positions 0 until cardIdList.size, which are the first-round
                // cards. The null check above keeps the !! from throwing.
                myCardAdapter?.addData(MyCardData(playerList.find { it.uid == myId }?.cards!![i].imgId))
            }
        }
    }

    /**
     * Deals the remaining cards so each hand reaches five. This relies on firstRoundCardCount set
     * by sendFirstRoundCards; with 0 it deals 20 cards.
     */
    private fun sendSecondRoundCards(cardIdList: List<Int>, t: Int) {
        // 停止当前倒计时
        timer?.stop()
        //需要发的牌
        val cards = mutableListOf<Card>()
        // 想象所有玩家排成一个圈，每轮每人发一张，共4个玩家
        for (i in 0 until 4 * (5 - firstRoundCardCount)) {
            // 牌对应玩家
            val playerIndex: Int = i % playerList.size
            // With firstRoundCardCount = 4, the loop runs 4 * 1 = 4 times, one card per seat.
            val playerInfo = playerList[playerIndex]

            // 如果这个玩家的牌数组为空则创建
            if (playerInfo.cards == null) {
                playerInfo.cards = arrayListOf()
            }

            // 创建图片
            val imgView = AppCompatImageView(this)
            imgView.setImageResource(R.mipmap.ic_card_back)
            imgView.x = (screenWidth() / 2 - 18.dp).toFloat()
            imgView.y = (screenHeight() / 2 - 25.dp).toFloat()
            imgView.layoutParams = ConstraintLayout.LayoutParams(
                36.dp,
                49.dp
            )
            // Seat 0's face below is cardIdList[hand size], and the hand already holds
            // firstRoundCardCount cards. So cardIdList must cover positions firstRoundCardCount
            // through 4, meaning all five.
            imgView.id = View.generateViewId()

            // 牌对应的图片id
            val cardId = resources.getIdentifier(
                "ic_card_" + (if (playerIndex == 0) cardIdList[playerInfo.cards!!.size] else 0),
                "mipmap",
                packageName
            )

            // 用这个图片创建牌实体类
            val card = Card(
                playerInfo.uid, cardId, imgView, imgView.x, imgView.y,
                when (playerIndex) {
                    0 -> findViewById<ConstraintLayout>(R.id.clPlayer1).x + 14.dp + 13.dp * playerInfo.cards!!.size
                    1 -> findViewById<ConstraintLayout>(R.id.clPlayer2).x + 23.dp + 13.dp * playerInfo.cards!!.size
                    2 -> findViewById<ConstraintLayout>(R.id.clPlayer3).run { right.toFloat() + 15.dp + 13.dp * playerInfo.cards!!.size }
                    3 -> findViewById<ConstraintLayout>(R.id.clPlayer4).x - 14.dp - 15.dp - 13.dp * (5 - playerInfo.cards!!.size)
                    else -> 0f
                },
                when (playerIndex) {
                    0 -> findViewById<ConstraintLayout>(R.id.clPlayer1).y - 26.dp - 49.dp
                    1 -> findViewById<ConstraintLayout>(R.id.clPlayer2).bottom.toFloat() + 16.dp
                    2 -> findViewById<ConstraintLayout>(R.id.clPlayer3).y + 22.dp
                    3 -> findViewById<ConstraintLayout>(R.id.clPlayer4).y + 22.dp
                    else -> 0f
                },
                1f
            )
            card.cardView.alpha = 0f

            //加到player中
            playerInfo.cards?.add(card)
            cards += card
        }

        //添加到父视图中
        for (player in playerList) {
            player.cards?.forEach {
                //排除掉已经添加过的牌
                if (it.cardView.parent == null) {
                    findViewById<ConstraintLayout>(R.id.clParent).addView(it.cardView)
                }
            }
        }
        qznnSendCards(cards, 4, 1000, 100) {
            if (isFinishing) return@qznnSendCards
            //发牌完成，重新计时
            startCountdown(t)
            //发牌完毕，隐藏坦牌按钮
            val flTanpai = findViewById<FrameLayout>(R.id.flTanpai)
            flTanpai.setGone(true)
            //我没有牌，则不显示
            if (playerList.find { it.uid == myId }?.cards == null){
                return@qznnSendCards
            }
            //显示自己的牌并添加到自己的牌组队列中
            playerList.find { it.uid == myId }?.cards?.forEach {
                it.cardView.setGone(false)
            }
            for (i in firstRoundCardCount until 5) {
                // Adds positions firstRoundCardCount..4, so the adapter ends with all five in hand
                // order.
                myCardAdapter?.addData(MyCardData(playerList.find { it.uid == myId }?.cards!![i].imgId))
            }
        }
    }

    data class MyCardData(val id: Int) : HolderData
}
