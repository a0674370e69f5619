/*
 * Runs one four-seat round of a banker-grab card game on screen, driven by server events that
 * processMessageEvent dispatches by type. A round moves gameStatus through 1 (grab the banker), 2
 * (bet), 3 (deal and reveal) and 4 (end), and each step handler first checks the status its step
 * must follow, calling initData on a mismatch. Views made at runtime, such as grab labels, bet
 * labels, OK badges, settlement numbers, win masks and card views, are kept in uid-keyed
 * SparseArrays and lists so that clearUI can remove them between rounds. At the end, EndEvent
 * fills in results, playerLeadCards reveals each hand with the banker last, and showResult runs
 * the banners, coin flights and balance updates before the next game starts automatically or
 * through the go-on button. reEntry rebuilds the same state from a LateBean snapshot when the
 * player rejoins a running round.
 */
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
import `in`.xiandan.countdowntimer.OnCountDownTimerListener
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.graphics.Color
import android.graphics.Rect
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.core.util.forEach
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.sd02.common.adapter.BaseHolder
import com.sd02.common.adapter.HolderData
import com.sd02.common.extension.dp
import com.sd02.common.extension.getDp
import com.sd02.common.extension.screenHeight
import com.sd02.common.extension.screenWidth
import com.sd02.common.extension.setVisible
import com.sd02.common.util.ReflectUtils
import com.sd02.dobhallv.localgame.ChipHolder
import com.sd02.dobhallv.localgame.clickWithSound
import com.sd02.dobhallv.localgame.createQiangZhuangRateTextView
import com.sd02.dobhallv.localgame.delayClickWithSound
import com.sd02.dobhallv.localgame.kpqznnLeadCards
import com.sd02.dobhallv.localgame.kpqznnStartGame
import com.sd02.dobhallv.localgame.models.Card
import com.sd02.dobhallv.localgame.models.ChipData
import com.sd02.dobhallv.localgame.models.LateBean
import com.sd02.dobhallv.localgame.net.GameApi
import com.sd02.dobhallv.localgame.qznnSendCards
import com.sd02.dobhallv.localgame.settlementCoin
import com.sd02.dobhallv.localgame.showResultView
import com.sd02.dobhallv.localgame.ui.kpqznn.widgets.GameFeedbackDialog
import com.sd02.dobhallv.localgame.ui.kpqznn.widgets.GameRecordDialog
import com.sd02.dobhallv.localgame.ui.kpqznn.widgets.KPQZNNHelpDialog
import com.sd02.dobhallv.localgame.ui.kpqznn.widgets.VoiceSettingDialog
import com.sd02.dobhallv.localgame.ui.qznn.widgets.GameCannotBackDialog
import com.sd02.dobhallv.localgame.widgets.NNPoolView
import com.sd02.dobhallv.localgame.widgets.NNTypesPopupWindow
import com.tencent.mmkv.MMKV
import kotlin.math.abs

/**
 * Seat-dependent code maps playerList index 0–3 to the layouts clPlayer1–clPlayer4. Index 0 is
 * treated as the local player: when cards are dealt, only seat 0 gets real card image ids and the
 * other seats get "ic_card_0", and setOK on index 0 also empties the hand adapter. Every phase
 * handler and the deal code assume exactly four players.
 */
class KPQZNNActivity : BaseNNGameActivity() {

    companion object {

        /**
         * 游戏的小类型
         */
        const val TYPE = "djnn"

        /**
         * Binds one player's data to one seat's views and registers the seat layout in
         * playerViews. Later grab, banker and settlement code finds a player's panel by uid
         * through that array, so setPlayer must run for a seat before those steps can draw
         * anything at it.
         */
        private fun setPlayer(
            activity: KPQZNNActivity, player: Memberinfo, view: ConstraintLayout,
            playerAvatarFrame: FrameLayout, playerAvatar: ImageView, playerNickName: TextView, playerMoney: TextView,
        ) {
            // Every player gets the same level1 frame background, whatever their data holds.
            playerAvatarFrame.setBackgroundResource(R.mipmap.bg_player_level1)
            // Keyed by uid. A later put for the same uid replaces the earlier view.
            activity.playerViews.put(player.uid, view)
            // A failure in the resource lookup or in setImageResource is only printed, so the
            // avatar view keeps whatever image it had before.
            try {
                // Only 1 to 20 pass through. For example, avatar_no 7 gives "photo_sex_7", while 0
                // or 25 fall back to 1 and give "photo_sex_1".
                val avatarNo = if (player.avatar_no in 1..20) {
                    player.avatar_no
                } else {
                    1
                }
                // The elvis fallback to photo_sex_20 applies only when resources itself is null.
                val avatarResId = activity.resources?.getIdentifier("photo_sex_$avatarNo", "mipmap", activity.packageName)
                    ?: R.mipmap.photo_sex_20
                playerAvatar.setImageResource(avatarResId)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // The local player, matched by myId, sees their own full nickname. Everyone else is
            // masked.
            if (activity.myId == player.uid) {
                playerNickName.text = player.nickname
            } else {
                // Keeps only the last three characters behind a "****" prefix. For example,
                // "player123" shows as "****123", and "ab", being three characters or fewer, shows
                // as "****ab".
                val nickname = if (player.nickname.length > 3) {
                    player.nickname.substring(player.nickname.length - 3)
                } else {
                    player.nickname
                }
                playerNickName.text = "****$nickname"
            }
            // Shows the starting balance. settlement later adds each round's result to into_money
            // and rewrites the same text view.
            playerMoney.text = player.into_money.toString()
        }
    }

    /**
     * Read only when building KPQZNNHelpDialog in initListener.
     */
    @ArgName
    private var starLevel: Int = 0
    /**
     * The frame the marquee shows on its next step. startMarquee flips it between marqueeId1 and
     * marqueeId2 every 100 ms.
     */
    private var marqueeId = 0
    /**
     * Grab-multiple labels keyed by uid. myQiangZhuang treats an entry under myId as "already
     * grabbed" and does nothing further, and setZhuangUI hides every entry except the banker's.
     */
    private val qiangZhuangViews: SparseArray<LinearLayoutCompat> = SparseArray()
    /**
     * Bet labels keyed by uid. chipIn returns early when an entry exists, so each player shows at
     * most one bet label until clearUI empties this array.
     */
    private val bettingViews: SparseArray<LinearLayoutCompat> = SparseArray()
    /**
     * Win/lose number views added by settlement, kept so clearUI can remove them.
     */
    private val settlementViews = SparseArray<RunNumberView>()
    /**
     * Seat layouts keyed by uid. Filled by setPlayer and emptied in clearUI, so lookups return
     * null until the seats are bound again.
     */
    internal val playerViews = SparseArray<ConstraintLayout>()
    private val winPlayerMaskViews = ArrayList<AppCompatImageView>()
    private val cardTypeViews = ArrayList<View>()
    private val okViews = ArrayList<TextView>()
    /**
     * Seconds left on the running countdown. startCountdown sets it, each tick decrements it after
     * drawing, and the chip click handler refuses bets once it is 1 or less.
     */
    private var countdownNum = 0
    /**
     * Grab multiples from the server, in button order. Index 0 backs llBuQiang and the automatic
     * grab on timeout, and indexes 1–3 back llQiang1–llQiang3. A button whose index is missing
     * does nothing.
     */
    private val multiples = arrayListOf<Int>()
    /**
     * Set from the first chip option in showChip, or 1 when the list is empty.
     */
    private var minChip: Int = 1
    private var chipAdapter: BaseAdapter? = null
    /**
     * Position in the candidate list of the random-banker highlight. It wraps back to 0 after the
     * last candidate.
     */
    private var selectZhuangAnimationIndex = 0
    /**
     * Starts true and is set false only while the random-banker highlight should loop. Each
     * pending step of randomZhuangAnimation checks it and stops once it is true again.
     */
    private var stopRandomZhuangAnimation = true
    private var gameWaitingStartDialog: GameWaitingStartDialog? = null
    /**
     * Seconds shown by the auto-start countdown. showResult resets it to 3 before starting
     * setAutoStartTime.
     */
    internal var autoStartTime = 3
    private var vZhuangFlag: AppCompatImageView? = null
    private var vZhuangMarquee: AppCompatImageView? = null
    private var vSelectZhuang: AppCompatImageView? = null
    /**
     * uid of the banker, with 0 meaning none has been chosen. StartChipEvent and ChipEvent are
     * rejected while it is 0.
     */
    private var zhuangID = 0
    private var myCardAdapter: BaseAdapter? = null
    private var timer: CountDownTimerSupport? = null
    /**
     * sendFirstRoundCards re-posts itself every 100 ms until this is true. startGame sets it in
     * the start animation's callback, and reEntry sets it straight after setPlayersUI.
     */
    private var isSetPlayersUI = false
    /**
     * EndEvent also sets 4, and no step handler accepts that value.
     */
    private var gameStatus = 0   //0 恢复原始值  1抢庄  2押注  3发牌
    private var isTanPai = false // 是否已经摊牌
    /**
     * How many cards each player got in the first round. sendSecondRoundCards deals 5 minus this
     * number per player, so a value of 4 means one more card each.
     */
    private var firstRoundCardCount = 0
    private var marqueeId1 = 0
    private var marqueeId2 = 0
    /**
     * Milliseconds of marquee blinking left. startMarquee subtracts 100 per step and stops at
     * exactly 0, so setZhuang's value of 2000 gives 20 frame swaps.
     */
    private var totalTime = 2000

    /**
     * Loaded from the MMKV key "auto_start" in initData and flipped by tvAutoStartSelect.
     * showResult reads it to choose between the auto-start countdown and the go-on button.
     */
    internal var autoStart = true
    /**
     * Extra win amounts per uid, which EndEvent adds onto each player's result. GameActiveEvent
     * replaces it without any status check.
     */
    private var gameActive: GameActiveBean? = null
    /**
     * Players in reveal order, built up by EndEvent and emptied by playerLeadCards after the last
     * reveal.
     */
    private var leadList = arrayListOf<Memberinfo>()
    private var leadIndex = 0

    /**
     * The super call runs first. After it, most step events return at once while isReEntry is
     * true, and if gameStatus is not the step they follow, they call initData and drop the event.
     * LateEvent, GameStartEvent and GameActiveEvent skip both checks.
     */
    override fun processMessageEvent(event: BusEvent) {
        super.processMessageEvent(event)

        when (event) {
            is LateEvent -> {
                event.bean.body?.let {
                    // A late-join snapshot rebuilds the table through reEntry.
                    reEntry(it)
                }
            }

            is GameStartEvent -> {
                startGame()
            }

            is AskBankerEvent -> {
                if (isReEntry) return
                // Starting the grab phase needs all four seats; with any other count the round is
                // reset through initData.
                if (playerList.size != 4) {
                    initData()
                    return
                }
                // Status 1 is set before the countdown starts so that the timer's onFinish sees
                // the grab phase and can grab automatically.
                gameStatus = 1
                event.bean.body?.let {
                    // The server's timeout, in seconds, drives the countdown.
                    startCountdown(it.timeout)
                }
                event.bean.body?.multiple?.let { multiples ->
                    showAskBanker(multiples)
                }
            }

            is GrabBankerInfoEvent -> {
                if (isReEntry) return
                // Grab results are accepted only during the grab phase.
                if (gameStatus != 1) {
                    initData()
                    return
                }
                event.bean.body?.let {
                    val playerId = it.uid
                    val zhuangRate = it.multiple
                    if (playerId == myId) {//自己抢庄倍数
                        // The local player's own echo goes through myQiangZhuang, which also stops
                        // the timer and shows the waiting text. After a local click it only hides
                        // the panel again.
                        myQiangZhuang(zhuangRate)
                    } else {
                        // For other players the rate is stored on the member and drawn next to
                        // their seat. A uid not in playerList is ignored.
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
                // Hides the waiting text before the banker is announced.
                findViewById<TextView>(R.id.tvLoadingOther).setGone(false)
                // The grab countdown is stopped here, so onFinish will not send an automatic grab
                // after the result arrives.
                timer?.stop()
                val body = event.bean.body ?: return
                zhuangID = body.bid
                vSelectZhuang?.setGone(true)
                // With zero or one candidate the banker is marked at once, with no animation. For
                // example, random_uid_list [5] and bid 5 goes straight to setZhuang on uid 5's
                // panel.
                if (body.random_uid_list.isEmpty() || body.random_uid_list.size <= 1) {
                    stopRandomZhuangAnimation = true
                    playerList.firstOrNull { it.uid == body.bid }?.apply {
                        playerViews[this.uid]?.apply {
                            setZhuang(this)
                        }
                    }
                    return
                }
                // Candidate uids are turned into players in server order. Any uid that is not
                // seated is dropped from the animation.
                val randomZhuangList: MutableList<Memberinfo> = arrayListOf<Memberinfo>()
                body.random_uid_list.forEach {
                    playerList.firstOrNull { player -> player.uid == it }?.let { candidate ->
                        randomZhuangList.add(candidate)
                    }
                }
                // The start sound plays before the highlight loop begins.
                MediaPlayerHelper.getInstance()
                    .playSoundVoice("qznn_xuanzhuang_start.mp3", 7, 2f)
                // Timeline: the highlight loop starts at 0 ms, the flag stops it at 1000 ms, and
                // 100 ms later the banker is marked. The gap lets one pending 100 ms step see the
                // flag and end before setZhuang repositions the highlight.
                stopRandomZhuangAnimation = false
                randomZhuangAnimation(randomZhuangList)
                App.post(1000L) {
                    stopRandomZhuangAnimation = true
                    App.post(100L) {
                        playerList.firstOrNull { it.uid == body.bid }?.let { player ->
                            playerViews[player.uid]?.let { layout ->
                                setZhuang(layout)
                            }
                        }
                    }
                }
            }

            is StartChipEvent -> {
                if (isReEntry) return
                // Betting follows the grab phase and needs a chosen banker.
                if (gameStatus != 1 || zhuangID == 0) {
                    initData()
                    return
                }
                // The status moves to 2 even when the body is null or its chip list is empty. In
                // those cases no countdown starts and no chips are shown.
                gameStatus = 2
                event.bean.body?.let {
                    if (it.chip.isEmpty()) return
                    startCountdown(it.timeout)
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
                    // The body is positional, with the uid at 0 and the chip at 1. The event is
                    // ignored when either is missing.
                    val uid = it.safeGet(0)
                    val chip = it.safeGet(1)
                    if (uid != null && chip != null) {
                        playerList.firstOrNull { it.uid == uid }?.let {
                            it.chip = chip
                        }
                       // A second label for the same uid is refused by chipIn, so the server's
                       // echo of the local player's own bet, already drawn on click, adds nothing.
                       chipIn(chip, uid)
                    }
                }
            }
            is DealEvent -> {
                if (isReEntry) return
                // Dealing follows the betting phase.
                if (gameStatus != 2) {
                    initData()
                    return
                }
                gameStatus = 3
                event.bean.body?.let {
                    // Only the local player's type and markcards are known now. Other players'
                    // types arrive with EndEvent.
                    playerList.firstOrNull { player -> player.uid == myId }?.let { me ->
                        me.cardType = it.type
                        me.markcards = it.markcards
                    }
                    // Second-round dealing: cards holds the local player's ids and t is the
                    // countdown seconds restarted after the deal.
                    sendSecondRoundCards(it.cards, it.t)
                }
            }
            is GameActiveEvent -> {
                event.bean.body?.let {
                    // Kept until EndEvent merges its amounts into each player's result.
                    gameActive = it
                }
            }
            is OkEvent -> {
                if (isReEntry) return
                // Reveal notices are accepted only after dealing.
                if (gameStatus != 3) {
                    initData()
                    return
                }
                event.bean.body?.let {
                    // Marking our own reveal stops the countdown's onFinish from clicking flTanpai
                    // automatically.
                    if (it.uid == myId) {
                        isTanPai = true
                    }
                    setOK(it.uid)
                }
            }

            is EndEvent -> {
                if (isReEntry) return
                // If the reveal button is still showing when the round ends, the hand is hidden
                // the same way the reveal click hides it, but no tanpai request is sent.
                if (findViewById<FrameLayout>(R.id.flTanpai).visibility == View.VISIBLE) {
                    myCardAdapter?.setList(ArrayList())
                    findViewById<FrameLayout>(R.id.flTanpai).setGone(false)
                    playerList.firstOrNull { it.uid == myId }?.cards?.forEach {
                        it.cardView.setGone(true)
                    }
                }
                // The end status matches no step handler, so further step events reset through
                // initData until the next round starts.
                gameStatus = 4
                timer?.stop()
                // OK badges are removed from the parent and forgotten, because the reveal sequence
                // replaces them.
                okViews.forEach {
                    findViewById<ConstraintLayout>(R.id.clParent).removeView(it)
                }
                okViews.clear()
                // Each infos row holds the uid at 0, the card ids at 1, the card type at 2 and the
                // win/lose amount at 3.
                event.bean.body?.let {
                    it.infos.forEach { info ->
                        val uid: Int = info.safeGet(0).toString().toInt()
                        playerList.firstOrNull { it.uid == uid }?.let {
                            it.winOrLoseMoney = info.safeGet(3)?.toString()?.toDouble() ?: 0.0// 玩家输赢金币数
                            // Active-bonus rows hold the uid at 0 and an extra amount at 2, added
                            // onto the result. For example, a result of -30 with a bonus of 5
                            // becomes -25.
                            if (gameActive != null) {
                                gameActive?.info?.forEach { active ->
                                    val activeUid = active.safeGet(0).toString().toInt()
                                    if (it.uid == activeUid) {
                                        val activeWin = active.safeGet(2).toString().toDouble()
                                        it.winOrLoseMoney += activeWin
                                    }
                                }
                            }
                            it.cardType = info.safeGet(2)?.toString()?.toInt() ?: 0// 牌型

                            // Every seat, the fourth too, lays its cards left to right, so slot n takes id n.
                            it.cards?.onEachIndexed { index, card ->
                                val cardId = info.safeGet(1)?.let { cardList ->
                                    (cardList as List<Long>).safeGet(index)
                                }
                                // If the card id list or an entry is missing, the name becomes
                                // "ic_card_null" and getIdentifier returns 0.
                                card.imgId =
                                    resources.getIdentifier(
                                        "ic_card_${cardId}",
                                        "mipmap",
                                        packageName
                                    )
                            }
                        }
                        // Players are appended in infos order. When the fourth arrives, the banker
                        // is moved to the end: [B, p2, p3, p4] with banker B becomes [p2, p3, p4,
                        // B]. Fewer than four matched rows never start the reveal.
                        playerList.firstOrNull { it.uid == uid }?.apply {
                            leadList.add(this)
                            if (leadList.size == 4) {
                                if (leadList.last().uid != zhuangID) {
                                    leadList.firstOrNull { it.uid == zhuangID }?.let { zhuang ->
                                        leadList.remove(zhuang)
                                        leadList.add(zhuang)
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
                // First-round dealing also needs all four seats.
                if (playerList.size != 4) {
                    initData()
                    return
                }
                event.bean.body?.let {
                    playerList.firstOrNull { player -> player.uid == myId }?.let { me ->
                        me.cardType = it.type
                    }
                    // First-round dealing: cards holds the local player's ids and t is the
                    // countdown seconds restarted once the deal animation ends.
                    sendFirstRoundCards(it.cards, it.t)
                }
            }
        }
    }

    /**
     * Registers TYPE as this screen's game type with the base class.
     */
    override fun setGameType() {
        setGameType(TYPE)
    }

    /**
     * Rebuilds the ante banner as a row of images: a prefix, then one image per character of ante.
     * For example, "50" adds the prefix, then "ic_text_kpqznn_ante5" and "ic_text_kpqznn_ante0". A
     * character with no matching image gets resource id 0.
     */
    override fun setAnte(ante: String) {
        val llAnte = findViewById<LinearLayoutCompat>(R.id.llAnte)
        llAnte.removeAllViews()
        ante.toCharArray().let { chars ->
            with(AppCompatImageView(this)) {
                setImageResource(R.mipmap.ic_text_kpqznn_ante)
                llAnte.addView(this)
            }
            for (char in chars) {
                val digit = char.toString()

                val digitId = resources.getIdentifier("ic_text_kpqznn_ante$digit", "mipmap", packageName)
                with(AppCompatImageView(this)) {
                    setImageResource(digitId)
                    llAnte.addView(this)
                }
            }
        }

    }

    /**
     * Writes the desk number under the label "牌局编号：". clearUI blanks it.
     */
    override fun setDeskId(deskId: String) {
        findViewById<TextView>(R.id.tvNo).text = "牌局编号：$deskId"
    }



    /**
     * Shows the waiting dialog at once, and its callback dismisses it and leaves the screen. Sets
     * up the chip adapter and the horizontal hand adapter that the betting and dealing code fill
     * later.
     */
    override fun initView() {
        vPool = findViewById<NNPoolView>(R.id.nnPoolView)
        gameWaitingStartDialog = GameWaitingStartDialog { dialog ->
            dialog.dismissAllowingStateLoss()
            back2Pre()
        }
        gameWaitingStartDialog?.show(supportFragmentManager, "GameWaitingStartDialog")
        chipAdapter = BaseAdapter(this)
        chipAdapter?.run {
            val chipDataClass = ReflectUtils.getTypeClass(ChipHolder::class.java, HolderData::class.java)
            if (chipDataClass != null) {
                // Registers the holder under the hash of its HolderData class name. If reflection
                // finds no data type, no holder is mapped for chips.
                holderManager.mItemType2Holder[chipDataClass.name.hashCode()] = ChipHolder::class.java
            }
            setOnItemClickListener { _, _, pos ->
                // chips are only accepted in game status 2 while more than one second is left
                if (gameStatus != 2) return@setOnItemClickListener
                if (countdownNum <= 1) return@setOnItemClickListener

                val chipData = getItem(pos) as? ChipData ?: return@setOnItemClickListener
                // The local record is updated, the server is told, and the bet label is drawn at
                // once. The server's ChipEvent echo is then ignored by chipIn's bettingViews
                // check.
                playerList.find { it.uid == myId }?.chip = chipData.chip
                GameApi.chipIn(chipData.chip, TYPE)
                chipIn(chipData.chip, myId)
            }
        }

        findViewById<RecyclerView>(R.id.rvMyCards).layoutParams.let {
            if (it is ConstraintLayout.LayoutParams)
                // Centres the 265 dp hand row. For example, a screen 1080 px wide where 265 dp is
                // 795 px gives a start margin of 142 px.
                it.marginStart = (screenWidth() - getDp(265)) / 2
        }

        findViewById<RecyclerView>(R.id.rvMyCards).layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        // Adds 15 dp to the right of every card in the hand row, the last one included.
        findViewById<RecyclerView>(R.id.rvMyCards).addItemDecoration(MyCardItemDecoration())

        myCardAdapter = BaseAdapter(this)
        myCardAdapter?.run {
            val cardDataClass = ReflectUtils.getTypeClass(MyCardHolder::class.java, HolderData::class.java)
            if (cardDataClass != null) {
                // Hand items use MyCardHolder, with MyCardData as their data type.
                holderManager.mItemType2Holder[cardDataClass.name.hashCode()] = MyCardHolder::class.java
            }
        }

        findViewById<RecyclerView>(R.id.rvMyCards).adapter = myCardAdapter

    }




    /**
     * The auto-start setting is reloaded from MMKV before the base class initialises its data.
     */
    override fun initData() {
        autoStart = MMKV.defaultMMKV().getBoolean("auto_start", true)
        super.initData()
    }

    /**
     * The right offset is given to every item, the last one too, so the row ends with a trailing
     * 15 dp gap.
     */
    class MyCardItemDecoration : RecyclerView.ItemDecoration() {

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            outRect.right = getDp(15)
        }
    }

    override fun initListener() {
        // Reveal my cards: clear the hand adapter, show the card views and notify the server
        findViewById<FrameLayout>(R.id.flTanpai).delayClickWithSound {
            myCardAdapter?.setList(arrayListOf())
            findViewById<FrameLayout>(R.id.flTanpai).setGone(false)
            playerList.find { it.uid == myId }?.cards?.forEach {
                it.cardView.setGone(true)
            }
            GameApi.tanpai(TYPE)
        }

        // Calls setGone(false) on llSetting when it is VISIBLE and setGone(true) otherwise, so
        // each tap flips the panel.
        findViewById<AppCompatImageView>(R.id.ivSetting).clickWithSound {
            if (findViewById<LinearLayoutCompat>(R.id.llSetting).visibility == View.VISIBLE) {
                findViewById<LinearLayoutCompat>(R.id.llSetting).setGone(false)
            } else {
                findViewById<LinearLayoutCompat>(R.id.llSetting).setGone(true)
            }
        }

        // While inGame is true, back opens GameCannotBackDialog instead of leaving the screen.
        findViewById<AppCompatImageView>(R.id.ivBack).delayClickWithSound {
            if (inGame) {
                GameCannotBackDialog().show(supportFragmentManager, "GameCannotBackDialog")
            } else {
                back2Pre()
            }
        }

        findViewById<AppCompatImageView>(R.id.ivVoiceSetting).delayClickWithSound {
            VoiceSettingDialog().show(supportFragmentManager, "VoiceSettingDialog")
        }

        findViewById<AppCompatImageView>(R.id.ivRecord).delayClickWithSound {
            GameRecordDialog().show(supportFragmentManager, "GameRecordDialog")
        }

        // Closes the settings panel first, then anchors the card-type table popup under ivSetting.
        findViewById<AppCompatImageView>(R.id.ivPaixing).delayClickWithSound {
            findViewById<LinearLayoutCompat>(R.id.llSetting).setGone(false)
            NNTypesPopupWindow(this, cardTypeMultiples)
                .showAsDropDown(findViewById<AppCompatImageView>(R.id.ivSetting))
        }

        findViewById<AppCompatImageView>(R.id.ivHelp).delayClickWithSound {
            // The dialog gets the starLevel argument and the current multiples table.
            KPQZNNHelpDialog(starLevel, cardTypeMultiples).show(
                supportFragmentManager, "QZNNHelpDialog"
            )
        }

        findViewById<AppCompatImageView>(R.id.ivFeedback).delayClickWithSound {
            GameFeedbackDialog(TYPE).show(supportFragmentManager, "GameFeedbackDialog")
        }

        findViewById<LinearLayoutCompat>(R.id.llBuQiang).delayClickWithSound {
            // The local grab UI is updated first, then the chosen multiple goes to the server. The
            // same TYPE tag is passed on every GameApi call here.
            multiples.safeGet(0)?.let {
                myQiangZhuang(it)
                GameApi.reBanker(it, TYPE)
            }
        }

        // Button 1 sends multiples[1]; with fewer than two options it does nothing.
        findViewById<LinearLayoutCompat>(R.id.llQiang1).delayClickWithSound {
            multiples.safeGet(1)?.let {
                myQiangZhuang(it)
                GameApi.reBanker(it, TYPE)
            }
        }

        // Button 2 sends multiples[2]; with fewer than three options it does nothing.
        findViewById<LinearLayoutCompat>(R.id.llQiang2).delayClickWithSound {
            multiples.safeGet(2)?.let {
                myQiangZhuang(it)
                GameApi.reBanker(it, TYPE)
            }
        }

        // Button 3 sends multiples[3]; with fewer than four options it does nothing.
        findViewById<LinearLayoutCompat>(R.id.llQiang3).delayClickWithSound {
            multiples.safeGet(3)?.let {
                myQiangZhuang(it)
                GameApi.reBanker(it, TYPE)
            }
        }

        // Cancels the auto start. Once tvAutoStart's visibility is GONE, setAutoStartTime stops
        // rescheduling itself, and the go-on controls are shown instead.
        findViewById<FrameLayout>(R.id.flCancel).delayClickWithSound {
            findViewById<FrameLayout>(R.id.flCancel).setGone(false)
            findViewById<TextView>(R.id.tvAutoStart).setGone(false)
            showGoOnGame()
        }

        // Starts the next game by hand. It clears the table and asks the server for a new desk
        // through startNextGame.
        findViewById<FrameLayout>(R.id.flGoOn).delayClickWithSound {
            findViewById<FrameLayout>(R.id.flGoOn).setGone(false)
            findViewById<TextView>(R.id.tvAutoStartSelect).setGone(false)
            startNextGame()
        }

        // Toggle auto start, persist it and update the checkbox icon
        findViewById<TextView>(R.id.tvAutoStartSelect).clickWithSound {
            autoStart = !autoStart
            // Persisting the setting under "auto_start" lets initData restore it on the next load.
            MMKV.defaultMMKV().putBoolean("auto_start", autoStart)
            findViewById<TextView>(R.id.tvAutoStartSelect).setCompoundDrawablesWithIntrinsicBounds(
                if (autoStart) R.mipmap.ic_auto_game_select else R.mipmap.ic_auto_game_unselect,
                0,
                0,
                0
            )
        }
    }

    /**
     * Quits the game session and dismisses the waiting dialog before the base class tears down.
     */
    override fun onDestroy() {
        GameApi.quit()
        gameWaitingStartDialog?.dismissAllowingStateLoss()
        super.onDestroy()
    }

    // Lays out the face-down card views for each player and adds them to the table.
    private fun initCards(lateBean: LateBean) {
        // Builds the local hand from lateBean.cards, then adds any ids from the local infos row,
        // index 3, that are not already present. For example, [12, 25] merged with [12, 25, 33]
        // gives [12, 25, 33].
        val myCards: MutableList<Int> = ArrayList()

        lateBean.cards?.let { cards ->
            myCards.addAll(cards)
        }

        lateBean.infos?.forEach {
            val uid = it.safeGet(0) as? Long
            if (uid?.toInt() == getMyId()) {
                (it.safeGet(3) as? List<Number>)?.forEach {
                    if (myCards.indexOf(it.toLong().toInt()) == -1) {
                        myCards.add(it.toLong().toInt())
                    }
                }
            }
        }
        // Before the reveal phase, the snapshot's card count is taken as the first round, so a
        // later second deal tops each hand up to five.
        if (gameStatus < 3) {
            firstRoundCardCount = myCards.size
        }

        // Creates four views per card and deals them round-robin, with index % size as the seat.
        // For example, 3 cards give 12 views, and index 5 becomes seat 1's second card.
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

            // Seat 0 takes the id at its current card count, so views line up with myCards in
            // order. Other seats get "ic_card_0".
            val imgId = resources.getIdentifier(
                "ic_card_${
                    if ((index % playerList.size) == 0)
                        myCards[player.cards!!.size]
                    else 0
                }",
                "mipmap",
                packageName
            )

            // Each new card sits 13 dp to the right of the previous one. Seats 0–2 start from
            // their panel's left or right edge plus a fixed offset.
            val x = when (index % playerList.size) {
                0 -> findViewById<ConstraintLayout>(R.id.clPlayer1).x + 14.dp + 13.dp * player.cards!!.size
                1 -> findViewById<ConstraintLayout>(R.id.clPlayer2).x + 23.dp + 13.dp * player.cards!!.size
                2 -> findViewById<ConstraintLayout>(R.id.clPlayer3).right.toFloat() + 15.dp + 13.dp * player.cards!!.size
                // Seat 3 counts back from five slots, so its fifth card, at size 4, lands at x −
                // 42 dp, and being 36 dp wide its right edge ends 6 dp left of clPlayer4.
                3 -> findViewById<ConstraintLayout>(R.id.clPlayer4).x - 14.dp - 15.dp - 13.dp * (5 - player.cards!!.size)
                else -> 0f
            }

            // Seat 0's cards sit 75 dp above its panel (26 dp of gap plus the 49 dp card height).
            // Seat 1's sit 16 dp below its panel's bottom, and seats 2 and 3 sit 22 dp below their
            // panels' tops.
            val y = when (index % playerList.size) {
                0 -> findViewById<ConstraintLayout>(R.id.clPlayer1).y - 26.dp - 49.dp
                1 -> findViewById<ConstraintLayout>(R.id.clPlayer2).bottom.toFloat() + 16.dp
                2 -> findViewById<ConstraintLayout>(R.id.clPlayer3).y + 22.dp
                3 -> findViewById<ConstraintLayout>(R.id.clPlayer4).y + 22.dp
                else -> 0f
            }

            cardView.x = x
            cardView.y = y

            // Start and target positions are the same, so the card is placed at once with no
            // flight, and unlike a fresh deal it is fully opaque. The local player's table cards
            // get setGone(false), because reEntry shows their faces through myCardAdapter instead.
            val card = Card(player.uid, imgId, cardView, cardView.x, cardView.y, x, y, 1f).apply {
                this.cardView.alpha = 1f
                if (playerId == getMyId()) {
                    this.cardView.setGone(false)
                }
            }
            player.cards!!.add(card)
        }

        // Views are added only after every card has been built, so the add loop sees each player's
        // complete list.
        playerList.forEachIndexed { index, player ->
            player.cards!!.forEach {
                findViewById<ConstraintLayout>(R.id.clParent).addView(it.cardView)
            }
        }
    }

    /**
     * 重新登陆游戏初始化创建游戏场景
     */

    private fun reEntry(data: LateBean) {
        // Clears any previous round, removes the waiting dialog and hides the mask before applying
        // the snapshot's step and banker.
        clearUI()
        gameWaitingStartDialog?.dismissAllowingStateLoss()
        findViewById<View>(R.id.vMask).setGone(false)
        gameStatus = data.step
        zhuangID = data.bankid
        // Needs exactly four players; returning here leaves the UI cleared and seats unset, and
        // the re-entry ends.
        if (getPlayerList().size != 4) {
            isReEntry = false
            return
        }
        // Seats are bound before any per-uid view lookup below. isSetPlayersUI is set right away
        // because no start animation runs on re-entry.
        setPlayersUI()
        isSetPlayersUI = true

        // Resets every player to "no grab" (-1) and "no bet" (0) before applying the snapshot, so
        // players missing from it keep those values.
        getPlayerList().forEach {
            it.zhuangRate = -1
            it.chip = 0
        }
        data.infos?.forEach {
            // An infos row holds the uid as a Long at 0, the show flag at 2, the card ids at 3,
            // the card type at 4 and the chip at 5.
            val id = (it.safeGet(0) as? Long)?.toInt()

            // The card type is read from infos index 4. Rows whose uid does not match a seated
            // player are skipped.
            val member = getPlayerList().find { player -> player.uid == id }
            if (member != null) {
                member.cardType = (it.safeGet(4) as? Long)?.toInt() ?: 0
            }

            if (member != null) {
                member.chip = (it.safeGet(5) as? Long)?.toInt() ?: 0
            }
        }
        // grab_multiple rows are [uid, rate]; a missing rate counts as -1, meaning no grab.
        data.grab_multiple?.forEach {
            val id = it.safeGet(0) ?: 0
            val rate = it.safeGet(1) ?: -1
            val member = getPlayerList().find { player -> player.uid == id }
            member?.zhuangRate = rate
        }

        val member = getPlayerList().find { it.uid == getMyId() }
        when (gameStatus) {
            // 抢庄阶段
            1->{
                initCards(data)
                getPlayerList().find { it.uid == getMyId() }?.cards?.forEach {
                    // In the grab phase the hand is rebuilt from the table cards that initCards
                    // just created for the local seat.
                    myCardAdapter?.addData(MyCardData(id = it.imgId))
                }
                // A known bankid means the grab has already been decided, so only the banker's
                // marks and rate label are restored.
                if (data.bankid != 0) {
                    val bankerPlayer =
                        getPlayerList().find { player -> player.uid == data.bankid }
                    bankerPlayer?.let {
                        playerViews[it.uid]?.let { view ->
                            setZhuangUI(view)
                            addQiangzhuangUI(it.zhuangRate, it.uid)
                        }
                    }
                } else {
                    // 等待抢庄
                    if (member != null) {
                        // The grab buttons are offered again only if the local player has not
                        // grabbed yet and time remains. In that case data.chip holds the
                        // multiples.
                        if (member.zhuangRate == -1 && data.t > 0) {
                            data.chip?.let {
                                showAskBanker(it)
                            }
                        }
                    }
                    // Restores the rate label of every player who has already grabbed, the local
                    // player included.
                    getPlayerList().forEach {
                        if (it.zhuangRate != -1) {
                            addQiangzhuangUI(it.zhuangRate, it.uid)
                        }
                    }
                }
            }

            // 下注阶段
            2->{
                initCards(data)
                getPlayerList().find { it.uid == getMyId() }?.cards?.forEach {
                    myCardAdapter?.addData(MyCardData(id = it.imgId))
                }
                // In the betting phase the banker is always restored, because the snapshot's
                // bankid is used directly.
                val bankerPlayer =
                    getPlayerList().find { it.uid == data.bankid }
                bankerPlayer?.let {
                    playerViews[it.uid]?.let { view ->
                        setZhuangUI(view)
                        addQiangzhuangUI(it.zhuangRate, it.uid)
                    }
                }
                // 自己还没有下注
                if (member != null && member.chip == 0) {
                    data.chip?.let {
                        showChip(it)
                    }
                }
                // Redraws the bet labels of every non-banker who has already bet. A player with
                // chip 0 gets none.
                getPlayerList().forEach {
                    if (it.chip > 0 && it.uid != zhuangID) {
                        chipIn(it.chip, it.uid)
                    }
                }
            }

            // 摊牌阶段
            3->{
                initCards(data)
                val bankerPlayer =
                    getPlayerList().find { it.uid == data.bankid }
                bankerPlayer?.let {
                    playerViews[it.uid]?.let { view ->
                        setZhuangUI(view)
                        addQiangzhuangUI(it.zhuangRate, it.uid)
                    }
                }
                getPlayerList().forEach {
                    if (it.chip > 0 && it.uid != zhuangID) {
                        chipIn(it.chip, it.uid)
                    }
                }
                // Reads the local row's card ids and the show flag at index 2. For example, a flag
                // of 1 empties the hand, hides the table cards and leaves the reveal button off.
                val cardIds = arrayListOf<Any>()
                data.infos?.forEach {
                    val id = (it.safeGet(0) as? Long)?.toInt()
                    if (getMyId() == id) {
                        (it.safeGet(3) as? List<Any>)?.let {
                            cardIds.addAll(it)
                        }
                        isTanPai = (it.safeGet(2) as? Long)?.toInt() ?: 0 == 1
                    }
                }
                val flTanpai: FrameLayout = findViewById(R.id.flTanpai)
                // Calls setGone(true) on the reveal button only when the local player has not yet
                // revealed.
                flTanpai.setGone(!isTanPai)
                if (isTanPai) {
                    myCardAdapter?.setList(arrayListOf())
                    getPlayerList().find { it.uid == getMyId() }?.cards?.forEach {
                        it.cardView.setGone(true)
                    }
                }else{
                    getPlayerList().find { it.uid == getMyId() }?.cards?.forEach {
                        myCardAdapter?.addData(MyCardData(id = it.imgId))
                    }
                }
                // Every row with a show flag of 1 gets an OK badge, the local player's included.
                data.infos?.forEach {
                    val id = (it.safeGet(0) as? Long)?.toInt()
                    val ok = (it.safeGet(2) as? Long)?.toInt()
                    if (ok == 1&&id!=null){
                        setOK(id)
                    }
                }
            }

            else->{
                // Any other step is treated as no live round: seats 2–4 are hidden, the waiting
                // dialog comes back and a new desk is requested.
                findViewById<ConstraintLayout>(R.id.clPlayer2).setVisible(false)
                findViewById<ConstraintLayout>(R.id.clPlayer3).setVisible(false)
                findViewById<ConstraintLayout>(R.id.clPlayer4).setVisible(false)
                gameWaitingStartDialog?.show(supportFragmentManager, "GameWaitingStartDialog")
                GameApi.changedesk(0, -1)
            }
        }

        // The countdown resumes with the seconds left in the snapshot. With 0 or less no timer
        // runs.
        if (data.t > 0) {
            startCountdown(data.t)
        }
        // Live events resume only once the whole snapshot has been applied.
        isReEntry = false
    }





    /**
     * Shows the grab panel, stores the options for the click handlers and timeout, and draws the
     * images for buttons 1–3. Button 0's image is left as it is. For example, [0, 1, 2, 4] loads
     * "ic_text_rate_1_1", "ic_text_rate_1_2" and "ic_text_rate_1_4".
     */
    private fun showAskBanker(chip: List<Int>) {
        val llQiangZhuang: LinearLayoutCompat = findViewById(R.id.llQiangZhuang)
        llQiangZhuang.setGone(true)
        multiples.clear()
        multiples.addAll(chip)
        // Defaults of 1, 2 and 3 are used when the list is too short to fill a button.
        val multiple1 = multiples.safeGet(1) ?: 1
        val multiple2 = multiples.safeGet(2) ?: 2
        val multiple3 = multiples.safeGet(3) ?: 3
        // A failure while loading these images is printed and leaves the remaining buttons with
        // their old images.
        try {
            val res1 = resources.getIdentifier(
                "ic_text_rate_1_$multiple1",
                "mipmap",
                packageName
            )
            findViewById<AppCompatImageView>(R.id.ivQ1).setImageResource(res1)

            val res2 = resources.getIdentifier(
                "ic_text_rate_1_$multiple2",
                "mipmap",
                packageName
            )
            findViewById<AppCompatImageView>(R.id.ivQ2).setImageResource(res2)

            val res3 = resources.getIdentifier(
                "ic_text_rate_1_$multiple3",
                "mipmap",
                packageName
            )
            findViewById<AppCompatImageView>(R.id.ivQ3).setImageResource(res3)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 更新下注积分
     */
    private fun showChip(chips: List<Int>) {
        // 把抢庄视图清除，只保留庄家的
        if (qiangZhuangViews.size() > 1) {
            // Labels are only removed from the parent. They stay in qiangZhuangViews until clearUI
            // empties it.
            qiangZhuangViews.forEach { uid, view ->
                if (uid != zhuangID) {
                    findViewById<ConstraintLayout>(R.id.clParent).removeView(view)
                }
            }
        }

        minChip = chips.safeGet(0) ?: 1

        // Non-bankers get one grid row with one column per option; for example, [1, 2, 3, 5] gives
        // four columns. The banker only sees the waiting text.
        if (zhuangID != myId) {
            //不是庄家显示下注列表
            findViewById<RecyclerView>(R.id.rvChips).setGone(true)
            findViewById<RecyclerView>(R.id.rvChips).layoutManager = GridLayoutManager(this, chips.size)
            findViewById<RecyclerView>(R.id.rvChips).adapter = chipAdapter
            val data = chips.map {
                ChipData(it)
            }
            chipAdapter?.setList(data)
        }else{
            //庄家显示请等待其他玩家下注
            findViewById<RecyclerView>(R.id.rvChips).setGone(false)
            findViewById<TextView>(R.id.tvLoadingOther).text = "请等待闲家下注..."
            findViewById<TextView>(R.id.tvLoadingOther).setGone(true)
        }
    }

    /**
     * 开始游戏
     */
    private fun startGame() {
        // Dismisses the waiting dialog and hides the mask before the table's start animation.
        gameWaitingStartDialog?.dismissAllowingStateLoss()

        MediaPlayerHelper.instance.playSoundVoice("game_start.mp3")

        findViewById<View>(R.id.vMask).setGone(false)
        // isSetPlayersUI turns true only in this callback, so a first deal that arrives earlier
        // keeps polling until the animation calls back.
        findViewById<ConstraintLayout>(R.id.clParent).kpqznnStartGame {
            isSetPlayersUI = true
        }

        // Seats are bound at once, while the start animation is still playing.
        setPlayersUI()
    }

    /**
     * 设置玩家界相关 UI
     */
    private fun setPlayersUI() {
        // Seats are filled from playerList positions 0–3; a missing player leaves that seat's
        // views as they were.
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
        // setGone(true) is called on all four panels, whether or not a player was bound to them.
        findViewById<ConstraintLayout>(R.id.clPlayer1).setGone(true)
        findViewById<ConstraintLayout>(R.id.clPlayer2).setGone(true)
        findViewById<ConstraintLayout>(R.id.clPlayer3).setGone(true)
        findViewById<ConstraintLayout>(R.id.clPlayer4).setGone(true)
    }


    /**
     * 开始倒计时
     */
    private fun startCountdown(count: Int) {
        timer?.stop()
        timer = null
        countdownNum = count
        timer = CountDownTimerSupport(countdownNum * 1000L, 1000)
        timer?.setOnCountDownTimerListener(object : OnCountDownTimerListener {
            override fun onTick(millisUntilFinished: Long) {
                // If the countdown row is not VISIBLE on a tick, setGone(true) is called on it.
                if (findViewById<LinearLayoutCompat>(R.id.llCountdown).visibility != View.VISIBLE) {
                    findViewById<LinearLayoutCompat>(R.id.llCountdown).setGone(true)
                }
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
                // On timeout in the grab phase, with the panel still up, multiples[0] is sent to
                // the server. The server's echo then reaches myQiangZhuang and draws the label. In
                // the reveal phase before our own reveal, flTanpai is clicked, which sends tanpai.
                if (gameStatus == 1 && findViewById<LinearLayoutCompat>(R.id.llQiangZhuang).visibility == View.VISIBLE) {  // 自动抢庄
                    val multiple = multiples.safeGet(0) ?: return
                    GameApi.reBanker(multiple, TYPE)
                    return
                } else if (gameStatus == 2 && zhuangID != myId) {
                } else if (gameStatus == 3 && !isTanPai) {
                    // 自动摊牌
                    findViewById<FrameLayout>(R.id.flTanpai).performClick()
                }
            }

            // A stopped timer also takes the countdown row off the screen.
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
        // The panel is hidden first, so even a repeated grab, such as the server echo after a
        // click, closes it. Only the first grab records the rate and draws the label.
        findViewById<LinearLayoutCompat>(R.id.llQiangZhuang).setGone(false)
        if (qiangZhuangViews.get(myId) != null) return
        // Stops the countdown so onFinish cannot send a second automatic grab.
        timer?.stop()
        findViewById<TextView>(R.id.tvLoadingOther).setGone(true)
        findViewById<TextView>(R.id.tvLoadingOther).text = "请等待其他玩家抢庄..."
        playerList.find { it.uid == myId }?.zhuangRate = multiple
        addQiangzhuangUI(multiple, myId)
    }

    /**
     * Places the rate label next to the player's seat and records it under the uid. A uid not in
     * playerList gives index -1, so the label is added without seat constraints.
     */
    private fun addQiangzhuangUI(rate: Int, playerId: Int){
        val tvRate = createQiangZhuangRateTextView(this, rate)
        // Sets seat-specific constraints. Seat 0's label sits centred 3 dp under its panel, seats
        // 1 and 2 to the right of their panels, and seat 3 to the left of its panel.
        val index = playerList.indexOf(playerList.find { it.uid == playerId })
        val params = ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        when(index){
            0 -> {
                params.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
                params.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
                params.topToBottom = com.sd02.ydgjv.R.id.clPlayer1
                params.topMargin = getDp(3)

            }
            1 -> {
                params.startToEnd = com.sd02.ydgjv.R.id.clPlayer2
                params.bottomToBottom = com.sd02.ydgjv.R.id.clPlayer2
                params.leftMargin = getDp(8)
            }
            2 -> {
                params.startToEnd = com.sd02.ydgjv.R.id.clPlayer3
                params.topToTop = com.sd02.ydgjv.R.id.clPlayer3
                params.leftMargin = getDp(8)
            }
            3 -> {
                params.endToStart = com.sd02.ydgjv.R.id.clPlayer4
                params.topToTop = com.sd02.ydgjv.R.id.clPlayer4
                params.rightMargin = getDp(8)
            }
        }
        findViewById<ConstraintLayout>(R.id.clParent).addView(tvRate, params)
        qiangZhuangViews.put(playerId, tvRate)
    }
    /**
     * 选择庄动画
     * 围绕玩家快速高亮过去 最后落到庄身上
     */
    private fun randomZhuangAnimation(candidates: List<Memberinfo>){
        // Each step places the highlight on the current candidate and schedules the next step 100
        // ms later. For example, three candidates over 1000 ms get about ten steps, cycling 0, 1,
        // 2, 0, and so on.
        if(stopRandomZhuangAnimation) return
        val player = candidates.safeGet(selectZhuangAnimationIndex) ?: return
        // A candidate without a bound seat stops the loop.
        val clPlayer = playerViews.get(player.uid) ?: return
        // The highlight view is created once and shared with setZhuangUI, which moves it onto the
        // banker.
        if(vSelectZhuang == null) {
            vSelectZhuang = AppCompatImageView(this).apply {
                layoutParams = ConstraintLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            }
            findViewById<ConstraintLayout>(R.id.clParent).addView(vSelectZhuang)
        }
        // A panel wider than tall gets the bg_select_zhuang1 frame; any other panel gets
        // bg_select_zhuang2.
        if (clPlayer.width > clPlayer.height){
            vSelectZhuang?.setBackgroundResource(R.mipmap.bg_select_zhuang1)
        }else{
            vSelectZhuang?.setBackgroundResource(R.mipmap.bg_select_zhuang2)
        }

        val params = vSelectZhuang?.layoutParams as? ConstraintLayout.LayoutParams
        params?.topToTop = clPlayer.id
        params?.bottomToBottom = clPlayer.id
        params?.startToStart = clPlayer.id
        params?.endToEnd = clPlayer.id
        vSelectZhuang?.layoutParams = params
        // The step is skipped if the activity is finishing or the flag has been raised during the
        // 100 ms wait.
        App.post (100){
            if(isFinishing || stopRandomZhuangAnimation) return@post
            selectZhuangAnimationIndex++
            if (selectZhuangAnimationIndex >= candidates.size) selectZhuangAnimationIndex = 0
            findViewById<TextView>(R.id.tvLoadingOther).setGone(false)
            randomZhuangAnimation(candidates)
        }
    }

    /**
     * Marks the banker: plays the end sound, places the highlight and flag through setZhuangUI,
     * blinks a marquee over the panel for 2000 ms, and scales the flag from 1.2 down to 1 over 200
     * ms.
     */
    fun setZhuang(clPlayer: ConstraintLayout){
        MediaPlayerHelper.getInstance().playSoundVoice("qznn_xuanzhuang_end.mp3")
        setZhuangUI(clPlayer)
        // The marquee view is created once and is only repositioned in later rounds.
        if(vZhuangMarquee == null) {
            vZhuangMarquee = AppCompatImageView(this).apply {
                layoutParams = ConstraintLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            }
            findViewById<ConstraintLayout>(R.id.clParent).addView(vZhuangMarquee)
        }
        val params = vZhuangMarquee?.layoutParams as? ConstraintLayout.LayoutParams
        params?.startToStart = clPlayer.id
        params?.endToEnd = clPlayer.id
        params?.topToTop = clPlayer.id
        params?.bottomToBottom = clPlayer.id
        vZhuangMarquee?.layoutParams = params
        vZhuangMarquee?.setGone(true)
        // The marquee frames are picked from zhuangID's seat, not from the layout passed in. Seats
        // 0 and 1 use the v frames and all others the h frames.
        val index = playerList.indexOf(playerList.find { it.uid == zhuangID })

        when(index){
            0,1 -> {
                marqueeId1 = R.mipmap.bg_qznn_zhuang_v1
                marqueeId2 = R.mipmap.bg_qznn_zhuang_v2
            }
            else -> {
                marqueeId1 = R.mipmap.bg_qznn_zhuang_h1
                marqueeId2 = R.mipmap.bg_qznn_zhuang_h2
            }
        }
        // Starts on the first frame with a full 2000 ms, so each new banker gets the full blink
        // sequence.
        marqueeId = marqueeId1
        totalTime = 2000
        startMarquee()

        // The flag starts scaled up and animates back to normal size; if setZhuangUI has not
        // created it, the scaling has no view to act on.
        vZhuangFlag?.scaleX = 1.2f
        vZhuangFlag?.scaleY = 1.2f
        val animSet = AnimatorSet()
        animSet.duration = 200
        val animatorX = ObjectAnimator.ofFloat(vZhuangFlag, "scaleX", 1.2f, 1f)
        val animatorY = ObjectAnimator.ofFloat(vZhuangFlag, "scaleY", 1.2f, 1f)
        animSet.playTogether(animatorX, animatorY)
        animSet.start()
    }
    /**
     * Hides the grab panel and every non-banker rate label, then centres the highlight on the
     * banker's panel. The flag is placed on the panel's top-left corner.
     */
    private fun setZhuangUI(clPlayer: ConstraintLayout){
        // 隐藏 QiangZhuang
        findViewById<LinearLayoutCompat>(R.id.llQiangZhuang).setGone(false)
        qiangZhuangViews.forEach { key, view ->
            if (key != zhuangID)
                view.setGone(false)
        }
        // Creates the shared highlight view if the random animation never ran, as happens on
        // re-entry.
        if(vSelectZhuang == null) {
            vSelectZhuang = AppCompatImageView(this).apply {
                layoutParams = ConstraintLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            }
            findViewById<ConstraintLayout>(R.id.clParent).addView(vSelectZhuang)
        }
        if (clPlayer.width > clPlayer.height){
            vSelectZhuang?.setBackgroundResource(R.mipmap.bg_select_zhuang1)
        }else{
            vSelectZhuang?.setBackgroundResource(R.mipmap.bg_select_zhuang2)
        }
        val params = vSelectZhuang?.layoutParams as? ConstraintLayout.LayoutParams
        params?.topToTop = clPlayer.id
        params?.bottomToBottom = clPlayer.id
        params?.startToStart = clPlayer.id
        params?.endToEnd = clPlayer.id
        vSelectZhuang?.layoutParams = params

        if(vZhuangFlag == null) {
            vZhuangFlag = AppCompatImageView(this).apply {
                setImageResource(R.mipmap.ic_zhuang_flag)
            }
            findViewById<ConstraintLayout>(R.id.clParent).addView(vZhuangFlag)
        }
        // Constraining start to start and end to start centres the flag on the panel's left edge.
        // Top to top and bottom to top centre it on the top edge, so it sits over the top-left
        // corner.
        val layoutParamsFlag = ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutParamsFlag.startToStart = clPlayer.id
        layoutParamsFlag.endToStart = clPlayer.id
        layoutParamsFlag.topToTop = clPlayer.id
        layoutParamsFlag.bottomToTop = clPlayer.id
        vZhuangFlag?.layoutParams = layoutParamsFlag
        vZhuangFlag?.setGone(true)
    }
    private fun startMarquee(){
        // Ends by calling setGone(false) on the marquee once totalTime reaches exactly 0. The
        // check works because totalTime always falls by 100 from a multiple of 100.
        if (totalTime == 0) {
            vZhuangMarquee?.setGone(false)
            return
        }
        // Each step swaps to the other frame; steps stop early if the activity is finishing.
        App.post(100) {
            if (isFinishing) return@post
            totalTime -= 100
            vZhuangMarquee?.setImageResource(marqueeId)
            marqueeId = if (marqueeId == marqueeId1) marqueeId2 else marqueeId1
            startMarquee()
        }
    }
    // 下注
    private fun chipIn(chip: Int, playerId: Int){
        if(bettingViews.get(playerId) != null) return
        val rvChips = findViewById<RecyclerView>(R.id.rvChips)
        // For the local player, the chip row gets setGone(false) once the bet is drawn.
        if (playerId == myId) rvChips.setGone(false)
        val index = playerList.indexOf(playerList.find { it.uid == playerId })
        val llBetting = LinearLayoutCompat(this)
        llBetting.orientation = LinearLayoutCompat.HORIZONTAL
        llBetting.gravity = Gravity.CENTER
        llBetting.addView(ImageView(this).apply {
            setImageResource(R.mipmap.ic_text_betting2_xia)
        })
        llBetting.addView(ImageView(this).apply {
            setImageResource(R.mipmap.ic_text_betting2_zhu)
        })
        chip.toString().toCharArray().forEach {
            // Characters that are not digits, such as a minus sign, are skipped.
            val value = it.toString().toIntOrNull() ?: return@forEach
            llBetting.addView(ImageView(this).apply {
                setPadding(getDp(3), 0, 0, 0)
                setImageResource(resources.getIdentifier("ic_text_betting2_$value", "mipmap", packageName))
            })
        }
        llBetting.addView(ImageView(this).apply {
            setImageResource(R.mipmap.ic_text_betting2_times)
        })
        val params = ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Uses the same seat placement as the grab rate labels, so a player's bet label sits where
        // their grab label was.
        when(index){
            0 -> {
                params.startToStart = com.sd02.ydgjv.R.id.clPlayer1
                params.endToEnd = com.sd02.ydgjv.R.id.clPlayer1
                params.topToBottom = com.sd02.ydgjv.R.id.clPlayer1
                params.topMargin = getDp(3)
            }
            1 -> {
                params.startToEnd = com.sd02.ydgjv.R.id.clPlayer2
                params.bottomToBottom = com.sd02.ydgjv.R.id.clPlayer2
                params.leftMargin = getDp(8)
            }
            2 -> {
                params.startToEnd = com.sd02.ydgjv.R.id.clPlayer3
                params.topToTop = com.sd02.ydgjv.R.id.clPlayer3
                params.leftMargin = getDp(8)
            }
            3 -> {
                params.endToStart = com.sd02.ydgjv.R.id.clPlayer4
                params.topToTop = com.sd02.ydgjv.R.id.clPlayer4
                params.rightMargin = getDp(8)
            }
        }
        findViewById<ConstraintLayout>(R.id.clParent).addView(llBetting, params)
        bettingViews.put(playerId, llBetting)

    }

    /**
     * Adds the result to the player's balance, draws a running number above or beside the seat
     * styled by the sign of the result, and for winners adds a blinking mask over the panel. For
     * example, a balance of 100 with -30 becomes 70, showing the lose image and 30.
     */
    private fun settlement(playerId: Int, money: Double) {
        val player = playerList.firstOrNull { it.uid == playerId }
        if (player != null) {
            player.into_money += money
        }
        var view = RunNumberView(this)
        // Zero gets the same blue colours as a loss, but no win or lose image.
        if (money == 0.0) {
            view.tv.setGradientStrokeColors(intArrayOf(Color.parseColor("#4955AA")))
            view.tv.setGradientColors(intArrayOf(Color.parseColor("#F3FDFF"), Color.parseColor("#A0D4E6")))
        } else if (money > 0) {
            view.iv.setImageResource(R.mipmap.ic_text_win)
            view.tv.setGradientStrokeColors(intArrayOf(Color.parseColor("#BD795D")))
            view.tv.setGradientColors(intArrayOf(Color.parseColor("#F1E6D0"), Color.parseColor("#EDD789")))
        } else {
            view.iv.setImageResource(R.mipmap.ic_text_lose)
            view.tv.setGradientStrokeColors(intArrayOf(Color.parseColor("#4955AA")))
            view.tv.setGradientColors(intArrayOf(Color.parseColor("#F3FDFF"), Color.parseColor("#A0D4E6")))
        }
        // The number always shows the absolute value; the sign is shown by the image and colours.
        view.setWin(abs(money))
        view.setShowNum(abs(money).toString(), 2)
        settlementViews.put(playerId, view)
        val lp = ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        var maskView : AppCompatImageView? = null
        var maskLp : ConstraintLayout.LayoutParams? = null
        if (money > 0) {
            maskView = AppCompatImageView(this)
            maskView.setBackgroundResource(R.mipmap.bg_win_player_mask)
            // The mask is padded 3 dp on every side.
            val p = 3.dp
            maskView.setPadding(p, p, p, p)
            // Match constraints in both directions, so once constrained the mask stretches over
            // the player's whole panel.
            maskLp = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_CONSTRAINT, ConstraintLayout.LayoutParams.MATCH_CONSTRAINT)
        }
        // A uid that is not seated gives index -1. The number is then added without constraints
        // and no balance text changes.
        val index = playerList.indexOf(player)
        var playerView : View? = null
        when (index) {
            0 -> {
                lp.startToStart = findViewById<ConstraintLayout>(R.id.clPlayer1).id
                lp.endToEnd = findViewById<ConstraintLayout>(R.id.clPlayer1).id
                lp.bottomToTop = findViewById<ConstraintLayout>(R.id.clPlayer1).id
                lp.bottomMargin = 2.dp
                playerView = findViewById<ConstraintLayout>(R.id.clPlayer1)
                findViewById<TextView>(R.id.tvPlayer1Money).text = player?.into_money.toString()
            }
            1 -> {
                lp.startToEnd = findViewById<ConstraintLayout>(R.id.clPlayer2).id
                lp.topToTop = findViewById<ConstraintLayout>(R.id.clPlayer2).id
                lp.topMargin = 6.dp
                lp.leftMargin = 9.dp
                playerView = findViewById<ConstraintLayout>(R.id.clPlayer2)
                findViewById<TextView>(R.id.tvPlayer2Money).text = player?.into_money.toString()
            }
            2 -> {
                lp.startToStart = findViewById<ConstraintLayout>(R.id.clPlayer3).id
                lp.endToEnd = findViewById<ConstraintLayout>(R.id.clPlayer3).id
                lp.bottomToTop = findViewById<ConstraintLayout>(R.id.clPlayer3).id
                lp.bottomMargin = 4.dp
                playerView = findViewById<ConstraintLayout>(R.id.clPlayer3)
                findViewById<TextView>(R.id.tvPlayer3Money).text = player?.into_money.toString()
            }
            3 -> {
                lp.startToStart = findViewById<ConstraintLayout>(R.id.clPlayer4).id
                lp.endToEnd = findViewById<ConstraintLayout>(R.id.clPlayer4).id
                lp.bottomToTop = findViewById<ConstraintLayout>(R.id.clPlayer4).id
                lp.bottomMargin = 4.dp
                playerView = findViewById<ConstraintLayout>(R.id.clPlayer4)
                findViewById<TextView>(R.id.tvPlayer4Money).text = player?.into_money.toString()
            }
        }
        findViewById<ConstraintLayout>(R.id.clParent).addView(view, lp)
        // The mask takes constraints only when the seat is known, so it is stretched over the
        // panel of the winner it belongs to.
        if (maskView != null) {
            if (playerView != null) {
                maskLp?.topToTop = playerView.id
                maskLp?.bottomToBottom = playerView.id
                maskLp?.startToStart = playerView.id
                maskLp?.endToEnd = playerView.id
            }
            findViewById<ConstraintLayout>(R.id.clParent).addView(maskView, maskLp)
            winPlayerMaskViews.add(maskView)
            // Fades 0 → 1 → 0 every 600 ms and repeats until the view is removed.
            val objectAnim = ObjectAnimator.ofFloat(maskView, "alpha", 0f, 1f, 0f)
            objectAnim.repeatCount = ObjectAnimator.INFINITE
            objectAnim.duration = 600
            objectAnim.start()
        }
        view.startRun()
    }

    /**
     * Adds a "完成" badge at the player's seat and tracks it in okViews. For seat 0 it also empties
     * the hand and hides the local table cards. A uid that is not seated is ignored.
     */
    private fun setOK(playerId: Int) {
        val player = playerList.find { it.uid == playerId }
        if (player == null) return
        val tvOK = TextView(this)
        tvOK.setTextColor(ContextCompat.getColor(this, R.color.white))
        tvOK.setTextSize(12f)
        tvOK.text = "完成"
        tvOK.gravity = Gravity.CENTER
        tvOK.setBackgroundResource(R.mipmap.bg_ok)
        // The badge is a fixed 72 × 19 dp.
        val lp = ConstraintLayout.LayoutParams(72.dp, 19.dp)
        val index = playerList.indexOf(player)
        when (index) {
            0 -> {
                myCardAdapter?.setList(ArrayList())
                player.cards?.forEach {
                    it.cardView.setGone(true)
                }
                lp.startToStart = findViewById<ConstraintLayout>(R.id.clPlayer1).id
                lp.endToEnd = findViewById<ConstraintLayout>(R.id.clPlayer1).id
                lp.bottomToTop = findViewById<ConstraintLayout>(R.id.clPlayer1).id
                lp.bottomMargin = 32.dp
            }
            1 -> {
                lp.startToStart = findViewById<ConstraintLayout>(R.id.clPlayer2).id
                lp.leftMargin = 27.dp
                lp.topToBottom = findViewById<ConstraintLayout>(R.id.clPlayer2).id
                lp.topMargin = 15.dp
            }
            2 -> {
                lp.startToEnd = findViewById<ConstraintLayout>(R.id.clPlayer3).id
                lp.leftMargin = 5.dp
                lp.bottomToBottom = findViewById<ConstraintLayout>(R.id.clPlayer3).id
                lp.bottomMargin = 17.dp
            }
            3 -> {
                lp.endToStart = findViewById<ConstraintLayout>(R.id.clPlayer4).id
                lp.rightMargin = 4.dp
                lp.bottomToBottom = findViewById<ConstraintLayout>(R.id.clPlayer4).id
                lp.bottomMargin = 17.dp
            }
        }
        findViewById<ConstraintLayout>(R.id.clParent).addView(tvOK, lp)
        okViews.add(tvOK)
    }

    private fun playerLeadCards() {
        // Once leadIndex has passed the end of the list, nothing more is revealed.
        val player = leadList.safeGet(leadIndex)
        if (player == null) return
        App.post(100) {
            if (isFinishing) return@post
            // Voices are chosen by avatar number. For example, avatar 12 with card type 7 plays
            // "nvtype7.mp3", while avatar 3 with type 7 plays "nantype7.mp3".
            val soundType = if (player.avatar_no <= 10) "nantype" else "nvtype"
            MediaPlayerHelper.getInstance().playSoundVoice("$soundType${player.cardType}.mp3")
        }
        // The helper reveals the hand and passes the card-type view it made to the callback. That
        // view is kept so clearUI can remove it.
        findViewById<ConstraintLayout>(R.id.clParent).kpqznnLeadCards(player.cardType, player.cards!!, cardTypeMultiples) {
            cardTypeViews.add(it)
            // Example: with 4 players leadIndex runs 0, 1, 2, 3, and only after index 3 completes
            // does the result below show.
            if (leadIndex < leadList.size - 1) {
                leadIndex++
                playerLeadCards()
            } else {
                // After the last reveal the list is reset for the next round, and the result
                // sequence starts one second later.
                leadIndex = 0
                leadList.clear()
                App.post(1000) {
                    showResult()
                }
            }
        }
    }

    /**
     * Picks a result banner from the number of winners, then runs the coin flights and settlement.
     * Two seconds later it starts the auto-start countdown or shows the go-on button. The tongsha
     * and tongpei banners appear only when the local player is the banker.
     */
    fun showResult() {
        val winnerCount = playerList.count { it.winOrLoseMoney > 0 }
        var extraDelay = false
        // One winner who is the local banker with a positive result gets the tongsha banner.
        if (winnerCount == 1) {
            val player = playerList.find { it.uid == zhuangID }
            if (player != null && player.uid == myId && player.winOrLoseMoney > 0) {
                MediaPlayerHelper.getInstance().playSoundVoice("tongsha.mp3")
                findViewById<ConstraintLayout>(R.id.clParent).showResultView(R.mipmap.bg_tongsha) {
                    extraDelay = true
                }
            }
        } else if (winnerCount == 3) {
            // Three winners with the local banker losing gets the tongpei banner. extraDelay is
            // set before the post below, so that case waits 500 ms.
            val player = playerList.find { it.uid == zhuangID }
            if (player != null && player.uid == myId && player.winOrLoseMoney < 0) {
                MediaPlayerHelper.getInstance().playSoundVoice("tongpei.mp3")
                extraDelay = true
                findViewById<ConstraintLayout>(R.id.clParent).showResultView(R.mipmap.bg_tongpei) {
                }
            }
        } else {
            // In every other case, only a local player who won sees the win banner.
            val me = playerList.find { it.uid == myId }
            if (me != null && me.winOrLoseMoney > 0) {
                findViewById<ConstraintLayout>(R.id.clParent).showResultView(R.mipmap.bg_win) {
                    extraDelay = true
                }
            }
        }
        App.post(if (extraDelay) 500L else 0L) {
            coinAnimation()
            // 播放金币跑分声音
            MediaPlayerHelper.getInstance().playSoundVoice("run_money.mp3")
            // Balances and settlement numbers are applied to all four players together, in the
            // same step as the coin flights.
            playerList.forEach {
                settlement(it.uid, it.winOrLoseMoney)
            }
            // 结束
            inGame = false
            // Two seconds after the settlement, the auto-start path calls setGone(true) on the
            // cancel button and countdown text and counts from 3; the other path shows the go-on
            // controls.
            App.post(2000) {
                if (!isFinishing){
                    if (autoStart) {
                        findViewById<FrameLayout>(R.id.flCancel).setGone(true)
                        findViewById<TextView>(R.id.tvAutoStart).setGone(true)
                        autoStartTime = 3
                        setAutoStartTime()
                    } else {
                        showGoOnGame()
                    }
                }
            }
        }
    }

    /**
     * 自动匹配显示时间
     */
    internal fun setAutoStartTime() {
        // Counts down once a second and starts the next game at 0. For example, 3 shows "(3)",
        // "(2)" and "(1)" one second apart, then calls startNextGame.
        if (autoStartTime == 0){
            startNextGame()
        }else{
            // If the text's visibility is GONE, as after flCancel, the countdown stops without
            // starting a game.
            if (findViewById<TextView>(R.id.tvAutoStart).visibility == View.GONE){
                return
            }
            findViewById<TextView>(R.id.tvAutoStart).text = "即将开始自动匹配(${autoStartTime})"
            App.post(1000) {
                if (isFinishing) return@post
                autoStartTime -= 1
                setAutoStartTime()
            }
        }
    }
    
    /**
     * 使用钱生成动画
     */
    private fun coinAnimation() {
        /**
         * 除庄以外的输家
         */
        val loseList = mutableListOf<Memberinfo>()
        // loseList collects the non-banker players with a negative result
        // (money paid to the banker). The banker, matched by zhuangID, is left out of both lists.
        playerList.forEach {
            if (it.winOrLoseMoney < 0 && it.uid != zhuangID){
                loseList.add(it)
            }
        }

        /**
         * 除庄以外的赢家
         */
        val winList = mutableListOf<Memberinfo>()
        // winList collects the non-banker players with a positive result (money paid out by
        // the banker).
        playerList.forEach {
            if (it.winOrLoseMoney > 0 && it.uid != zhuangID){
                winList.add(it)
            }
        }
        
        /** 庄家 */
        val zhuangPlayer: Memberinfo? = playerList.firstOrNull { it.uid == zhuangID }

        /**
         * 庄家头像的坐标
         */
        var endX = 0f
        // The banker's avatar centre, offset by 16 dp and 17 dp to allow for the coin size. If the
        // banker has no seat, both stay 0.
        var endY = 0f
        
        if (playerList.indexOf(zhuangPlayer) == 0) {
            endX = findViewById<ConstraintLayout>(R.id.clPlayer1).x + findViewById<AppCompatImageView>(R.id.ivPlayer1Avatar).x + findViewById<AppCompatImageView>(R.id.ivPlayer1Avatar).width / 2 - getDp(16)
            endY = findViewById<ConstraintLayout>(R.id.clPlayer1).y + findViewById<AppCompatImageView>(R.id.ivPlayer1Avatar).y + findViewById<AppCompatImageView>(R.id.ivPlayer1Avatar).height / 2 - getDp(17)
        } else if (playerList.indexOf(zhuangPlayer) == 1) {
            endX = findViewById<ConstraintLayout>(R.id.clPlayer2).x + findViewById<AppCompatImageView>(R.id.ivPlayer2Avatar).x + findViewById<AppCompatImageView>(R.id.ivPlayer2Avatar).width / 2 - getDp(16)
            endY = findViewById<ConstraintLayout>(R.id.clPlayer2).y + findViewById<AppCompatImageView>(R.id.ivPlayer2Avatar).y + findViewById<AppCompatImageView>(R.id.ivPlayer2Avatar).height / 2 - getDp(17)
        } else if (playerList.indexOf(zhuangPlayer) == 2) {
            endX = findViewById<ConstraintLayout>(R.id.clPlayer3).x + findViewById<AppCompatImageView>(R.id.ivPlayer3Avatar).x + findViewById<AppCompatImageView>(R.id.ivPlayer3Avatar).width / 2 - getDp(16)
            endY = findViewById<ConstraintLayout>(R.id.clPlayer3).y + findViewById<AppCompatImageView>(R.id.ivPlayer3Avatar).y + findViewById<AppCompatImageView>(R.id.ivPlayer3Avatar).height / 2 - getDp(17)
        } else if (playerList.indexOf(zhuangPlayer) == 3) {
            endX = findViewById<ConstraintLayout>(R.id.clPlayer4).x + findViewById<AppCompatImageView>(R.id.ivPlayer4Avatar).x + findViewById<AppCompatImageView>(R.id.ivPlayer4Avatar).width / 2 - getDp(16)
            endY = findViewById<ConstraintLayout>(R.id.clPlayer4).y + findViewById<AppCompatImageView>(R.id.ivPlayer4Avatar).y + findViewById<AppCompatImageView>(R.id.ivPlayer4Avatar).height / 2 - getDp(17)
        }
        
        /** 庄家赢的时候的计次 **/
        var loseCount = loseList.size
        
        // Flights take 500 ms when someone must be paid out and 1000 ms otherwise. For example,
        // two losers and one winner give two 500 ms flights, then one payout.
        val winCount = winList.size

        // 金币从庄家头像飞向指定坐标
        fun zhuangLose(x: Float, y: Float) {
            findViewById<ConstraintLayout>(R.id.clParent).settlementCoin(
                endX, endY, x, y, if (winCount > 0) 500L else 1000L
            ) { }
        }

        // 金币从指定坐标飞向庄家头像
        fun zhuangWin(x: Float, y: Float) {
            // Coins fly from the given point to the banker's avatar and count down loseCount on
            // arrival.
            findViewById<ConstraintLayout>(R.id.clParent).settlementCoin(
                x, y, endX, endY, if (winCount > 0) 500L else 1000L
            ) {
                // 所有输家的金币都到庄家后，再由庄家付给赢家
                loseCount -= 1
                // Payouts to winners start only after every loser's coins have reached the banker.
                // This counter starts at loseList.size and drops once per finished animation.
                // A loser outside indexes 0–3 gets no animation, so the counter never reaches zero
                // and no payout leg runs.
                if (loseCount == 0) {
                    // Each winner's point is their seat's avatar centre, computed with the same
                    // offsets as the banker's.
                    winList.forEach { player ->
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

        // The direct-payout branch; with no winners either, no flight runs.
        if (loseList.isEmpty()){
            /** 庄家输的时候 **/
            winList.forEach { 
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
            loseList.forEach {
                // One flight per loser, from that loser's avatar to the banker's.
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

    /**
     * Shows the go-on button and the auto-start checkbox, setting the checkbox icon to the current
     * autoStart value.
     */
    internal fun showGoOnGame() {
        findViewById<FrameLayout>(R.id.flGoOn).setGone(true)
        findViewById<TextView>(R.id.tvAutoStartSelect).setGone(true)
        findViewById<TextView>(R.id.tvAutoStartSelect).setCompoundDrawablesWithIntrinsicBounds(if (autoStart) R.mipmap.ic_auto_game_select else R.mipmap.ic_auto_game_unselect,0,0,0)
    }

    /**
     * Deals the first round once the seats are bound, and does nothing if the local player already
     * holds cards. Each card flies face down from the screen centre to its seat. Afterwards the
     * countdown restarts and the local hand fills with the dealt faces.
     */
    private fun sendFirstRoundCards(cardIdList: List<Int>, t: Int){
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
            // Prevents a second first-round deal, for example after reEntry has already rebuilt
            // the hand.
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
            // Round-robin over the seats. For example, with 4 ids, i = 6 is seat 2's second card.
            val player = playerList[playerIndex]

            // 如果这个玩家的牌数组为空则创建
            if (player.cards == null) {
                player.cards = arrayListOf()
            }

            // 创建图片
            val imgView = AppCompatImageView(this)
            imgView.setImageResource(R.mipmap.ic_card_back)
            // The start point is the screen centre minus half the card size, so every card begins
            // centred.
            imgView.x = (screenWidth() / 2 - 18.dp).toFloat()
            imgView.y = (screenHeight() / 2 - 25.dp).toFloat()
            imgView.layoutParams = ConstraintLayout.LayoutParams(
                36.dp,
                49.dp
            )
            // Seat 0's image is cardIdList at the player's current card count; for example, with 2
            // cards already, cardIdList[2]. Other seats get "ic_card_0". The targets match
            // initCards' layout.
            imgView.id = View.generateViewId()

            // 牌对应的图片id
            val imgId = resources.getIdentifier(
                "ic_card_" + (if (playerIndex == 0) cardIdList[player.cards!!.size] else 0),
                "mipmap",
                packageName
            )

            // 用这个图片创建牌实体类
            val card = Card(
                player.uid, imgId, imgView, imgView.x, imgView.y,
                when (playerIndex) {
                    0 -> findViewById<ConstraintLayout>(R.id.clPlayer1).x + 14.dp + 13.dp * player.cards!!.size
                    1 -> findViewById<ConstraintLayout>(R.id.clPlayer2).x + 23.dp + 13.dp * player.cards!!.size
                    2 -> findViewById<ConstraintLayout>(R.id.clPlayer3).run { right.toFloat() + 15.dp + 13.dp * player.cards!!.size }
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
            // Cards start invisible, before the deal animation runs.
            card.cardView.alpha = 0f

            // 加到player中
            player.cards?.add(card)
            cards += card
        }

        // 添加到父视图中
        for (player in playerList) {
            // Views join the parent only after every card exists.
            player.cards?.forEach {
                findViewById<ConstraintLayout>(R.id.clParent).addView(it.cardView)
            }
        }

        // The completion callback restarts the countdown with t and reveals the local hand.
        qznnSendCards(cards, 4, 1000, 100) {
            if (isFinishing) return@qznnSendCards
            //发牌完成，重新计时
            startCountdown(t)
            // 没有牌则不显示
            if (playerList.find { it.uid == myId }?.cards == null){
                return@qznnSendCards
            }
            //显示自己的牌并添加到自己的牌组队列中
            playerList.find { it.uid == myId }?.cards?.forEach {
                // The local player's table cards get setGone(false) after the deal.
                it.cardView.setGone(false)
            }
            // Fills the hand with one item per dealt id, in dealing order.
            for (i in cardIdList.indices) {
                myCardAdapter?.addData(MyCardData(playerList.find { it.uid == myId }?.cards!![i].imgId))
            }
        }
    }

    /**
     * Deals each player 5 − firstRoundCardCount more cards, using the same flight as the first
     * round, then shows the reveal button and adds the new faces to the hand.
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
            // For example, with 4 first-round cards this loop runs 4 times, one card per seat.
            val playerInfo = playerList[playerIndex]

            // 如果这个玩家的牌数组为空则创建
            if (playerInfo.cards == null) {
                // Creates the list if the first round left it null.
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
            // Seat 0's image id indexes cardIdList by the player's total card count, so the list
            // must hold all five ids. For example, after 4 cards the fifth uses cardIdList[4].
            imgView.id = View.generateViewId()

            // 牌对应的图片id
            val imgId = resources.getIdentifier(
                "ic_card_" + (if (playerIndex == 0) cardIdList[playerInfo.cards!!.size] else 0),
                "mipmap",
                packageName
            )

            // 用这个图片创建牌实体类
            val card = Card(
                playerInfo.uid, imgId, imgView, imgView.x, imgView.y,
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
            // New cards start invisible, like first-round cards.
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
                    // Only views from this deal lack a parent; first-round cards are already
                    // attached.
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
            // setGone(true) is called on the reveal button once dealing ends, so the player can
            // reveal. A timeout clicks it through the countdown.
            flTanpai.setGone(true)
            //我没有牌，则不显示
            if (playerList.find { it.uid == myId }?.cards == null){
                return@qznnSendCards
            }
            //显示自己的牌并添加到自己的牌组队列中
            playerList.find { it.uid == myId }?.cards?.forEach {
                it.cardView.setGone(false)
            }
            // Only positions from firstRoundCardCount to 4 are added, so the first-round faces
            // already in the hand are not added twice.
            for (i in firstRoundCardCount until 5) {
                myCardAdapter?.addData(MyCardData(playerList.find { it.uid == myId }?.cards!![i].imgId))
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.act_kpqznn
    }

    /**
     * Removes every view created during the round, empties the tracking arrays and lists, and
     * hides the round's controls. vZhuangFlag and vSelectZhuang are only hidden, because they are
     * created once and reused.
     */
    override fun clearUI() {
        myCardAdapter?.setList(arrayListOf())
        for (player in getPlayerList()) {
            player.cards?.forEach {
                findViewById<ConstraintLayout>(R.id.clParent).removeView(it.cardView)
            }
            // Card lists are emptied, so the next deal starts from zero cards per player.
            player.cards?.clear()
        }
        // player views
        playerViews.clear()

        // qiangZhuangView
        for (index in 0 until qiangZhuangViews.size()) {
            // Grab, bet and settlement views are removed by value from the parent before their
            // arrays are cleared. playerViews was cleared above, so setPlayer must run again
            // before any seat lookup.
            findViewById<ConstraintLayout>(R.id.clParent).removeView(qiangZhuangViews.valueAt(index))
        }
        qiangZhuangViews.clear()

        // bettingViews
        for (index in 0 until bettingViews.size()) {
            findViewById<ConstraintLayout>(R.id.clParent).removeView(bettingViews.valueAt(index))
        }
        bettingViews.clear()

        // settlementViews
        for (index in 0 until settlementViews.size()) {
            findViewById<ConstraintLayout>(R.id.clParent).removeView(settlementViews.valueAt(index))
        }
        settlementViews.clear()

        // winPlayerMaskViews
        winPlayerMaskViews.forEach {
            // Clears any view animation before the win mask is removed.
            it.clearAnimation()
            findViewById<ConstraintLayout>(R.id.clParent).removeView(it)
        }
        winPlayerMaskViews.clear()

        // cardTypeViews
        cardTypeViews.forEach {
            findViewById<ConstraintLayout>(R.id.clParent).removeView(it)
        }
        cardTypeViews.clear()

        // okViews
        okViews.forEach {
            findViewById<ConstraintLayout>(R.id.clParent).removeView(it)
        }
        okViews.clear()

        findViewById<TextView>(R.id.tvNo).text = ""
        setGone(findViewById<FrameLayout>(R.id.flGoOn), false)
        setGone(findViewById<TextView>(R.id.tvAutoStartSelect), false)
        setGone(findViewById<FrameLayout>(R.id.flCancel), false)
        setGone(findViewById<TextView>(R.id.tvAutoStart), false)
        setGone(findViewById<LinearLayoutCompat>(R.id.llQiangZhuang), false)
        setGone(findViewById<RecyclerView>(R.id.rvChips), false)
        setGone(findViewById<FrameLayout>(R.id.flTanpai), false)
        // Both shared views stay attached; only their visibility changes.
        vZhuangFlag?.also {
            setGone(it, false)
        }
        vSelectZhuang?.also {
            setGone(it, false)
        }
    }

    private fun startNextGame() {
        // Clears the table and the player list, and resets the round flags (status, banker,
        // inGame, reveal and re-entry) so the next round's handlers start from step 0. Then it
        // shows the waiting dialog and requests a new desk.
        clearUI()
        isSetPlayersUI = false
        getPlayerList().clear()

        gameStatus = 0
        zhuangID = 0
        setInGame(false)
        isTanPai = false
        setReEntry(false)
        setVisible(findViewById<ConstraintLayout>(R.id.clPlayer2), false)
        setVisible(findViewById<ConstraintLayout>(R.id.clPlayer3), false)
        setVisible(findViewById<ConstraintLayout>(R.id.clPlayer4), false)

        gameWaitingStartDialog?.show(supportFragmentManager, "GameWaitingStartDialog")

        GameApi.changedesk(0, -1)
    }

    /**
     * id is a drawable resource id, passed straight to setImageResource by MyCardHolder.
     */
    data class MyCardData(val id: Int) : HolderData

    class MyCardHolder(viewGroup: ViewGroup) :
        BaseHolder<MyCardData>(viewGroup, R.layout.item_qznn_card) {
        /**
         * Sets each hand card to 51 × 69 dp before setting its image, so every item has the same
         * size whatever the image's own size.
         */
        override fun convert(data: MyCardData) {
            itemView.findViewById<AppCompatImageView>(R.id.ivCard).layoutParams.apply {
                width = getDp(51)
                height = getDp(69)
                itemView.findViewById<AppCompatImageView>(R.id.ivCard).layoutParams = this
            }

            itemView.findViewById<AppCompatImageView>(R.id.ivCard)
                .setImageResource(data.id)
        }
    }
}
