package com.sd02.dobhallv.localgame.ui.qznn

import android.util.SparseArray
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import com.sd02.common.adapter.BaseAdapter
import com.sd02.common.app.App
import com.sd02.common.data.ArgName
import com.sd02.common.event.BusEvent
import com.sd02.common.extension.safeGet
import com.sd02.common.extension.setGone
import com.sd02.dobhallv.R
import com.sd02.dobhallv.localgame.MediaPlayerHelper
import com.sd02.dobhallv.localgame.models.AskBankerEvent
import com.sd02.dobhallv.localgame.models.ChipEvent
import com.sd02.dobhallv.localgame.models.DealEvent
import com.sd02.dobhallv.localgame.models.EndEvent
import com.sd02.dobhallv.localgame.models.GameActiveBean
import com.sd02.dobhallv.localgame.models.GameActiveEvent
import com.sd02.dobhallv.localgame.models.GameStartEvent
import com.sd02.dobhallv.localgame.models.GrabBankerInfoEvent
import com.sd02.dobhallv.localgame.models.GrabBankerResultEvent
import com.sd02.dobhallv.localgame.models.LateEvent
import com.sd02.dobhallv.localgame.models.Memberinfo
import com.sd02.dobhallv.localgame.models.OkEvent
import com.sd02.dobhallv.localgame.models.StartChipEvent
import com.sd02.dobhallv.localgame.ui.BaseNNGameActivity
import com.sd02.dobhallv.localgame.ui.qznn.widgets.GameWaitingStartDialog
import com.sd02.dobhallv.localgame.widgets.RunNumberView
import `in`.xiandan.countdowntimer.CountDownTimerSupport

// Handles incoming game messages and updates the player, banker, chip, card and settlement views.
@Suppress("DEPRECATION")
class QZNNActivity : BaseNNGameActivity() {

    companion object {

        const val TYPE = "srnn"
    }

    @ArgName
    private var starLevel = 0

    // 抢庄
    private val qiangZhuangViews = SparseArray<LinearLayoutCompat>()

    // 下注
    private val bettingViews = SparseArray<LinearLayoutCompat>()

    // 结算
    private val settlementViews = SparseArray<RunNumberView>()

    // 赢家蒙版
    private val winPlayerMaskViews = mutableListOf<AppCompatImageView>()

    private val cardTypeViews = mutableListOf<View>()

    private val okViews = mutableListOf<TextView>()

    private var countdownNum = 0

    private var timer: CountDownTimerSupport? = null

    // 抢庄滚动遮罩
    private var vSelectZhuang: AppCompatImageView? = null

    // 庄家Marquee
    private var vZhuangMarquee: AppCompatImageView? = null

    // 庄家标识
    private var vZhuangFlag: AppCompatImageView? = null

    private var isTanPai = false

    private var myCardAdapter: BaseAdapter? = null

    /**
     * Round phase: 1 while bidding for banker, 2 while betting, 3 once cards are dealt, 4 after
     * settlement. Each handler expects the previous phase and calls initData when a message
     * arrives out of sequence.
     */
    private var gameStatus = 0

    private var chipAdapter: BaseAdapter? = null

    private val playerViews = SparseArray<ConstraintLayout>()

    private var gameWaitingStartDialog: GameWaitingStartDialog? = null

    private var autoStart = true

    private val multiples = mutableListOf<Int>()

    private var minChip = 1

    private var gameActive: GameActiveBean? = null

    private var zhuangID = 0

    //选庄动画选中序号
    private var selectZhuangAnimationIndex = 0

    private var stopRandomZhuangAnimation = true

    private var totalTime = 2000

    private val leadList = mutableListOf<Memberinfo>()

    private var leadIndex = 0

    private var marqueeId = 0

    private var marqueeId1 = 0

    private var marqueeId2 = 0

    var autoStartTime = 3

    @Suppress("UNCHECKED_CAST")
    override fun processMessageEvent(event: BusEvent) {
        super.processMessageEvent(event)
        if (event is LateEvent) {
            // While isReEntry is set, the live round messages below are ignored and state is
            // rebuilt only from this message's body.
            reEntry(event.bean.body ?: return)
        } else if (event is GameStartEvent) {
            startGame()
        } else if (event is AskBankerEvent) {
            if (isReEntry) return
            // Banker bidding starts only with exactly four players seated; any other count resets
            // the table.
            if (playerList.size == 4) {
                gameStatus = 1
                startCountdown((event.bean.body ?: return).timeout.toInt())
                showAskBanker((event.bean.body ?: return).multiple ?: return)
            } else {
                initData()
            }
        } else if (event is GrabBankerInfoEvent) {
            if (isReEntry) return
            if (gameStatus != 1) {
                initData()
                return
            }
            val uid = (event.bean.body ?: return).uid
            val multiple = (event.bean.body ?: return).multiple
            if (uid == myId) {
                myQiangZhuang(multiple)
                return
            }
            val quotedAllPlayers = playerList.find { it.uid == uid } ?: return
            quotedAllPlayers.zhuangRate = multiple
            addQiangzhuangUI(multiple, uid)
        } else if (event is GrabBankerResultEvent) {
            if (isReEntry) return
            if (gameStatus != 1) {
                initData()
                return
            }
            findViewById<TextView>(R.id.tvLoadingOther).setGone(false)
            timer?.stop()
            val body = event.bean.body ?: return
            zhuangID = body.bid
            vSelectZhuang?.setGone(true)
            // With at most one candidate, the banker is shown directly without the selection
            // animation.
            if (body.random_uid_list.isEmpty() || body.random_uid_list.size <= 1) {
                stopRandomZhuangAnimation = true
                // If bid matches no seated player or has no view, no banker is shown.
                setZhuang(
                    playerViews[(playerList.find { it.uid == body.bid }
                        ?: return).uid] ?: return
                )
                return
            } else {
                val randomPlayerList = mutableListOf<Memberinfo>()
                body.random_uid_list.forEach {
                    // Candidate uids not found in playerList are skipped, so the animation may
                    // cycle over fewer players than listed.
                    playerList.find { player -> player.uid == it.toInt() }?.let { it1 ->
                        randomPlayerList.add(it1)
                    }
                }
                MediaPlayerHelper.getInstance()
                    .playSoundVoice("qznn_xuanzhuang_start.mp3", 7, 2f)
                stopRandomZhuangAnimation = false
                randomZhuangAnimation(randomPlayerList)
                // The animation runs about 1000 ms; the banker appears 100 ms after the stop flag
                // is set, about 1100 ms after the sound starts.
                App.post(1000) {
                    stopRandomZhuangAnimation = true
                    App.post(100) {
                        // Show the banker once the random selection has stopped
                        playerViews[body.bid]?.let { layout -> setZhuang(layout) }
                    }
                }
            }
        } else if (event is StartChipEvent) {
            if (isReEntry) return
            // Betting opens only straight from the bidding phase and only after a banker id is
            // known.
            if (gameStatus == 1 && zhuangID != 0) {
                gameStatus = 2
            } else {
                initData()
                return
            }
            val chips = (event.bean.body ?: return).chip
            if (chips.isEmpty()) return
            startCountdown((event.bean.body ?: return).timeout.toInt())
            showChip(chips)
        } else if (event is ChipEvent) {
            if (isReEntry) return
            if (gameStatus != 2 || zhuangID == 0) {
                initData()
            } else {
                val list = event.bean.body ?: return
                // The body is a list of uid then chip; if either entry is missing, the message is
                // dropped.
                val uid = list.safeGet(0) ?: return
                val chip = list.safeGet(1) ?: return
                playerList.find { it.uid == uid }?.chip = chip
                chipIn(chip, uid)
            }
        } else if (event is DealEvent) {
            if (isReEntry) return
            if (gameStatus != 2) {
                initData()
                return
            }
            gameStatus = 3
            val body = event.bean.body ?: return
            // At deal time only the local player's card type is known; the others are filled in at
            // settlement.
            playerList.find { it.uid == myId }?.cardType = body.type
            sendAllCards(body.cards, body.t.toInt())
        } else if (event is GameActiveEvent) {
            gameActive = event.bean.body ?: return
        } else if (event is OkEvent) {
            if (isReEntry) return
            if (gameStatus != 3) {
                initData()
                return
            }
            val body = event.bean.body ?: return
            if (body.uid == myId) {
                isTanPai = true
            }
            setOK(body.uid)
        } else if (event is EndEvent) {
            if (isReEntry) return
            // If the reveal panel is still open when the round ends, its cards are cleared and the
            // player's own card views are hidden.
            if (findViewById<FrameLayout>(R.id.flTanpai).visibility == View.VISIBLE) {
                myCardAdapter?.setList(arrayListOf())
                findViewById<FrameLayout>(R.id.flTanpai).setGone(false)
                playerList.find { it.uid == myId }?.cards?.forEach {
                    it.cardView.setGone(true)
                }
            }
            gameStatus = 4
            timer?.stop()
            // OK labels were added directly to clParent, so each one is removed from it before the
            // list is cleared.
            okViews.forEach {
                findViewById<ConstraintLayout>(R.id.clParent).removeView(it)
            }
            okViews.clear()
            val infos = event.bean.body?.infos ?: return
            infos.forEach {
                // Each info row holds uid at 0, card id list at 1, card type at 2 and the win or
                // loss amount at 3; rows for unknown uids are skipped.
                val uid = it.safeGet(0).toString().toInt()
                val player = playerList.find { it1 -> it1.uid == uid } ?: return@forEach
                player.winOrLoseMoney = it.safeGet(3)?.toString()?.toDouble() ?: 0.0
                // A matching entry in gameActive adds its value at index 2 to this player's total.
                gameActive?.info?.forEach { active ->
                    val activeUid = active.safeGet(0).toString().toInt()
                    if (player.uid == activeUid) {
                        val result = active.safeGet(2).toString().toDouble()
                        player.winOrLoseMoney += result
                    }
                }
                player.cardType = it.safeGet(2)?.toString()?.toInt() ?: 0
                // The player at position 3 reads card ids in reverse. With five cards, view 0 gets
                // id 4 and view 4 gets id 0.
                val selfIndex = playerList.indexOf(player) == 3
                player.cards?.forEachIndexed { index, card ->
                    val cardId = it.safeGet(1)?.let { list ->
                        (list as List<Long>).safeGet(if (selfIndex) 4 - index else index)
                    }
                    // getIdentifier returns 0 when no mipmap has this name.
                    card.imgId =
                        resources.getIdentifier("ic_card_${cardId}", "mipmap", packageName)
                }
                leadList.add(player)
                // Results are revealed only after all four arrive, with the banker moved to the
                // end. [A, Z, B, C] with banker Z becomes [A, B, C, Z].
                if (leadList.size == 4) {
                    if (leadList.last().uid != zhuangID) {
                        leadList.find { it.uid == zhuangID }?.let {
                            leadList.remove(it)
                            leadList.add(it)
                        }
                    }
                    playerLeadCards()
                }
            }
        }
    }

}
