package com.sd02.dobhallv.localgame.ui.qznn

import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.sd02.common.adapter.BaseAdapter
import com.sd02.common.adapter.HolderData
import com.sd02.common.app.App
import com.sd02.common.extension.getDp
import com.sd02.common.extension.safeGet
import com.sd02.common.extension.screenHeight
import com.sd02.common.extension.screenWidth
import com.sd02.common.extension.setGone
import com.sd02.dobhallv.R
import com.sd02.dobhallv.localgame.MediaPlayerHelper
import com.sd02.dobhallv.localgame.models.Card
import com.sd02.dobhallv.localgame.models.Memberinfo
import com.sd02.dobhallv.localgame.qznnLeadCards
import com.sd02.dobhallv.localgame.qznnSendCards
import com.sd02.dobhallv.localgame.ui.BaseNNGameActivity
import `in`.xiandan.countdowntimer.CountDownTimerSupport

class QZNNActivity : BaseNNGameActivity() {

    companion object

    private val cardTypeViews = arrayListOf<View>()
    private val okViews = arrayListOf<TextView>()
    private var vZhuangMarquee: AppCompatImageView? = null
    private var marqueeId = 0
    private var marqueeId1 = 0
    private var marqueeId2 = 0
    private var totalTime = 2000
    private var timer: CountDownTimerSupport? = null
    private var myCardAdapter: BaseAdapter? = null

    data class MyCardData(
        val id: Int
    ) : HolderData

    private fun startMarquee() {
        // Each tick subtracts 100, so totalTime must be a multiple of 100 to hit zero; 2000 gives
        // 20 frame swaps.
        if (totalTime == 0) {
            vZhuangMarquee?.setGone(false)
            return
        }

        // Alternate between the two marquee frames every 100 ms until totalTime runs out
        App.post(100) {
            // Stops the self-posting chain once the activity is closing.
            if (isFinishing) return@post
            totalTime -= 100
            vZhuangMarquee?.setImageResource(marqueeId)
            // Only marqueeId1 flips to marqueeId2; any other value, including the initial 0,
            // becomes marqueeId1.
            marqueeId = if (marqueeId == marqueeId1) marqueeId2 else marqueeId1

            startMarquee()
        }
    }

    private fun initCards(cardIdList: List<Int>): ArrayList<Card> {
        val cardList = arrayListOf<Card>()
        // Deals 20 cards round-robin, so card i goes to seat i % playerList.size. With four
        // players each seat gets 5, and cardIdList must hold at least that many ids for seat 0.
        for (i in 0 until 5 * 4) {
            val playerPosition = i % playerList.size
            val player = playerList[playerPosition]

            if (player.cards == null) {
                player.cards = arrayListOf()
            }

            val cardView = AppCompatImageView(this)
            cardView.setImageResource(R.mipmap.ic_card_back)
            // Every card starts centred on screen: 18 and 25 dp are about half of the 36 x 49 dp
            // card size.
            cardView.x = (screenWidth() / 2 - getDp(18)).toFloat()
            cardView.y = (screenHeight() / 2 - getDp(25)).toFloat()
            cardView.layoutParams = ConstraintLayout.LayoutParams(getDp(36), getDp(49))
            cardView.id = View.generateViewId()
            // Only the local player's cards get a face; the others show ic_card_0
            val imgId = resources.getIdentifier("ic_card_${if (playerPosition == 0) cardIdList[player.cards!!.size] else 0}", "mipmap", packageName)

            var tX = 0f
            var tY = 0f
            when (playerPosition) {
                0 -> {
                    // Each card is shifted 13 dp per card the seat already holds, so 36 dp cards
                    // overlap. The third card (size 2) sits at clPlayer1.x + 14 + 26 = 40 dp.
                    tX = findViewById<ConstraintLayout>(R.id.clPlayer1).x + getDp(14) + getDp(13) * player.cards!!.size
                    tY = findViewById<ConstraintLayout>(R.id.clPlayer1).y - getDp(26) - getDp(49)
                }
                1 -> {
                    tX = findViewById<ConstraintLayout>(R.id.clPlayer2).x + getDp(23) + getDp(13) * player.cards!!.size
                    tY = findViewById<ConstraintLayout>(R.id.clPlayer2).bottom.toFloat() + getDp(16)
                }
                2 -> {
                    tX = findViewById<ConstraintLayout>(R.id.clPlayer3).right.toFloat() + getDp(15) + getDp(13) * player.cards!!.size
                    tY = findViewById<ConstraintLayout>(R.id.clPlayer3).y + getDp(22)
                }
                3 -> {
                    // Subtracting the card width puts the first card just left of clPlayer4, and
                    // later cards step further left.
                    tX = findViewById<ConstraintLayout>(R.id.clPlayer4).x - getDp(14) - getDp(36) - getDp(13) * player.cards!!.size
                    tY = findViewById<ConstraintLayout>(R.id.clPlayer4).y + getDp(22)
                }
            }
            val card = Card(player.uid, imgId, cardView, cardView.x, cardView.y, tX, tY, 1f)
            // Cards start fully transparent and are added to the layout before dealing.
            card.cardView.alpha = 0f
            player.cards!!.add(card)
            cardList.add(card)
        }

        playerList.forEachIndexed { index, player ->
            if (index != 3) {
                player.cards!!.forEach {
                    findViewById<ConstraintLayout>(R.id.clParent).addView(it.cardView)
                }
            } else {
                // The fourth player's cards overlap leftwards, so add them in reverse order
                for (i in 4 downTo 0) {
                    // Views added later draw on top, so card 0, the one nearest clPlayer4, ends up
                    // above the rest.
                    player.cards?.safeGet(i)?.cardView?.let {
                        findViewById<ConstraintLayout>(R.id.clParent).addView(it)
                    }
                }
            }
        }

        return cardList
    }

    private fun sendAllCards(cardIdList: List<Int>, t: Int) {
        val tvLoadingOther = findViewById<TextView>(R.id.tvLoadingOther)
        tvLoadingOther.setGone(false)
        // Stops any running countdown before a new deal restarts it.
        timer?.stop()

        qznnSendCards(cards = initCards(cardIdList), ds = 4, delay = 1000, duration = 100) {
            if (isFinishing) return@qznnSendCards
            startCountdown(t)

            val flTanpai = findViewById<FrameLayout>(R.id.flTanpai)
            flTanpai.setGone(true)
            // The local hand is found by uid here, while initCards treats seat 0 as local; the two
            // must agree.
            val self = playerList.firstOrNull { it.uid == myId } ?: return@qznnSendCards
            val selfCards = self.cards ?: return@qznnSendCards
            val size = cardIdList.size

            for (card in selfCards) {
                card.cardView.setGone(false)
            }

            // Adds one adapter item per id in cardIdList, holding the card's resolved image id, so
            // selfCards must be at least as long.
            for (i in 0 until size) {
                myCardAdapter?.addData(MyCardData(selfCards[i].imgId))
            }
        }
    }

    private fun setOK(playerId: Int) {
        val player = playerList.firstOrNull { it.uid == playerId } ?: return
        val tvOK = TextView(this)
        tvOK.setTextColor(ContextCompat.getColor(this, R.color.white))
        tvOK.textSize = 12f
        tvOK.text = "完成"
        tvOK.gravity = Gravity.CENTER
        tvOK.setBackgroundResource(R.mipmap.bg_ok)
        val layoutParams = ConstraintLayout.LayoutParams(getDp(72), getDp(19))
        val position = playerList.indexOf(player)

        when (position) {
            0 -> {
                // When the local player finishes, the hand list is emptied and the dealt card
                // views are hidden.
                myCardAdapter?.setList(arrayListOf())
                player.cards?.forEach { it.cardView.setGone(true) }

                layoutParams.startToStart = findViewById<ConstraintLayout>(R.id.clPlayer1).id
                layoutParams.endToEnd = findViewById<ConstraintLayout>(R.id.clPlayer1).id
                layoutParams.bottomToTop = findViewById<ConstraintLayout>(R.id.clPlayer1).id
                layoutParams.bottomMargin = getDp(36)
            }
            1 -> {
                layoutParams.startToStart = findViewById<ConstraintLayout>(R.id.clPlayer2).id
                layoutParams.leftMargin = getDp(27)
                layoutParams.topToBottom = findViewById<ConstraintLayout>(R.id.clPlayer2).id
                layoutParams.topMargin = getDp(28)
            }
            2 -> {
                layoutParams.startToEnd = findViewById<ConstraintLayout>(R.id.clPlayer3).id
                layoutParams.leftMargin = getDp(22)
                layoutParams.bottomToBottom = findViewById<ConstraintLayout>(R.id.clPlayer3).id
                layoutParams.bottomMargin = getDp(22)
            }
            3 -> {
                layoutParams.endToStart = findViewById<ConstraintLayout>(R.id.clPlayer4).id
                layoutParams.rightMargin = getDp(8)
                layoutParams.bottomToBottom = findViewById<ConstraintLayout>(R.id.clPlayer4).id
                layoutParams.bottomMargin = getDp(22)
            }
        }
        findViewById<ConstraintLayout>(R.id.clParent).addView(tvOK, layoutParams)
        okViews.add(tvOK)
    }

    private val leadList = arrayListOf<Memberinfo>()
    private var leadIndex = 0

    private fun playerLeadCards() {
        // Returns quietly when leadList is empty or leadIndex is past its end.
        val player = leadList.safeGet(leadIndex) ?: return
        val position = playerList.indexOf(player)

        App.post(100) {
            if (isFinishing) return@post
            // avatar_no 10 or below picks the "nantype" sounds, otherwise "nvtype". For example,
            // cardType 3 plays nantype3.mp3.
            val soundName = "${if (player.avatar_no <= 10) {
                "nantype"
            } else {
                "nvtype"
            }}${player.cardType}.mp3"
            MediaPlayerHelper.getInstance().playSoundVoice(soundName)
        }

        qznnLeadCards(findViewById<ConstraintLayout>(R.id.clParent),
            player.cardType,
            player.cards!!,
            cardTypeMultiples,
            position == 3,
            {
                cardTypeViews.add(it)
                // The next reveal starts only from this callback, so players reveal one after
                // another. After the last one, the index and list are reset for the next round.
                if (leadIndex < leadList.size - 1) {
                    leadIndex += 1
                    playerLeadCards()
                } else {
                    leadIndex = 0
                    leadList.clear()
                    App.post(1000) {
                    }
                }
            })
    }

}
