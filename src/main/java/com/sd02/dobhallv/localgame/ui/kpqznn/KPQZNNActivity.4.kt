package com.sd02.dobhallv.localgame.ui.kpqznn

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.sd02.common.extension.safeGet
import com.sd02.common.extension.dp
import com.sd02.common.extension.setGone
import com.sd02.dobhallv.R
import com.sd02.dobhallv.localgame.models.Card
import com.sd02.dobhallv.localgame.models.LateBean
import com.sd02.dobhallv.localgame.models.Memberinfo
import com.sd02.dobhallv.localgame.ui.BaseNNGameActivity

class KPQZNNActivity : BaseNNGameActivity() {
    private var gameStatus: Int = 0
    private var firstRoundCardCount:Int = 0

    // Lays out the face-down card views for each player and adds them to the table.
    private fun initCards(lateBean: LateBean) {
        val myCards: MutableList<Int> = ArrayList()

        // Server cards come first; below, only this player's info entry can add more, and
        // duplicates are skipped so each value appears once.
        lateBean.cards?.let { cards ->
            myCards.addAll(cards)
        }

        lateBean.infos?.forEach {
            // Each info entry is a list: slot 0 holds the player id and slot 3 the card values.
            val playId = it.safeGet(0) as? Long
            if (playId?.toInt() == getMyId()) {
                (it.safeGet(3) as? List<Number>)?.forEach {
                    if (myCards.indexOf(it.toLong().toInt()) == -1) {
                        myCards.add(it.toLong().toInt())
                    }
                }
            }
        }
        // Record the hand size only while gameStatus is below 3, so later states keep the earlier
        // count.
        if (gameStatus < 3) {
            firstRoundCardCount = myCards.size
        }

        // Cards go round-robin by seat; with four seats each player gets myCards.size cards.
        repeat(4 * myCards.size) { index ->
            val player = playerList[index % playerList.size]
            if (player.cards == null) {
                player.cards = ArrayList()
            }
            val cardView = AppCompatImageView(this).apply {
                setImageResource(R.mipmap.ic_card_back)
                layoutParams = ConstraintLayout.LayoutParams(
                    36.dp,
                    49.dp
                )

                id = View.generateViewId()
            }

            // Only seat 0 looks up a face image, using myCards in deal order; other seats ask for
            // "ic_card_0". getIdentifier returns 0 when no resource matches.
            val res = resources.getIdentifier(
                "ic_card_${
                    if ((index % playerList.size) == 0)
                        myCards[player.cards!!.size]
                    else 0
                }",
                "mipmap",
                packageName
            )

            val x = when (index % playerList.size) {
                // Cards step 13dp apart; seat 0's third card sits at clPlayer1.x + 14dp + 26dp.
                0 -> findViewById<ConstraintLayout>(R.id.clPlayer1).x + 14.dp + 13.dp * player.cards!!.size
                1 -> findViewById<ConstraintLayout>(R.id.clPlayer2).x + 23.dp + 13.dp * player.cards!!.size
                2 -> findViewById<ConstraintLayout>(R.id.clPlayer3).right.toFloat() + 15.dp + 13.dp * player.cards!!.size
                // Seat 3 lays out leftward from its panel, placing its first card 65dp further
                // left than the fifth-slot position.
                3 -> findViewById<ConstraintLayout>(R.id.clPlayer4).x - 14.dp - 15.dp - 13.dp * (5 - player.cards!!.size)
                else -> 0f
            }

            val y = when (index % playerList.size) {
                0 -> findViewById<ConstraintLayout>(R.id.clPlayer1).y - 26.dp - 49.dp
                1 -> findViewById<ConstraintLayout>(R.id.clPlayer2).bottom.toFloat() + 16.dp
                2 -> findViewById<ConstraintLayout>(R.id.clPlayer3).y + 22.dp
                3 -> findViewById<ConstraintLayout>(R.id.clPlayer4).y + 22.dp
                else -> 0f
            }

            cardView.x = x
            cardView.y = y

            val card = Card(player.uid, res, cardView, cardView.x, cardView.y, x, y, 1f).apply {
                this.cardView.alpha = 1f
                if (playId == getMyId()) {
                    (this.cardView as View).setGone(false)
                }
            }
            player.cards!!.add(card)
        }

        // Views are attached only after every seat's list is built.
        playerList.forEachIndexed { index, player ->
            player.cards!!.forEach {
                findViewById<ConstraintLayout>(R.id.clParent).addView(it.cardView as View)
            }
        }
    }

}
