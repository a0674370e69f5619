package com.sd02.dobhallv.localgame.ui.kpqznn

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
import com.sd02.dobhallv.localgame.models.KPQZNNRunEvent
import com.sd02.dobhallv.localgame.models.LateEvent
import com.sd02.dobhallv.localgame.models.Memberinfo
import com.sd02.dobhallv.localgame.models.OkEvent
import com.sd02.dobhallv.localgame.models.StartChipEvent
import com.sd02.dobhallv.localgame.ui.BaseNNGameActivity
import com.sd02.dobhallv.localgame.ui.kpqznn.widgets.GameWaitingStartDialog
import com.sd02.dobhallv.localgame.widgets.RunNumberView
import `in`.xiandan.countdowntimer.CountDownTimerSupport

/**
 * Screen for the four-seat KPQZNN table. Server events drive the round through gameStatus in the
 * order 1 (AskBanker), 2 (StartChip), 3 (Deal) and 4 (End).
 */
class KPQZNNActivity : BaseNNGameActivity() {

    companion object {

        /**
         * 游戏的小类型
         */
        const val TYPE = "djnn"

    }

    @ArgName
    private var starLevel: Int = 0
    private var marqueeId = 0
    private val qiangZhuangViews: SparseArray<LinearLayoutCompat> = SparseArray()
    private val bettingViews: SparseArray<LinearLayoutCompat> = SparseArray()
    private val settlementViews = SparseArray<RunNumberView>()
    internal val playerViews = SparseArray<ConstraintLayout>()
    private val winPlayerMaskViews = ArrayList<AppCompatImageView>()
    private val cardTypeViews = ArrayList<View>()
    private val okViews = ArrayList<TextView>()
    private var countdownNum = 0
    private val multiples = arrayListOf<Int>()
    private var minChip: Int = 1
    private var chipAdapter: BaseAdapter? = null
    private var selectZhuangAnimationIndex = 0
    private var stopRandomZhuangAnimation = true
    private var gameWaitingStartDialog: GameWaitingStartDialog? = null
    internal var autoStartTime = 3
    private var vZhuangFlag: AppCompatImageView? = null
    private var vZhuangMarquee: AppCompatImageView? = null
    private var vSelectZhuang: AppCompatImageView? = null
    private var zhuangID = 0
    private var myCardAdapter: BaseAdapter? = null
    private var timer: CountDownTimerSupport? = null
    private var isSetPlayersUI = false
    /**
     * End sets this to 4, a value the comment here does not list.
     */
    private var gameStatus = 0   //0 恢复原始值  1抢庄  2押注  3发牌
    private var isTanPai = false // 是否已经摊牌
    private var firstRoundCardCount = 0
    private var marqueeId1 = 0
    private var marqueeId2 = 0
    private var totalTime = 2000

    internal var autoStart = true
    private var gameActive: GameActiveBean? = null
    private val leadList = arrayListOf<Memberinfo>()
    private var leadIndex = 0

    /**
     * Every round event is dropped while isReEntry is set. An event that arrives in the wrong
     * phase, or with fewer than four players, calls initData() instead of being applied.
     */
    override fun processMessageEvent(event: BusEvent) {
        super.processMessageEvent(event)

        when (event) {
            is LateEvent -> {
                event.bean.body?.let {
                    reEntry(it)
                }
            }

            is GameStartEvent -> {
                startGame()
            }

            is AskBankerEvent -> {
                if (isReEntry) return
                // Banker bidding starts only with exactly four players seated.
                if (playerList.size != 4) {
                    initData()
                    return
                }
                gameStatus = 1
                event.bean.body?.let {
                    startCountdown(it.timeout.toInt())
                }
                event.bean.body?.multiple?.let { multiples ->
                    showAskBanker(multiples)
                }
            }

            is GrabBankerInfoEvent -> {
                if (isReEntry) return
                if (gameStatus != 1) {
                    initData()
                    return
                }
                event.bean.body?.let {
                    val playerId = it.uid
                    val zhuangRate = it.multiple
                    // This player's own bid takes a separate path; other seats are only updated if
                    // their uid is in playerList.
                    if (playerId == myId) {//自己抢庄倍数
                        myQiangZhuang(zhuangRate)
                    } else {
                        playerList.firstOrNull { it.uid == playerId }?.let {
                            it.zhuangRate = zhuangRate
                            addQiangzhuangUI(zhuangRate, playerId)
                        }
                    }
                }
            }
            is GrabBankerResultEvent -> {
                if (isReEntry) return
                if (gameStatus != 1) {
                    initData()
                    return
                }
                findViewById<TextView>(R.id.tvLoadingOther).setGone(false)
                timer?.stop()
                // The loading label and the countdown are already cleared before an empty body
                // returns here.
                val body = event.bean.body ?: return
                zhuangID = body.bid
                vSelectZhuang?.setGone(true)
                // With zero or one candidate there is no draw, so the banker is marked at once.
                if (body.random_uid_list.isEmpty() || body.random_uid_list.size <= 1) {
                    stopRandomZhuangAnimation = true
                    playerList.firstOrNull { it.uid == body.bid }?.apply {
                        playerViews[this.uid]?.apply {
                            setZhuang(this)
                        }
                    }
                    return
                }
                val randomZhuangList: MutableList<Memberinfo> = arrayListOf<Memberinfo>()
                // Candidate uids that are not in playerList are skipped.
                body.random_uid_list.forEach {
                    playerList.firstOrNull { user -> user.uid == it }?.let { model ->
                        randomZhuangList.add(model)
                    }
                }
                MediaPlayerHelper.getInstance()
                    .playSoundVoice("qznn_xuanzhuang_start.mp3", 7, 2f)
                stopRandomZhuangAnimation = false
                randomZhuangAnimation(randomZhuangList)
                // The banker is marked 1100 ms after the draw starts: 1000 ms of animation, then
                // 100 ms after the stop flag is raised.
                App.post(1000L) {
                    stopRandomZhuangAnimation = true
                    App.post(100L) {
                        playerList.firstOrNull { it.uid == body.bid }?.let { model ->
                            playerViews[model.uid]?.let { layout ->
                                setZhuang(layout)
                            }
                        }
                    }
                }
            }

            is StartChipEvent -> {
                if (isReEntry) return
                // Betting also needs a banker picked by GrabBankerResultEvent.
                if (gameStatus != 1 || zhuangID == 0) {
                    initData()
                    return
                }
                gameStatus = 2
                event.bean.body?.let {
                    // With an empty chip list the phase is already 2, but no countdown or chip
                    // choice is shown.
                    if (it.chip.isEmpty()) return
                    startCountdown(it.timeout.toInt())
                    showChip(it.chip)
                }
            }
            is ChipEvent -> {
                if (isReEntry) return
                if (gameStatus != 2 || zhuangID == 0) {
                    initData()
                    return
                }
                event.bean.body?.let {
                    // The body is a list holding the uid at index 0 and the chip at index 1, and
                    // both must be present.
                    val uid = it.safeGet(0)
                    val chip = it.safeGet(1)
                    if (uid != null && chip != null) {
                        playerList.firstOrNull { it.uid == uid }?.let {
                            it.chip = chip
                        }
                       // The chip is drawn even when the uid is not in playerList.
                       chipIn(chip, uid)
                    }
                }
            }
            is DealEvent -> {
                if (isReEntry) return
                if (gameStatus != 2) {
                    initData()
                    return
                }
                gameStatus = 3
                event.bean.body?.let {
                    // Only this player's card type and marked cards are known at deal time.
                    playerList.firstOrNull { user -> user.uid == myId }?.let { model ->
                        model.cardType = it.type
                        model.markcards = it.markcards
                    }
                    sendSecondRoundCards(it.cards, it.t.toInt())
                }
            }
            is GameActiveEvent -> {
                event.bean.body?.let {
                    // This value is only read by EndEvent, which adds its per-player amounts to
                    // the payout.
                    gameActive = it
                }
            }
            is OkEvent -> {
                if (isReEntry) return
                if (gameStatus != 3) {
                    initData()
                    return
                }
                event.bean.body?.let {
                    if (it.uid == myId) {
                        isTanPai = true
                    }
                    setOK(it.uid)
                }
            }

            is EndEvent -> {
                if (isReEntry) return
                // If the open-hand overlay is still up at settlement, it is closed and this
                // player's cards are hidden.
                if (findViewById<FrameLayout>(R.id.flTanpai).visibility == View.VISIBLE) {
                    myCardAdapter?.setList(ArrayList())
                    findViewById<FrameLayout>(R.id.flTanpai).setGone(false)
                    playerList.firstOrNull { it.uid == myId }?.cards?.forEach {
                        it.cardView.setGone(true)
                    }
                }
                // Unlike the other round events, End is applied in any phase.
                gameStatus = 4
                timer?.stop()
                // The OK labels were added to clParent, so they are removed from there.
                okViews.forEach {
                    findViewById<ConstraintLayout>(R.id.clParent).removeView(it)
                }
                okViews.clear()
                event.bean.body?.let {
                    // Each entry holds the uid at index 0, the card ids at index 1, the card type
                    // at index 2 and the win or loss at index 3.
                    it.infos.forEach { inFo ->
                        val uid: Int = inFo.safeGet(0).toString().toInt()
                        playerList.firstOrNull { it.uid == uid }?.let {
                            // A missing amount counts as 0.0.
                            it.winOrLoseMoney = inFo.safeGet(3)?.toString()?.toDouble() ?: 0.0// 玩家输赢金币数
                            if (gameActive != null) {
                                // In each active entry, index 0 is the uid and index 2 is an
                                // amount added to that player's result.
                                gameActive?.info?.forEach { array ->
                                    val activeUid = array.safeGet(0).toString().toInt()
                                    if (it.uid == activeUid) {
                                        val activeWin = array.safeGet(2).toString().toDouble()
                                        it.winOrLoseMoney += activeWin
                                    }
                                }
                            }
                            it.cardType = inFo.safeGet(2)?.toString()?.toInt() ?: 0// 牌型
                            val index = playerList.indexOf(it)

                            val isZhuang = index == 3

                            // With five cards, slot 0 takes id 4 and slot 4 takes id 0.
                            it.cards?.onEachIndexed { index, kpqzCard ->
                                // the card ids of the fourth seat are read in reverse order
                                val cardId = inFo.safeGet(1)?.let { cardList ->
                                    (cardList as List<Long>).safeGet(if (isZhuang) 4 - index else index)
                                }
                                // getIdentifier returns 0 when no resource has that name.
                                kpqzCard.imgId =
                                    resources.getIdentifier(
                                        "ic_card_${cardId}",
                                        "mipmap",
                                        packageName
                                    )
                            }
                        }
                        playerList.firstOrNull { it.uid == uid }?.apply {
                            leadList.add(this)
                            // Cards are revealed only once all four players have been collected.
                            // The banker is moved to the end so that it shows its hand last.
                            if (leadList.size == 4) {
                                if (leadList.last().uid != zhuangID) {
                                    leadList.firstOrNull { it.uid == zhuangID }?.let { model ->
                                        leadList.remove(model)
                                        leadList.add(model)
                                    }
                                }
                                playerLeadCards()
                            }
                        }
                    }
                }
            }

            is KPQZNNRunEvent -> {
                if (isReEntry) return
                // First-round dealing also needs exactly four players, but it does not change
                // gameStatus.
                if (playerList.size != 4) {
                    initData()
                    return
                }
                event.bean.body?.let {
                    playerList.firstOrNull { user -> user.uid == myId }?.let { model ->
                        model.cardType = it.type
                    }
                    sendFirstRoundCards(it.cards, it.t.toInt())
                }
            }
        }
    }
}
