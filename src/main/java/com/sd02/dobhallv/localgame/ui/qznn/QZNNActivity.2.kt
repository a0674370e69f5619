package com.sd02.dobhallv.localgame.ui.qznn

import android.util.SparseArray
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.sd02.common.adapter.BaseAdapter
import com.sd02.common.adapter.HolderData
import com.sd02.common.extension.safeGet
import com.sd02.common.extension.setGone
import com.sd02.common.extension.setVisible
import com.sd02.dobhallv.R
import com.sd02.dobhallv.localgame.models.ChipData
import com.sd02.dobhallv.localgame.models.LateBean
import com.sd02.dobhallv.localgame.net.GameApi
import com.sd02.dobhallv.localgame.ui.BaseNNGameActivity
import com.sd02.dobhallv.localgame.ui.qznn.widgets.GameWaitingStartDialog

class QZNNActivity : BaseNNGameActivity() {

    private var gameStatus: Int = 0
    private var zhuangID = 0

    override fun setGameType() {
        setGameType("srnn")
    }

    private val qiangZhuangViews = SparseArray<LinearLayoutCompat>()
    internal val playerViews: SparseArray<ConstraintLayout> = SparseArray()
    private var myCardAdapter: BaseAdapter? = null
    private var chipAdapter: BaseAdapter? = null
    private var gameWaitingStartDialog: GameWaitingStartDialog? = null
    private val multiples: ArrayList<Int> = ArrayList()
    private var minChip = 1
    private var isTanPai = false

    data class MyCardData(val id: Int) : HolderData

    private fun reEntry(bean: LateBean) {
        clearUI()
        gameWaitingStartDialog?.dismissAllowingStateLoss()
        findViewById<View>(R.id.vMask).setGone(false)
        gameStatus = bean.step
        zhuangID = bean.bankid

        // Only a four-player table is restored. Otherwise this returns after clearing the UI and
        // recording step and banker, and the reEntry flag stays set.
        if (playerList.size != 4) return
        setPlayersUI()
        // -1 means no banker bid and 0 means no bet. The sentinels are reset so stale values
        // cannot survive the snapshot applied below.
        playerList.forEach {
            it.zhuangRate = -1
            it.chip = 0
        }

        // Each infos row holds the uid at 0, the shown flag at 2, the cards at 3, the card type at
        // 4 and the chip at 5. Numbers arrive as Long, and a missing type or chip becomes 0.
        bean.infos?.forEach {
            val id = (it.safeGet(0) as? Long)?.toInt()
            playerList.find { it.uid == id }?.cardType = (it.safeGet(4) as? Long)?.toInt() ?: 0
            playerList.find { it.uid == id }?.chip = (it.safeGet(5) as? Long)?.toInt() ?: 0
        }

        // Each grab_multiple row is [uid, rate].
        bean.grab_multiple?.forEach {
            val id = it.safeGet(0) ?: 0
            val rate = it.safeGet(1) ?: 0
            playerList.find {
                it.uid == id
            }?.zhuangRate = rate
        }
        val me = playerList.find { it.uid == myId }
        when (gameStatus) {
            0, 1 -> {
                // 抢庄
                if (bean.bankid != 0) {

                    playerList.find { it.uid == bean.bankid }?.let {
                        playerViews[it.uid]?.run {
                            setZhuangUI(this)
                            addQiangzhuangUI(it.zhuangRate, it.uid)
                        }
                    }
                } else {

                    if (me != null && me.zhuangRate == -1 && bean.t > 0) {
                        bean.chip?.let { showAskBanker(it) }
                    }
                    playerList.forEach {
                        if (it.zhuangRate != -1) {
                            addQiangzhuangUI(it.zhuangRate, it.uid)
                        }
                    }
                }
            }
            2 -> {
                // 下注
                playerList.find { it.uid == bean.bankid }?.let {
                    playerViews[it.uid]?.run {
                        setZhuangUI(this)
                        addQiangzhuangUI(it.zhuangRate, it.uid)
                    }
                }

                if (me != null && me.chip == 0) {
                    bean.chip?.let { showChip(it) }
                }
                playerList.forEach {
                    // The banker places no bet, so no chip is drawn for the banker.
                    if (it.chip > 0 && it.uid != zhuangID) {
                        chipIn(it.chip, it.uid)
                    }
                }
            }
            3 -> {
                // 摊牌
                playerList.find { it.uid == bean.bankid }?.let {
                    playerViews[it.uid]?.run {
                        setZhuangUI(this)
                        addQiangzhuangUI(it.zhuangRate, it.uid)
                    }
                }


                playerList.forEach {
                    if (it.chip > 0 && it.uid != zhuangID) {
                        chipIn(it.chip, it.uid)
                    }
                }


                // Only my own cards are read from the snapshot.
                var cards = ArrayList<Int>()
                bean.infos?.forEach {
                    val id = (it.safeGet(0) as? Long)?.toInt()
                    if (id != null) {
                        if (id == myId) {
                            (it.safeGet(3) as? List<Number>)?.forEach {
                                cards.add(it.toLong().toInt())
                            }
                            isTanPai = (it.safeGet(2) as? Long)?.toInt() == 1

                        }
                    }
                }
                val dealtCards = initCards(cards)

                // Cards jump straight to their end positions instead of replaying the deal. Only
                // my card views are passed to setGone(false).
                dealtCards.forEach {
                    it.cardView.alpha = 1f
                    if (it.playId == myId) {
                        it.cardView.setGone(false)
                    }
                    it.cardView.x = it.endX
                    it.cardView.y = it.endY
                }
                findViewById<FrameLayout>(R.id.flTanpai).setGone(!isTanPai)
                if (!isTanPai) {
                    playerList.find { it.uid == myId }?.let {
                        it.cards?.forEach {
                            myCardAdapter?.addData(MyCardData(it.imgId))
                        }
                    }
                } else {
                    myCardAdapter?.setList(ArrayList())
                    playerList.find { it.uid == myId }?.let {
                        it.cards?.forEach {
                            it.cardView.setGone(true)
                        }
                    }
                }
                // Every player whose flag at index 2 is 1 is marked as having shown.
                bean.infos?.forEach {
                    val id = (it.safeGet(0) as? Long)?.toInt()
                    val ok = (it.safeGet(2) as? Long)?.toInt()
                    if (ok == 1) {
                        id?.let { it1 -> setOK(it1) }
                    }
                }
            }
            else -> {
                // 等待游戏开始
                findViewById<ConstraintLayout>(R.id.clPlayer2).setVisible(false)
                findViewById<ConstraintLayout>(R.id.clPlayer3).setVisible(false)
                findViewById<ConstraintLayout>(R.id.clPlayer4).setVisible(false)
                gameWaitingStartDialog?.show(supportFragmentManager, "GameWaitingStartDialog")
                GameApi.changedesk(0, -1)
            }
        }
        // The countdown restarts only when seconds remain.
        if (bean.t > 0) {
            startCountdown(bean.t)
        }
        // This is reached only when restoration ran past the player-count check.
        reEntry = false
    }

    private fun showAskBanker(multiples: List<Int>) {
        val llQiangZhuang = findViewById<LinearLayoutCompat>(R.id.llQiangZhuang)
        llQiangZhuang.setGone(true)
        this.multiples.clear()
        this.multiples.addAll(multiples)

        // Index 0 of the multiples is never shown. Indices 1..3 feed the three buttons, and each
        // falls back to 1, 2 or 3 when the list is shorter. For example, [0,2,3,5] loads
        // ic_text_rate_1_2, ic_text_rate_1_3 and ic_text_rate_1_5.
        val r1 = this.multiples.safeGet(1) ?: 1
        val r2 = this.multiples.safeGet(2) ?: 2
        val r3 = this.multiples.safeGet(3) ?: 3
        // Lookup or image errors are only logged, and the remaining buttons keep whatever they
        // showed.
        try {
            val id1 =
                resources.getIdentifier("ic_text_rate_1_" + r1, "mipmap", packageName)
            findViewById<AppCompatImageView>(R.id.ivQ1).setImageResource(id1)
            val id2 =
                resources.getIdentifier("ic_text_rate_1_" + r2, "mipmap", packageName)
            findViewById<AppCompatImageView>(R.id.ivQ2).setImageResource(id2)
            val id3 =
                resources.getIdentifier("ic_text_rate_1_" + r3, "mipmap", packageName)
            findViewById<AppCompatImageView>(R.id.ivQ3).setImageResource(id3)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun showChip(chips: List<Int>) {
        // 移除非庄家的抢庄倍数UI
        if (qiangZhuangViews.size() > 1) {
            for (i in 0 until qiangZhuangViews.size()) {
                if (qiangZhuangViews.keyAt(i) != zhuangID) {
                    findViewById<ConstraintLayout>(R.id.clParent).removeView(qiangZhuangViews.valueAt(i))
                }
            }
        }

        // The first chip option is the minimum bet, or 1 when there are no options.
        minChip = chips.safeGet(0) ?: 1
        if (zhuangID != myId) {
            findViewById<RecyclerView>(R.id.rvChips).setGone(true)
            findViewById<RecyclerView>(R.id.rvChips).layoutManager =
                GridLayoutManager(this, chips.size)
            findViewById<RecyclerView>(R.id.rvChips).adapter = chipAdapter

            var chipList = ArrayList<ChipData>()
            chips.forEach {
                chipList.add(ChipData(it))
            }
            chipAdapter?.setList(chipList)

        } else {
            findViewById<RecyclerView>(R.id.rvChips).setGone(false)
            findViewById<TextView>(R.id.tvLoadingOther).text = "请等待闲家下注..."
            findViewById<TextView>(R.id.tvLoadingOther).setGone(true)

        }
    }

}
