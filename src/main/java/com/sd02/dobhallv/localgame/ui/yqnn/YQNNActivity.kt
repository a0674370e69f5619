/*
 * Runs one two-player card table screen: it matches an opponent with an auto-scrolling strip of
 * avatar slots, runs a banker-grab round and a betting round, deals ten cards alternately, lets
 * the player reveal the last one, and then settles and shows both results. Server bus events
 * arrive in processMessageEvent, which moves gameStatus from 1 (grab) to 2 (bet), 3 (dealt) and 4
 * (over) and calls initData whenever an event arrives in the wrong phase. reEntry rebuilds the
 * same table from a snapshot instead, and most event branches do nothing while isReEntry() is
 * true. Dynamic views are added to clParent and tracked in fields, and clearUI must run before a
 * table is rebuilt, because initCards places each card by how many cards its player already holds.
 * Player data comes from the inherited getPlayerList(), where the entry whose uid differs from
 * getMyId() is treated as the opponent.
 */
package com.sd02.dobhallv.localgame.ui.yqnn

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.animation.addListener
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.makeramen.roundedimageview.RoundedImageView
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.sd02.common.adapter.BaseAdapter
import com.sd02.common.adapter.BaseHolder
import com.sd02.common.adapter.HolderData
import com.sd02.common.app.App
import com.sd02.common.data.ArgName
import com.sd02.common.event.BusEvent
import com.sd02.common.extension.dp
import com.sd02.common.extension.safeGet
import com.sd02.common.extension.screenHeight
import com.sd02.common.extension.screenWidth
import com.sd02.common.extension.setGone
import com.sd02.common.extension.setVisible
import com.sd02.common.util.ReflectUtils
import com.sd02.dobhallv.R
import com.sd02.dobhallv.adapter.CenterLayoutManager
import com.sd02.dobhallv.config.Constants
import com.sd02.dobhallv.localgame.ChipHolder
import com.sd02.dobhallv.localgame.MediaPlayerHelper
import com.sd02.dobhallv.localgame.clickWithSound
import com.sd02.dobhallv.localgame.createQiangZhuangRateTextView
import com.sd02.dobhallv.localgame.delayClickWithSound
import com.sd02.dobhallv.localgame.dznnSendAllCard
import com.sd02.dobhallv.localgame.getCardTypeView
import com.sd02.dobhallv.localgame.models.AskBankerEvent
import com.sd02.dobhallv.localgame.models.Card
import com.sd02.dobhallv.localgame.models.ChipData
import com.sd02.dobhallv.localgame.models.ComeEvent
import com.sd02.dobhallv.localgame.models.DZNNDealEvent
import com.sd02.dobhallv.localgame.models.EnterEvent
import com.sd02.dobhallv.localgame.models.GameOverEvent
import com.sd02.dobhallv.localgame.models.GrabBankerInfoEvent
import com.sd02.dobhallv.localgame.models.GrabBankerResultEvent
import com.sd02.dobhallv.localgame.models.ReEnterBean
import com.sd02.dobhallv.localgame.models.ReEnterEvent
import com.sd02.dobhallv.localgame.models.StartChipEvent
import com.sd02.dobhallv.localgame.models.YQNNRunEvent
import com.sd02.dobhallv.localgame.net.GameApi
import com.sd02.dobhallv.localgame.ui.BaseNNGameActivity
import com.sd02.dobhallv.localgame.ui.dznn.widgets.AutoRecyclerView
import com.sd02.dobhallv.localgame.ui.dznn.widgets.GameFeedbackDialog
import com.sd02.dobhallv.localgame.ui.dznn.widgets.GameRecordDialog
import com.sd02.dobhallv.localgame.ui.dznn.widgets.VoiceSettingDialog
import com.sd02.dobhallv.localgame.ui.qznn.widgets.GameCannotBackDialog
import com.sd02.dobhallv.localgame.ui.yqnn.widgets.YQNNHelpDialog
import com.sd02.dobhallv.localgame.widgets.NNTypesPopupWindow
import com.sd02.dobhallv.localgame.widgets.RunNumberView
import `in`.xiandan.countdowntimer.CountDownTimerSupport
import `in`.xiandan.countdowntimer.OnCountDownTimerListener
import kotlin.math.abs

/**
 * Builds the table on BaseNNGameActivity's hooks (layout id, views, listeners, ante and desk
 * labels, clearUI) and keeps the round state in the fields below. Throughout this class
 * setGone(true) is used to show a view and setGone(false) to hide it, as the settings toggle in
 * initListener and the countdown's onTick both show; setVisible is used only on the two player
 * panels.
 */
class YQNNActivity : BaseNNGameActivity() {

    /**
     * Posts only dotRunnable, so removeCallbacks(dotRunnable) in selectOpponent is enough to stop
     * the dots; every other delay in this class goes through App.post instead.
     */
    private val mHandler = Handler(Looper.getMainLooper())
    /**
     * Banker highlight frame, created lazily by randomZhuangAnimation or setZhuangUI and added to
     * clParent once; it moves between seats when its constraints are rewritten, and clearUI only
     * hides it, so one instance serves every round.
     */
    private var vSelectZhuang: AppCompatImageView? = null
    /**
     * Seat the highlight sits on during the random banker flicker: true means clPlayer1, false
     * means clPlayer2; each flicker step flips it.
     */
    private var selectZhuangAnimationMe = false
    /**
     * Banker flag and the marquee frame over the banker's panel; both are created once and reused,
     * and setZhuangUI leaves the flag at scale 1.2 for setZhuang to shrink.
     */
    private var vZhuangFlag: AppCompatImageView? = null
    private var vZhuangMarquee: AppCompatImageView? = null
    /**
     * Floating avatars used only while matching; setPlayerUI and clearUI remove them and set all
     * four fields to null, so the next selectOpponent inflates fresh ones.
     */
    private var vMovePlayer1: View? = null
    private var vMovePlayer2: View? = null
    private var ivMovePlayer1: RoundedImageView? = null
    private var ivMovePlayer2: RoundedImageView? = null
    /**
     * Card-type badges added by openCard and burnOpponentCards and removed by clearUI.
     */
    private var llMyCardType: LinearLayoutCompat? = null
    private var llOpponentCardType: LinearLayoutCompat? = null
    /**
     * Bet label; while it is non-null chipIn returns at once, so only one label is shown until
     * clearUI removes it and sets the field back to null.
     */
    private var llBetting: LinearLayoutCompat? = null
    /**
     * Marquee frame currently shown; startMarquee swaps it between marqueeId1 and marqueeId2 on
     * each step.
     */
    private var marqueeId = 0
    private var marqueeId1 = 0
    private var marqueeId2 = 0
    /**
     * Seconds left in the current countdown; onTick shows it and then lowers it by one, so
     * setPlayerUI can restart from what remains, e.g. a 10-second grab countdown that has ticked
     * four times restarts from 6.
     */
    private var countdownNum = 0
    /**
     * Whether my last card has been revealed: set by the reveal button, by the automatic reveal in
     * GameOverEvent, or from is_commit on re-entry. It stops a second commit and keeps onFinish
     * from pressing the reveal button again.
     */
    private var isTanPai = false
    /**
     * Uid of the banker; 0 means no banker is known yet, and StartChipEvent treats 0 as out of
     * sync and calls initData.
     */
    private var zhuangID = 0
    /**
     * Grab choices from the last ask: index 0 is sent by llBuQiang and by the automatic choice
     * when the countdown ends, indices 1 to 3 by llQiang1 to llQiang3.
     */
    private val multiples = arrayListOf<Int>()
    /**
     * Round phase: 1 grab, 2 bet, 3 cards dealt, 4 game over; reEntry copies the server's step
     * into it, and it starts at 0.
     */
    private var gameStatus = 0
    /**
     * Assigned in initView; clearUI and findOpponent use it, so neither may run before initView.
     */
    lateinit var selectRivalAdapter: BaseAdapter
    private var chipAdapter: BaseAdapter? = null
    /**
     * Set to true only by the dealing callback in sendAllCards or when re-entry rebuilds dealt
     * cards, and reset by startNextGame; the automatic reveal in onFinish requires it, so the
     * button is never pressed while cards are still moving.
     */
    private var isSendCards = false //牌是否发送完毕
    private var dots = ""
    /**
     * Refreshes the waiting label every 500 ms. It reposts itself before advancing the suffix, so
     * the label shows the prefix with "", then ".", "..", "..." and starts over. It stops when the
     * activity is finishing or when selectOpponent removes it from mHandler.
     */
    private val dotRunnable = object : Runnable {
        override fun run() {
            if (isFinishing) return
            findViewById<TextView>(R.id.tvWaitingSelectRival).text = "正在为您匹配${dots}"
            mHandler.postDelayed(this, 500)
            when (dots.length) {
                0 -> {
                    dots = "."
                }

                1 -> {
                    dots = ".."
                }

                2 -> {
                    dots = "..."
                }

                else -> {
                    dots = ""
                }
            }
        }
    }
    /**
     * Smallest bet, taken from the first entry of the chip list in showChip (1 if that entry is
     * missing); onFinish bets it for a non-banker who has not chosen.
     */
    private var minChip = 1
    /**
     * Grab-rate labels under my panel and beside the opponent's. While one is non-null,
     * myQiangZhuang or otherQiangZhuang returns early, so each is built once per round.
     */
    private var myZhuangRateView: View? = null
    private var opponentRateView: View? = null
    /**
     * Set when the opponent's grab arrives before clPlayer2 is visible; setPlayerUI then shows the
     * opponent's rate when the matching animation ends. startNextGame resets it.
     */
    private var needSetOpponentQiangZhuang = false
    /**
     * Marquee run time in ms; startMarquee takes 100 off per frame, so 2000 gives 20 frame swaps.
     * It only falls in steps of 100, so the stop test at 0 needs a multiple of 100.
     */
    private var totalTime = 2000
    /**
     * True except during the random banker pick in GrabBankerResultEvent, where it is cleared for
     * 1000 ms; randomZhuangAnimation checks it on entry and again before each next step.
     */
    private var stopRandomZhuangAnimation = true //停止随机庄家闪烁

    /**
     * Passed to YQNNHelpDialog together with cardTypeMultiples.
     */
    @ArgName
    private var starLevel: Int = 0

    /**
     * Handles bus events after the base class has seen them. Apart from ReEnterEvent and
     * YQNNRunEvent, each branch does nothing while isReEntry() is true, because reEntry rebuilds
     * the table from its snapshot. A phase check guards most branches: an event that does not fit
     * gameStatus calls initData, which shows the loading state and then runs the base class's
     * initData.
     */
    override fun processMessageEvent(event: BusEvent) {
        super.processMessageEvent(event)
        when (event) {
            is EnterEvent -> {
                // Fresh entry: hide the opponent panel and start the matching strip.
                if (!isReEntry()) {
                    findViewById<ConstraintLayout>(R.id.clPlayer2).setVisible(false)
                    findOpponent()
                }
                // My into_money replaces the bag_money that initView showed.
                val myInfo = getPlayerList().find { it.uid == getMyId() }
                findViewById<TextView>(R.id.tvPlayer1Money).text = "${myInfo?.into_money}"
            }

            is ComeEvent -> {
                // The opponent has arrived: stop the strip on the opponent's avatar and animate
                // both avatars into their seats.
                selectOpponent()
            }

            is ReEnterEvent -> {
                // A snapshot without a body is ignored.
                event.bean.body?.let {
                    reEntry(it)
                }
            }

            // 发牌(对应开始)
            is DZNNDealEvent -> {
                // Dealing is accepted only during betting (status 2); any other phase calls
                // initData.
                if (!isReEntry()) {
                    if (gameStatus != 2) {
                        initData()
                    } else {
                        event.bean.body?.let {
                            // Move to phase 3, hide the multiple-card frame and keep my card type
                            // for openCard.
                            gameStatus = 3
                            findViewById<FrameLayout>(R.id.flMultipleCard).setGone(true)
                            val myInfo = getPlayerList().find { it.uid == getMyId() }
                            myInfo?.cardType = it.type
                            // Shows the bet label (chipIn returns at once if one already exists)
                            // and stops the bet countdown; sendAllCards then starts a new
                            // countdown with the event's timeout for the reveal.
                            chipIn(it.chipnum)
                            sendAllCards(it.markcards, it.timeout)
                        }
                    }
                }
            }

            //结束
            is GameOverEvent -> {
                if (!isReEntry()) {
                    if (!isTanPai) {
                        isTanPai = true
                        findViewById<AppCompatImageView>(R.id.ivStart).setGone(false)
                        findViewById<AppCompatImageView>(R.id.ivOpenCard).setGone(false)
                        val myInfo = getPlayerList().find { it.uid == getMyId() }
                        myInfo?.let {
                            val coverView = it.cards?.lastOrNull()?.cardView2 ?: return@let
                            val cardView = it.cards?.lastOrNull()?.cardView ?: return@let
                            GameApi.commit(TYPE)
                            openCard(myInfo.cardType, coverView, cardView)
                        }
                    }
                    // Stopping the countdown keeps onFinish from acting after the game ends;
                    // inGame false lets ivBack leave without the blocking dialog.
                    timer?.stop()
                    gameStatus = 4
                    inGame = false
                    event.bean.body?.let {
                        // With exactly two players, the entry whose uid is not mine is the
                        // opponent.
                        val me = it.infos?.find { it.uid == getMyId() }
                        val opponent = it.infos?.find { it.uid != getMyId() }
                        if (me != null) {
                            val myInfo = getPlayerList().find { it.uid == getMyId() }
                            // Net result for the round is final plus gold_nn_win_money; settlement
                            // later shows it and adds it to into_money.
                            myInfo?.winOrLoseMoney = me.`final`.plus(me.gold_nn_win_money)
                            myInfo?.cardType = me.type
                        }

                        if (opponent != null) {
                            val opponentInfo = getPlayerList().find { it.uid != getMyId() }
                            opponentInfo?.winOrLoseMoney = opponent.`final`.plus(opponent.gold_nn_win_money)
                            opponentInfo?.cardType = opponent.type
                            // Turns the opponent's cards face up. imgId here takes the raw card
                            // number from the event rather than the resource id initCards stored;
                            // it is -1 when the event has fewer cards, and -1 maps to resource 0,
                            // so that view shows no card face.
                            opponentInfo?.cards?.forEachIndexed { i, card ->
                                card.imgId = opponent.cards.safeGet(i) ?: -1
                                val cardImgId = if (card.imgId != -1) {
                                    resources.getIdentifier("ic_card_${card.imgId}", "mipmap", packageName)
                                } else {
                                    0
                                }
                                card.cardView.setImageResource(cardImgId)
                            }
                        }
                        // Burns away the opponent's covers and, one second later, shows the
                        // opponent's type badge and both settlements.
                        burnOpponentCards()
                    }
                }

            }

            // 通知抢庄
            is AskBankerEvent -> {
                if (!isReEntry()) {
                    // Exactly two players are required; any other count calls initData.
                    if (getPlayerList().size != 2) { //人数不对
                        initData()
                    } else {
                        gameStatus = 1
                        event.bean.body?.let {
                            // Countdown first, then the choice buttons; if it ends with the
                            // buttons still up, onFinish sends multiples[0].
                            startCountdown(it.timeout)
                        }
                        event.bean.body?.multiple?.let {
                            showAskBanker(it)
                        }
                    }
                }
            }

            // 返回抢庄(玩家有操作时)
            is GrabBankerInfoEvent -> {
                if (!isReEntry()) {
                    // Grab replies are accepted only in phase 1.
                    if (gameStatus != 1) {
                        initData()
                    } else {
                        event.bean.body?.let {
                            val uid = it.uid
                            val multiple = it.multiple
                            // If my click already called myQiangZhuang, the early return there
                            // keeps this reply from adding a second label.
                            if (uid == getMyId()) { //自己
                                myQiangZhuang(multiple)
                            } else {
                                // The opponent's rate is stored first, so the deferred path in
                                // setPlayerUI can read it.
                                val opponentInfo = getPlayerList().find { it.uid != getMyId() }
                                opponentInfo?.zhuangRate = multiple
                                // While the matching animation still runs clPlayer2 is not
                                // visible, so the label is deferred through
                                // needSetOpponentQiangZhuang.
                                if (findViewById<ConstraintLayout>(R.id.clPlayer2).visibility == View.VISIBLE) {
                                    otherQiangZhuang(multiple)
                                } else {
                                    needSetOpponentQiangZhuang = true
                                }
                            }
                        }
                    }
                }
            }

            // 通知抢庄结果
            is GrabBankerResultEvent -> {
                if (!isReEntry()) {
                    if (gameStatus != 1) {
                        initData()
                    } else {
                        // The grab phase is over; its countdown stops before the banker is shown.
                        timer?.stop()
                        event.bean.body?.let {
                            zhuangID = it.bid
                            // More than one candidate: the highlight flashes between seats for
                            // 1000 ms, then the flag stops it and 100 ms later the banker is
                            // placed. By then the pending flicker step has seen the flag and
                            // ended, so it cannot move the highlight after setZhuang.
                            if (!it.random_uid_list.isNullOrEmpty() && it.random_uid_list.size > 1) {
                                MediaPlayerHelper.instance.playSoundVoice("qznn_xuanzhuang_start.mp3", 7, 2f)
                                // Shows the highlight before the flicker starts moving it.
                                vSelectZhuang?.setGone(true)
                                stopRandomZhuangAnimation = false
                                randomZhuangAnimation() //随机庄家闪烁动画
                                App.post(1000L) {
                                    stopRandomZhuangAnimation = true
                                    App.post(100L) {
                                        if (isFinishing) return@post
                                        val myInfo = getPlayerList().find { it.uid == getMyId() }
                                        // The banker's seat is clPlayer1 when zhuangID is mine,
                                        // otherwise clPlayer2.
                                        val zhuang = if (myInfo != null && zhuangID == myInfo.uid) {
                                            R.id.clPlayer1
                                        } else {
                                            R.id.clPlayer2
                                        }
                                        setZhuang(findViewById(zhuang))
                                    }
                                }
                            } else {
                                // One candidate: the banker is placed at once without the flicker.
                                stopRandomZhuangAnimation = true
                                val myInfo = getPlayerList().find { it.uid == getMyId() }
                                val zhuang = if (myInfo != null && zhuangID == myInfo.uid) {
                                    R.id.clPlayer1
                                } else {
                                    R.id.clPlayer2
                                }
                                setZhuang(findViewById(zhuang))
                            }
                        }
                    }
                }
            }

            is StartChipEvent -> {
                if (!isReEntry()) {
                    // Betting may start only from the grab phase with a banker already known.
                    if (gameStatus != 1 || zhuangID == 0) {
                        initData()
                    } else {
                        gameStatus = 2
                        event.bean.body?.let {
                            if (it.chip.isNullOrEmpty()) return
                            if (it.bid == getMyId()) return
                            startCountdown(it.timeout)
                            showChip(it.chip)
                        }
                    }
                }
            }

            is YQNNRunEvent -> {
                // Handled even during re-entry: the first value of the body picks the card image
                // for ivMultipleCard, and a missing first value changes nothing.
                event.bean.body?.let {
                    it.safeGet(0)?.let {
                        val cardImgId = resources.getIdentifier("ic_card_${it}", "mipmap", packageName)
                        findViewById<AppCompatImageView>(R.id.ivMultipleCard).setImageResource(cardImgId)
                    }
                }
            }
        }
    }

    override fun setGameType() {
        setGameType(TYPE)
    }

    override fun setAnte(ante: String) {
        findViewById<TextView>(R.id.tvAnte).text = "底注：$ante"
    }

    override fun setDeskId(deskId: String) {
        findViewById<TextView>(R.id.tvDeskNo).text = deskId
    }

    /**
     * Sets up the matching strip and the chip grid adapter, and fills my panel from the logged-in
     * user's data.
     */
    override fun initView() {
        vPool = findViewById(R.id.nnPoolView)
        findViewById<AutoRecyclerView>(R.id.rvSelectRival).layoutManager = CenterLayoutManager(
            this,
            RecyclerView.HORIZONTAL,
            true
        ).apply {
            setScrollType(0)
            setMillisecondsPerInch(300f)
        }
        val adapter = BaseAdapter(this)
        findViewById<AutoRecyclerView>(R.id.rvSelectRival).adapter = adapter
        // A holder is registered by storing its class under the hash of the class name that
        // ReflectUtils.getTypeClass returns; when that returns null the holder is not registered.
        ReflectUtils.getTypeClass(SelectRivalHolder::class.java, HolderData::class.java)?.let {
            adapter.holderManager.mItemType2Holder[it.name.hashCode()] = SelectRivalHolder::class.java
        }
        selectRivalAdapter = adapter
        // Pull-to-refresh is off and load-more is on; the load-more listener in initListener
        // appends another 101 placeholders.
        findViewById<SmartRefreshLayout>(R.id.srl).setEnableRefresh(false)
        findViewById<SmartRefreshLayout>(R.id.srl).setEnableLoadMore(true)
        Constants.curUserInfo?.let {
            // Avatar numbers outside 1 to 20 fall back to 1, e.g. 25 shows photo_sex_1. The elvis
            // default only applies when resources is null, since getIdentifier itself returns 0
            // for an unknown name.
            val avatarNo = if (it.avatar_no in 1..20) it.avatar_no else 1
            val avatarId = resources?.getIdentifier("photo_sex_$avatarNo", "mipmap", packageName) ?: R.mipmap.photo_sex_20
            findViewById<AppCompatImageView>(R.id.ivPlayer1Avatar).setImageResource(avatarId)
            findViewById<TextView>(R.id.tvPlayer1ID).text = it.nickname
            findViewById<TextView>(R.id.tvPlayer1Money).text = "${it.bag_money}"
        }
        findViewById<ConstraintLayout>(R.id.clPlayer1).setVisible(true)
        chipAdapter = BaseAdapter(this).apply {
            ReflectUtils.getTypeClass(ChipHolder::class.java, HolderData::class.java)?.let {
                holderManager.mItemType2Holder[it.name.hashCode()] = ChipHolder::class.java
            }
            // Choosing a chip records it on my player first, so onFinish sees a non-zero chip and
            // does not bet again, then hides the grid and sends the bet.
            setOnItemClickListener { _, _, position ->
                (getItem(position) as? ChipData)?.let {
                    val myInfo = getPlayerList().find { it.uid == getMyId() }
                    myInfo?.chip = it.chip
                    this@YQNNActivity.findViewById<RecyclerView>(R.id.rvChips).setGone(false)
                    GameApi.chipIn(it.chip, TYPE)
                }
            }
        }
    }

    /**
     * Shows the loading state before the base class runs its own initData.
     */
    override fun initData() {
        showActionLoading()
        super.initData()
    }

    /**
     * Rebuilds the table from a server snapshot. clearUI runs first because initCards lays cards
     * out by how many each player already holds; the panels, rates, bet label and cards are then
     * restored for the snapshot's step.
     */
    private fun reEntry(body: ReEnterBean) {
        clearUI()
        // The mask is hidden while the snapshot is applied; findOpponent shows it again for a
        // fresh match.
        findViewById<View>(R.id.vMask).setGone(false)
        gameStatus = body.step
        zhuangID = body.bid
        // Without exactly two players the table is left cleared and only the re-entry flag is
        // reset.
        if (getPlayerList().size != 2) {
            setReEntry(false)
            return
        }
        findViewById<ConstraintLayout>(R.id.clPlayer1).setVisible(true)
        findViewById<ConstraintLayout>(R.id.clPlayer2).setVisible(true)
        val myInfo = getPlayerList().find { it.uid == getMyId() }
        myInfo?.let {
            val avatarNo = if (it.avatar_no in 1..20) it.avatar_no else 1
            val avatarId = resources?.getIdentifier("photo_sex_$avatarNo", "mipmap", packageName) ?: R.mipmap.photo_sex_20
            findViewById<AppCompatImageView>(R.id.ivPlayer1Avatar).setImageResource(avatarId)
            findViewById<TextView>(R.id.tvPlayer1ID).text = it.nickname
            findViewById<TextView>(R.id.tvPlayer1Money).text = "${it.bag_money}"
        }
        val opponentInfo = getPlayerList().find { it.uid != getMyId() }
        opponentInfo?.let {
            val avatarNo = if (it.avatar_no in 1..20) it.avatar_no else 1
            val avatarId = resources?.getIdentifier("photo_sex_$avatarNo", "mipmap", packageName) ?: R.mipmap.photo_sex_20
            findViewById<AppCompatImageView>(R.id.ivPlayer2Avatar).setImageResource(avatarId)
            // Only the last three characters of the opponent's nickname are shown after four
            // asterisks, e.g. "player42" becomes "****r42"; names of three characters or fewer are
            // shown whole.
            findViewById<TextView>(R.id.tvPlayer2ID).text = "****${
                if (it.nickname.length > 3) {
                    it.nickname.substring(it.nickname.length - 3)
                } else {
                    it.nickname
                }
            }"
            findViewById<TextView>(R.id.tvPlayer2Money).text = "${it.into_money}"
        }
        // Everyone is reset to "no grab" (-1) and "no bet" (0) before the snapshot fills them in,
        // so players missing from it read as not chosen.
        getPlayerList().forEach {
            it.zhuangRate = -1
            it.chip = 0
        }
        // The banker gets chip 0 and every other listed player gets chipnum.
        body.infos?.forEach {
            val playerInfo = getPlayerList().find { player -> player.uid == it.uid }
            playerInfo?.cardType = it.type
            if (it.uid == zhuangID) {
                playerInfo?.chip = 0
            } else {
                playerInfo?.chip = body.chipnum
            }
        }
        // Each grab_multiple entry is [uid, multiple]; a missing value reads as 0.
        body.grab_multiple?.forEach {
            val uid = it.safeGet(0) ?: 0
            val multiple = it.safeGet(1) ?: 0
            val playerInfo = getPlayerList().find { it.uid == uid }
            playerInfo?.zhuangRate = multiple
        }
        // A shown card hides the multiple-card frame, as DZNNDealEvent does.
        body.showcard?.let {
            it.safeGet(0)?.let {
                val cardImgId = resources.getIdentifier("ic_card_${it}", "mipmap", packageName)
                findViewById<AppCompatImageView>(R.id.ivMultipleCard).setImageResource(cardImgId)
                findViewById<FrameLayout>(R.id.flMultipleCard).setGone(true)
            }
        }

        // Each step restores what a live round shows at that point.
        when (gameStatus) {
            0, 1 -> {
                // Banker already chosen: show the banker and only the banker's rate, which is what
                // setZhuang leaves on screen.
                if (body.bid != 0) {
                    val zhuang = if (myInfo != null && zhuangID == myInfo.uid) {
                        R.id.clPlayer1
                    } else {
                        R.id.clPlayer2
                    }
                    setZhuangUI(findViewById(zhuang))
                    if (zhuangID == getMyId()) {
                        myQiangZhuang(myInfo?.zhuangRate ?: 1)
                    } else {
                        otherQiangZhuang(opponentInfo?.zhuangRate ?: 1)
                    }
                } else {
                    //抢庄
                    if (myInfo != null && myInfo.zhuangRate == -1 && body.timeout > 0) {
                        body.chips?.let { showAskBanker(it) }
                    }
                    getPlayerList().forEach {
                        if (it.zhuangRate != -1) {
                            if (it.uid == getMyId()) {
                                myQiangZhuang(myInfo?.zhuangRate ?: 1)
                            } else {
                                otherQiangZhuang(opponentInfo?.zhuangRate ?: 1)
                            }
                        }
                    }
                }
            }

            2 -> {
                //下注
                val zhuang = if (myInfo != null && zhuangID == myInfo.uid) {
                    R.id.clPlayer1
                } else {
                    R.id.clPlayer2
                }
                setZhuangUI(findViewById(zhuang))
                if (zhuangID == getMyId()) {
                    myQiangZhuang(myInfo?.zhuangRate ?: 1)
                } else {
                    otherQiangZhuang(opponentInfo?.zhuangRate ?: 1)
                }
                if (myInfo?.chip == 0) {
                    body.chips?.let { showChip(it) }
                }
                getPlayerList().forEach {
                    if (it.chip > 0 && it.uid != zhuangID) {
                        chipIn(it.chip)
                    }
                }
            }

            3 -> {
                //发牌
                val zhuang = if (myInfo != null && zhuangID == myInfo.uid) {
                    R.id.clPlayer1
                } else {
                    R.id.clPlayer2
                }
                setZhuangUI(findViewById(zhuang))
                if (zhuangID == getMyId()) {
                    myQiangZhuang(myInfo?.zhuangRate ?: 1)
                } else {
                    otherQiangZhuang(opponentInfo?.zhuangRate ?: 1)
                }
                getPlayerList().forEach {
                    if (it.chip > 0 && it.uid != zhuangID) {
                        chipIn(it.chip)
                    }
                }

                val ids = arrayListOf<Int>()
                body.infos?.forEach {
                    if (it.uid == getMyId()) {
                        ids.addAll(it.cards)
                        isTanPai = it.is_commit == 1
                    }
                }

                // initCards reads one id per card of mine, so at least five ids are needed; the
                // cards are placed straight at their end positions with no dealing animation.
                val cards = initCards(ids)
                cards.forEach {
                    it.cardView.x = it.endX
                    it.cardView.y = it.endY
                }
                isSendCards = true
                // Covers are rebuilt as after a live deal. Index 8 (my fifth card) gets a
                // card-sized cover showing its back, or its face once committed, and its card view
                // is turned to -180 so openCard can flip it in. The other covers use the larger
                // burn drawable, 115x160dp centred over the 65x90dp card and nudged 3dp right and
                // 2dp down, e.g. x = card x - 22dp.
                cards.forEachIndexed { index, card ->
                    val cover = AppCompatImageView(this).also {
                        if (index == 8) { //特殊处理第九张牌
                            it.x = card.cardView.x
                            it.y = card.cardView.y
                            if (isTanPai) {
                                it.setImageResource(card.imgId)
                            } else {
                                it.setImageResource(R.mipmap.ic_dznn_card_my_last_card_back)
                            }
                            card.cardView.rotationY = -180f
                            it.layoutParams = ConstraintLayout.LayoutParams(65.dp, 90.dp)
                        } else {
                            it.x = card.cardView.x - (115.dp - 65.dp) / 2 + 3.dp
                            it.y = card.cardView.y - (160.dp - 90.dp) / 2 + 2.dp
                            it.setImageResource(R.drawable.dznn_shaopai)
                            it.layoutParams = ConstraintLayout.LayoutParams(115.dp, 160.dp)
                        }
                        findViewById<ConstraintLayout>(R.id.clParent).addView(it)
                    }
                    card.cardView2 = cover
                    card.cardView.setImageResource(card.imgId)
                    // My first four cards (even indices) were already burnt, so their covers are
                    // hidden; the opponent's covers (odd indices) stay until burnOpponentCards.
                    if (index == 0 || index == 2 || index == 4 || index == 6) {
                        card.cardView2?.setGone(false)
                    }
                }

                // The start image is shown, and the reveal button only while my last card is still
                // face-down, as at the end of sendAllCards.
                findViewById<AppCompatImageView>(R.id.ivStart).setGone(true)
                findViewById<AppCompatImageView>(R.id.ivOpenCard).setGone(!isTanPai)
            }

            else -> {
                // Any other step leaves this table and asks for a new one.
                findViewById<ConstraintLayout>(R.id.clPlayer2).setVisible(false)
                startNextGame()
            }
        }

        // The countdown resumes with the snapshot's remaining time, and the re-entry flag is
        // cleared last so live events are handled only on the rebuilt table.
        if (body.timeout > 0) {
            startCountdown(body.timeout)
        }
        setReEntry(false)
    }

    /**
     * Starts the matching display: dots on the label, the strip filled with placeholders and
     * auto-scrolling, and the cursor and mask shown.
     */
    private fun findOpponent() {
        mHandler.post(dotRunnable)
        val rivalDataList = arrayListOf<RivalData>()
        // The strip is filled with 101 placeholder entries (avatarNo 0) so that it can auto-scroll
        // while waiting. Load-more appends another 101.
        repeat(101) {
            rivalDataList.add(RivalData(0))
        }
        // Shows the strip cursor, which clearUI hides.
        findViewById<AppCompatImageView>(R.id.ivSelectRivalCursor).setGone(true)
        selectRivalAdapter.setList(rivalDataList)
        findViewById<AutoRecyclerView>(R.id.rvSelectRival).setSpeed(1)
        findViewById<AutoRecyclerView>(R.id.rvSelectRival).setDistance(-24)
        findViewById<AutoRecyclerView>(R.id.rvSelectRival).startAutoScrolling()
        // The mask covers the table while matching; setPlayerUI hides it once both players are
        // seated.
        findViewById<View>(R.id.vMask).setGone(true)
    }

    /**
     * Wires the buttons; the four grab buttons map to multiples[0] to multiples[3].
     */
    override fun initListener() {
        clickWithSound(findViewById<AppCompatImageView>(R.id.ivCancel)) {
            back2Pre()
        }

        // Keeps the strip long enough to scroll on, with the same 101 placeholders as
        // findOpponent.
        findViewById<SmartRefreshLayout>(R.id.srl).setOnLoadMoreListener {
            val rivalDataList = arrayListOf<RivalData>()
            repeat(101) {
                rivalDataList.add(RivalData(0))
            }
            selectRivalAdapter.addData(rivalDataList)
        }

        // Reveal: hides the start image and the button, commits, and flips my last card. The last
        // entry of my card list is the card dealt at index 8, whose cover openCard turns away.
        clickWithSound(findViewById<AppCompatImageView>(R.id.ivOpenCard)) {
            if (isFinishing) return@clickWithSound
            isTanPai = true
            findViewById<AppCompatImageView>(R.id.ivStart).setGone(false)
            findViewById<AppCompatImageView>(R.id.ivOpenCard).setGone(false)
            val myInfo = getPlayerList().find { it.uid == getMyId() }
            myInfo?.let {
                val coverView = it.cards?.last()?.cardView2 ?: return@clickWithSound
                val cardView = it.cards?.last()?.cardView ?: return@clickWithSound
                GameApi.commit(TYPE)
                openCard(myInfo.cardType, coverView, cardView)
            }
        }

        clickWithSound(findViewById<AppCompatImageView>(R.id.ivGoOn)) {
            startNextGame()
        }

        // Toggles the settings panel.
        clickWithSound(findViewById<AppCompatImageView>(R.id.ivSetting)) {
            if (findViewById<LinearLayoutCompat>(R.id.llSetting).visibility == View.VISIBLE) {
                findViewById<LinearLayoutCompat>(R.id.llSetting).setGone(false)
            } else {
                findViewById<LinearLayoutCompat>(R.id.llSetting).setGone(true)
            }
        }

        // Leaving is blocked with a dialog while a round runs; GameOverEvent clears inGame.
        delayClickWithSound(findViewById<AppCompatImageView>(R.id.ivBack)) {
            if (inGame) {
                GameCannotBackDialog().show(supportFragmentManager, "GameCannotBackDialog")
            } else {
                back2Pre()
            }
        }

        delayClickWithSound(findViewById<AppCompatImageView>(R.id.ivVoiceSetting)) {
            VoiceSettingDialog().show(supportFragmentManager, "VoiceSettingDialog")
        }

        delayClickWithSound(findViewById<AppCompatImageView>(R.id.ivRecord)) {
            GameRecordDialog("1056").show(supportFragmentManager, "GameRecordDialog")
        }

        // Closes the settings panel and shows the card-type table under the settings button.
        delayClickWithSound(findViewById<AppCompatImageView>(R.id.ivPaixing)) {
            findViewById<LinearLayoutCompat>(R.id.llSetting).setGone(false)
            NNTypesPopupWindow(this, cardTypeMultiples).showAsDropDown(findViewById<AppCompatImageView>(R.id.ivSetting))
        }

        delayClickWithSound(findViewById<AppCompatImageView>(R.id.ivHelp)) {
            YQNNHelpDialog(starLevel, cardTypeMultiples).show(supportFragmentManager, "YQNNHelpDialog")
        }

        delayClickWithSound(findViewById<AppCompatImageView>(R.id.ivFeedback)) {
            GameFeedbackDialog(TYPE).show(supportFragmentManager, "GameFeedbackDialog")
        }


        // Each grab button sends its multiple and shows my rate at once; a missing entry makes the
        // click do nothing.
        delayClickWithSound(findViewById<LinearLayoutCompat>(R.id.llBuQiang)) {
            multiples.safeGet(0)?.let {
                GameApi.reBanker(it, TYPE)
                myQiangZhuang(it)
            }
        }

        delayClickWithSound(findViewById<LinearLayoutCompat>(R.id.llQiang1)) {
            multiples.safeGet(1)?.let {
                GameApi.reBanker(it, TYPE)
                myQiangZhuang(it)
            }
        }

        delayClickWithSound(findViewById<LinearLayoutCompat>(R.id.llQiang2)) {
            multiples.safeGet(2)?.let {
                GameApi.reBanker(it, TYPE)
                myQiangZhuang(it)
            }
        }

        delayClickWithSound(findViewById<LinearLayoutCompat>(R.id.llQiang3)) {
            multiples.safeGet(3)?.let {
                GameApi.reBanker(it, TYPE)
                myQiangZhuang(it)
            }
        }
    }

    /**
     * Stops the strip on the opponent. Two floating avatars are placed over the strip (mine below
     * it and shown, the opponent's mid-strip and hidden), the strip halts, the opponent's avatar
     * is written 20 slots ahead and the strip scrolls there; on the first idle scroll state
     * setPlayerUI runs.
     */
    private fun selectOpponent() {
        findViewById<ConstraintLayout>(R.id.clPlayer1).setVisible(false)
        if (vMovePlayer1 == null) {
            // Inflated without attaching and then added to clParent, so its position is set only
            // through x and y.
            vMovePlayer1 = layoutInflater.inflate(R.layout.view_dznn_move_player_avatar, findViewById(R.id.clParent), false)
            ivMovePlayer1 = vMovePlayer1?.findViewById(R.id.ivMoveAvatar)
            val myInfo = Constants.curUserInfo!!
            val avatarNo = if (myInfo.avatar_no in 1..20) myInfo.avatar_no else 1
            val avatarId = App.instance.resources?.getIdentifier(
                "photo_sex_$avatarNo",
                "mipmap",
                App.instance.packageName
            ) ?: R.mipmap.photo_sex_20
            ivMovePlayer1?.setImageResource(avatarId)
            findViewById<ConstraintLayout>(R.id.clParent).addView(vMovePlayer1)
        }
        vMovePlayer1?.setGone(true)
        // Both floating avatars are centred horizontally by subtracting 22dp from half the screen
        // width.
        vMovePlayer1?.x = (screenWidth() / 2 - 22.dp).toFloat()
        vMovePlayer1?.y = findViewById<SmartRefreshLayout>(R.id.srl).y + findViewById<AutoRecyclerView>(R.id.rvSelectRival).height + 10.dp

        val opponentInfo = getPlayerList().find { it.uid != getMyId() }
        if (vMovePlayer2 == null) {
            vMovePlayer2 = layoutInflater.inflate(R.layout.view_dznn_move_player_avatar, findViewById(R.id.clParent), false)
            ivMovePlayer2 = vMovePlayer2?.findViewById(R.id.ivMoveAvatar)
            // With no opponent in the list the avatar number defaults to 10.
            val avatarNo = opponentInfo?.avatar_no ?: 10
            val avatarId = App.instance.resources?.getIdentifier("photo_sex_$avatarNo", "mipmap", App.instance.packageName)
                    ?: R.mipmap.photo_sex_20
            ivMovePlayer2?.setImageResource(avatarId)
            findViewById<ConstraintLayout>(R.id.clParent).addView(vMovePlayer2)
            vMovePlayer2?.setGone(false)
        }
        vMovePlayer2?.x = (screenWidth() / 2 - 22.dp).toFloat()
        // The opponent's avatar sits at the strip's vertical middle less 20dp, mine 10dp below the
        // strip.
        vMovePlayer2?.y = findViewById<SmartRefreshLayout>(R.id.srl).y + findViewById<AutoRecyclerView>(R.id.rvSelectRival).height / 2 - 20.dp

        findViewById<TextView>(R.id.tvWaitingSelectRival).setGone(false)
        findViewById<AppCompatImageView>(R.id.ivCancel).setGone(false)
        findViewById<AutoRecyclerView>(R.id.rvSelectRival).stopAutoScrolling()
        val firstVisibleItemPosition = (findViewById<AutoRecyclerView>(R.id.rvSelectRival).layoutManager as? CenterLayoutManager)?.findFirstCompletelyVisibleItemPosition()
        firstVisibleItemPosition?.let { firstVisibleItem ->
            if (firstVisibleItem >= selectRivalAdapter.data.size - 40) {
                // Within 40 slots of the end another 101 placeholders are appended so the stop
                // slot exists, e.g. with 101 items and slot 70 first fully visible, 70 >= 61, so
                // the list grows to 202 and the strip stops at slot 90.
                val rivalDataList = arrayListOf<RivalData>()
                repeat(101) {
                    rivalDataList.add(RivalData(0))
                }
                selectRivalAdapter.addData(rivalDataList)
            }
            // The strip stops 20 slots past the first fully visible one.
            var stopIndex = firstVisibleItem + 20
            (selectRivalAdapter.getItem(stopIndex) as? RivalData)?.let {
                it.avatarNo = opponentInfo?.avatar_no ?: 10
            }
            findViewById<AutoRecyclerView>(R.id.rvSelectRival).smoothScrollToPosition(stopIndex)
            // The listener removes itself on the first idle state, so seating runs once per match.
            findViewById<AutoRecyclerView>(R.id.rvSelectRival).addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        if (isFinishing) return
                        recyclerView.removeOnScrollListener(this)
                        setPlayerUI()
                        // 100 ms after seating starts, the dots stop and the strip is hidden.
                        App.post(100L) {
                            if (isFinishing) return@post
                            mHandler.removeCallbacks(dotRunnable)
                            findViewById<SmartRefreshLayout>(R.id.srl).setGone(false)
                        }
                    }
                }
            })
        }
    }

    /**
     * Shows the opponent's floating avatar and animates both avatars' translationY toward their
     * panels over 1000 ms; when it ends, the real panels replace them.
     */
    private fun setPlayerUI() {
        vMovePlayer2?.setGone(true)
        val animatorSet = AnimatorSet()
        if (vMovePlayer1 != null && vMovePlayer2 != null) {
            val translationUp = ObjectAnimator.ofFloat(vMovePlayer1, "translationY", vMovePlayer1!!.y, findViewById<ConstraintLayout>(R.id.clPlayer1).y)
            val translationDown = ObjectAnimator.ofFloat(vMovePlayer2, "translationY", vMovePlayer2!!.y, findViewById<ConstraintLayout>(R.id.clPlayer2).y)
            animatorSet.playTogether(
                translationUp,
                translationDown
            )
        }
        animatorSet.setDuration(1000)
        animatorSet.start()

        // The listener is added right after start(); its end handler still runs because it fires
        // only after the 1000 ms run.
        animatorSet.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {
            }

            // Fills the opponent panel, drops the floating avatars and shows both panels, then
            // catches up with a grab phase that started during the animation.
            override fun onAnimationEnd(animation: Animator) {
                val opponentInfo = getPlayerList().find { it.uid != getMyId() }
                opponentInfo?.let {
                    val avatarNo = if (it.avatar_no in 1..20) it.avatar_no else 1
                    val avatarId = resources?.getIdentifier("photo_sex_$avatarNo", "mipmap", packageName) ?: R.mipmap.photo_sex_20
                    findViewById<AppCompatImageView>(R.id.ivPlayer2Avatar).setImageResource(avatarId)
                    findViewById<TextView>(R.id.tvPlayer2ID).text = "****${
                        if (it.nickname.length > 3) {
                            it.nickname.substring(it.nickname.length - 3)
                        } else {
                            it.nickname
                        }
                    }"
                    findViewById<TextView>(R.id.tvPlayer2Money).text = "${it.into_money}"
                }
                // The mask goes away only now, after both players are seated.
                findViewById<View>(R.id.vMask).setGone(false)
                findViewById<ConstraintLayout>(R.id.clParent).removeView(vMovePlayer1)
                findViewById<ConstraintLayout>(R.id.clParent).removeView(vMovePlayer2)
                vMovePlayer1 = null
                vMovePlayer2 = null
                ivMovePlayer1 = null
                ivMovePlayer2 = null
                findViewById<ConstraintLayout>(R.id.clPlayer1).setVisible(true)
                findViewById<ConstraintLayout>(R.id.clPlayer2).setVisible(true)

                // only once AskBankerEvent has come (gameStatus 1)
                if (gameStatus == 1) findViewById<LinearLayoutCompat>(R.id.llQiangZhuang).setGone(true)
                // The countdown restarts from the seconds left, and the opponent's rate is shown
                // if it arrived while clPlayer2 was hidden (0 if the opponent is no longer in the
                // list).
                if (gameStatus == 1) startCountdown(countdownNum)
                if (needSetOpponentQiangZhuang) {
                    otherQiangZhuang(opponentInfo?.zhuangRate ?: 0)
                }
            }

            override fun onAnimationCancel(p0: Animator) {
            }

            override fun onAnimationStart(p0: Animator) {
            }
        })
    }

    /**
     * Shows the grab buttons and keeps a copy of the choices. Buttons 1 to 3 take their images
     * from indices 1 to 3 (1, 2, 3 when missing), e.g. [1, 2, 3, 4] gives ic_text_rate_1_2, _3 and
     * _4; the button for index 0 is not changed here.
     */
    private fun showAskBanker(multiples: List<Int>) {
        findViewById<LinearLayoutCompat>(R.id.llQiangZhuang).setGone(true)
        this.multiples.clear()
        this.multiples.addAll(multiples)

        val multiple1 = this.multiples.safeGet(1) ?: 1
        val multiple2 = this.multiples.safeGet(2) ?: 2
        val multiple3 = this.multiples.safeGet(3) ?: 3

        try {
            var multipleImgId = resources.getIdentifier("ic_text_rate_1_${multiple1}", "mipmap", packageName)
            findViewById<AppCompatImageView>(R.id.ivQ1).setImageResource(multipleImgId)

            multipleImgId = resources.getIdentifier("ic_text_rate_1_${multiple2}", "mipmap", packageName)
            findViewById<AppCompatImageView>(R.id.ivQ2).setImageResource(multipleImgId)

            multipleImgId = resources.getIdentifier("ic_text_rate_1_${multiple3}", "mipmap", packageName)
            findViewById<AppCompatImageView>(R.id.ivQ3).setImageResource(multipleImgId)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Removes the non-banker's grab rate (the banker's stays) and stores the minimum chip. A
     * non-banker gets the chip grid; the banker's grid stays hidden because the banker does not
     * bet.
     */
    private fun showChip(chips: List<Int>) {
        if (zhuangID == getMyId()) {
            findViewById<ConstraintLayout>(R.id.clParent).removeView(opponentRateView)
        } else {
            findViewById<ConstraintLayout>(R.id.clParent).removeView(myZhuangRateView)
        }
        // With an empty list minChip falls back to 1.
        minChip = chips.safeGet(0) ?: 1
        if (zhuangID != getMyId()) {
            findViewById<RecyclerView>(R.id.rvChips).setGone(true)
            // One column per chip, so all chips sit in a single row.
            findViewById<RecyclerView>(R.id.rvChips).layoutManager = GridLayoutManager(this, chips.size)
            findViewById<RecyclerView>(R.id.rvChips).adapter = chipAdapter
            val chipList = arrayListOf<ChipData>()
            chips.forEach {
                chipList.add(ChipData(it))
            }
            chipAdapter?.setList(chipList)
        } else {
            findViewById<RecyclerView>(R.id.rvChips).setGone(false)
        }
    }

    /**
     * Hides the grab buttons and, once per round, stores my rate and adds its label centred 5dp
     * under clPlayer1. If the opponent's label already exists both players have chosen, so the
     * countdown stops.
     */
    private fun myQiangZhuang(multiple: Int) {
        findViewById<LinearLayoutCompat>(R.id.llQiangZhuang).setGone(false)
        if (myZhuangRateView != null) return
        val myInfo = getPlayerList().find { it.uid == getMyId() }
        myInfo?.zhuangRate = multiple
        myZhuangRateView = createQiangZhuangRateTextView(this, multiple).also {
            val layoutParams = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT)
            layoutParams.apply {
                startToStart = ConstraintSet.PARENT_ID
                endToEnd = ConstraintSet.PARENT_ID
                topToBottom = R.id.clPlayer1
                topMargin = 5.dp
            }
            findViewById<ConstraintLayout>(R.id.clParent).addView(it, layoutParams)
        }
        if (opponentRateView != null) timer?.stop()
    }

    /**
     * Adds the opponent's rate label once, 8dp to the right of clPlayer2 with bottoms aligned;
     * stops the countdown when my label also exists.
     */
    private fun otherQiangZhuang(multiple: Int) {
        if (opponentRateView != null) return
        opponentRateView = createQiangZhuangRateTextView(this, multiple).also {
            val layoutParams = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT)
            layoutParams.apply {
                startToEnd = R.id.clPlayer2
                bottomToBottom = R.id.clPlayer2
                leftMargin = 8.dp
            }
            findViewById<ConstraintLayout>(R.id.clParent).addView(it, layoutParams)
        }
        if (myZhuangRateView != null) timer?.stop()
    }

    /**
     * Moves the highlight to the current seat by constraining all four sides to that panel, which
     * centres it, then schedules the next step in 100 ms with the seat flipped, so 1000 ms gives
     * about ten moves. It is stopped by setting stopRandomZhuangAnimation.
     */
    private fun randomZhuangAnimation() {
        if (stopRandomZhuangAnimation) return
        if (vSelectZhuang == null) {
            vSelectZhuang = AppCompatImageView(this).apply {
                setBackgroundResource(R.mipmap.bg_select_zhuang1)
                layoutParams = ConstraintLayout.LayoutParams(
                    ConstraintLayout.LayoutParams.WRAP_CONTENT,
                    ConstraintLayout.LayoutParams.WRAP_CONTENT
                )
                this@YQNNActivity.findViewById<ConstraintLayout>(R.id.clParent).addView(this)
                id = View.generateViewId()
            }
        }
        val params = (vSelectZhuang?.layoutParams as? ConstraintLayout.LayoutParams)
        if (selectZhuangAnimationMe) {
            findViewById<ConstraintLayout>(R.id.clPlayer1).id.let {
                params?.apply {
                    topToTop = it
                    bottomToBottom = it
                    startToStart = it
                    endToEnd = it
                }
            }
        } else {
            findViewById<ConstraintLayout>(R.id.clPlayer2).id.let {
                params?.apply {
                    topToTop = it
                    bottomToBottom = it
                    startToStart = it
                    endToEnd = it
                }
            }
        }
        vSelectZhuang?.layoutParams = params
        App.post(100L) {
            if (!isFinishing && !stopRandomZhuangAnimation) {
                selectZhuangAnimationMe = !selectZhuangAnimationMe
                randomZhuangAnimation()
            }
        }
    }

    /**
     * Final banker display after a grab: sound, setZhuangUI, then the marquee. The marquee is
     * centred on the banker's panel and shown, flips frames for 2000 ms, and the flag shrinks from
     * 1.2 to 1 in 200 ms.
     */
    fun setZhuang(clPlayer: ConstraintLayout) {
        MediaPlayerHelper.instance.playSoundVoice("qznn_xuanzhuang_end.mp3")
        setZhuangUI(clPlayer)
        if (zhuangID == getMyId()) {
            findViewById<ConstraintLayout>(R.id.clParent).removeView(opponentRateView)
        } else {
            findViewById<ConstraintLayout>(R.id.clParent).removeView(myZhuangRateView)
        }
        if (vZhuangMarquee == null) {
            vZhuangMarquee = AppCompatImageView(this).apply {
                layoutParams = ConstraintLayout.LayoutParams(
                    ConstraintLayout.LayoutParams.WRAP_CONTENT,
                    ConstraintLayout.LayoutParams.WRAP_CONTENT
                )
                this@YQNNActivity.findViewById<ConstraintLayout>(R.id.clParent).addView(this)
            }
        }
        (vZhuangMarquee?.layoutParams as? ConstraintLayout.LayoutParams)?.apply {
            startToStart = clPlayer.id
            endToEnd = clPlayer.id
            topToTop = clPlayer.id
            bottomToBottom = clPlayer.id
        }.let {
            vZhuangMarquee?.layoutParams = it
            vZhuangMarquee?.setGone(true)
        }

        // The marquee restarts from frame v1 with totalTime back at 2000, so each banker display
        // runs the full length.
        marqueeId1 = R.mipmap.bg_qznn_zhuang_v1
        marqueeId2 = R.mipmap.bg_qznn_zhuang_v2
        marqueeId = marqueeId1
        totalTime = 2000
        startMarquee()
        AnimatorSet().apply {
            duration = 200
            playTogether(
                ObjectAnimator.ofFloat(vZhuangFlag, "scaleX", 1.2f, 1f),
                ObjectAnimator.ofFloat(vZhuangFlag, "scaleY", 1.2f, 1f)
            )
            start()
        }
    }

    /**
     * Puts the highlight and flag on the banker's panel without sound or animation, which lets
     * reEntry call it directly. It hides the grab buttons and removes the non-banker's rate label,
     * setting that field to null.
     */
    private fun setZhuangUI(clPlayer: ConstraintLayout) {
        findViewById<LinearLayoutCompat>(R.id.llQiangZhuang).setGone(false)
        if (zhuangID == getMyId()) {
            findViewById<ConstraintLayout>(R.id.clParent).removeView(opponentRateView)
            opponentRateView = null
        } else {
            findViewById<ConstraintLayout>(R.id.clParent).removeView(myZhuangRateView)
            myZhuangRateView = null
        }
        if (vSelectZhuang == null) {
            vSelectZhuang = AppCompatImageView(this).apply {
                setBackgroundResource(R.mipmap.bg_select_zhuang1)
                layoutParams = ConstraintLayout.LayoutParams(
                    ConstraintLayout.LayoutParams.WRAP_CONTENT,
                    ConstraintLayout.LayoutParams.WRAP_CONTENT
                )
                this@YQNNActivity.findViewById<ConstraintLayout>(R.id.clParent).addView(this)
                id = View.generateViewId()
            }
        }
        if (vZhuangFlag == null) {
            vZhuangFlag = AppCompatImageView(this).apply {
                setImageResource(R.mipmap.ic_zhuang_flag)
                this@YQNNActivity.findViewById<ConstraintLayout>(R.id.clParent).addView(this)
            }
        }

        (vSelectZhuang?.layoutParams as? ConstraintLayout.LayoutParams)?.apply {
            topToTop = clPlayer.id
            bottomToBottom = clPlayer.id
            startToStart = clPlayer.id
            endToEnd = clPlayer.id
        }.let {
            vSelectZhuang?.layoutParams = it
            vSelectZhuang?.setGone(true)
        }

        // The flag's start and end both point at the panel's start edge, and its top and bottom at
        // the panel's top edge, so it is centred on the panel's top-left corner.
        ConstraintLayout.LayoutParams(
            ConstraintLayout.LayoutParams.WRAP_CONTENT,
            ConstraintLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            startToStart = clPlayer.id
            endToStart = clPlayer.id
            topToTop = clPlayer.id
            bottomToTop = clPlayer.id
        }.let {
            vZhuangFlag?.layoutParams = it
            vZhuangFlag?.setGone(true)
        }

        // Starts at 1.2 so setZhuang's pulse can bring it down to 1.
        vZhuangFlag?.scaleX = 1.2f
        vZhuangFlag?.scaleY = 1.2f
    }

    /**
     * Every 100 ms shows the current frame, swaps frames and takes 100 ms off totalTime; at 0 it
     * hides the marquee. With 2000 the frames swap 20 times.
     */
    private fun startMarquee() {
        if (totalTime == 0) {
            vZhuangMarquee?.setGone(false)
            return
        }
        App.post(100L) {
            if (isFinishing) return@post
            totalTime -= 100
            vZhuangMarquee?.setImageResource(marqueeId)
            marqueeId = if (marqueeId == marqueeId1) marqueeId2 else marqueeId1
            startMarquee()
        }
    }

    /**
     * Creates ten face-down cards at the right edge, alternating seats: even indices are mine and
     * odd ones the opponent's, five each. A card's slot is the size of its owner's list before it
     * is added, so the lists must start empty (clearUI clears them) and both players must be in
     * the list.
     */
    private fun initCards(cardIdList: List<Int>): ArrayList<Card> {
        val cards = arrayListOf<Card>()
        repeat(10) {
            val isMy = it % 2 == 0
            val player = getPlayerList().find {
                if (isMy) {
                    it.uid == getMyId()
                } else {
                    it.uid != getMyId()
                }
            }
            player?.let {
                // A player's card list is created on first use and kept afterwards; clearUI only
                // empties it.
                if (it.cards == null) it.cards = arrayListOf()
            }
            val cardView = AppCompatImageView(this).apply {
                // Every card starts at the right edge, near the vertical centre, and
                // dznnSendAllCard later moves it to (endX, endY).
                x = (screenWidth() - 65.dp).toFloat()
                y = (screenHeight() / 2 - 45.dp).toFloat() + (if (isMy) 21.dp else 22.dp)
                layoutParams = FrameLayout.LayoutParams(65.dp, 90.dp)
                id = View.generateViewId()
            }
            // Only my cards get a face: my nth card takes cardIdList[n], so cardIdList needs five
            // entries; the opponent's cards get -1 and resource 0 until game over.
            val cardId = if (player?.uid == getMyId()) {
                cardIdList[player?.cards!!.size]
            } else {
                -1
            }
            val cardImgId = if (cardId != -1) {
                resources.getIdentifier("ic_card_$cardId", "mipmap", packageName)
            } else {
                0
            }
            val endX: Float
            val endY: Float
            // Slots 0 to 2 form a centred row of three and slots 3 and 4 a centred row of two,
            // with 65dp cards and 9dp gaps. On a 360dp-wide screen the first row starts at (360 -
            // 195 - 27) / 2 = 69dp, with cards at 69, 143 and 217dp; the second row has cards at
            // (360 - 130 - 18) / 2 = 106dp and 180dp.
            when (player?.cards?.size ?: 0) {
                0 -> {
                    endX = ((screenWidth() - 65.dp * 3 - 9.dp * 3) / 2).toFloat()
                    if (isMy) {
                        // My rows sit 161dp and 262dp above clPlayer1's top, the opponent's 115dp
                        // and 216dp below clPlayer2's top.
                        endY = findViewById<ConstraintLayout>(R.id.clPlayer1).y - 90.dp - 71.dp
                    } else {
                        endY = findViewById<ConstraintLayout>(R.id.clPlayer2).y + 44.dp + 71.dp
                    }
                }

                1 -> {
                    endX = ((screenWidth() - 65.dp * 3 - 9.dp * 3) / 2).toFloat() + 65.dp + 9.dp
                    if (isMy) {
                        endY = findViewById<ConstraintLayout>(R.id.clPlayer1).y - 90.dp - 71.dp
                    } else {
                        endY = findViewById<ConstraintLayout>(R.id.clPlayer2).y + 44.dp + 71.dp
                    }
                }

                2 -> {
                    endX = ((screenWidth() - 65.dp * 3 - 9.dp * 3) / 2).toFloat() + 65.dp * 2 + 9.dp * 2
                    if (isMy) {
                        endY = findViewById<ConstraintLayout>(R.id.clPlayer1).y - 90.dp - 71.dp
                    } else {
                        endY = findViewById<ConstraintLayout>(R.id.clPlayer2).y + 44.dp + 71.dp
                    }
                }

                3 -> {
                    endX = ((screenWidth() - 65.dp * 2 - 9.dp * 2) / 2).toFloat()
                    if (isMy) {
                        endY = findViewById<ConstraintLayout>(R.id.clPlayer1).y - 90.dp - 71.dp - 90.dp - 11.dp
                    } else {
                        endY = findViewById<ConstraintLayout>(R.id.clPlayer2).y + 44.dp + 71.dp + 90.dp + 11.dp
                    }
                }

                4 -> {
                    endX = ((screenWidth() - 65.dp * 2 - 9.dp * 2) / 2).toFloat() + 65.dp + 9.dp
                    if (isMy) {
                        endY = findViewById<ConstraintLayout>(R.id.clPlayer1).y - 90.dp - 71.dp - 90.dp - 11.dp
                    } else {
                        endY = findViewById<ConstraintLayout>(R.id.clPlayer2).y + 44.dp + 71.dp + 90.dp + 11.dp
                    }
                }

                else -> {
                    // A sixth card for one player would land at (0, 0).
                    endX = 0f
                    endY = 0f
                }
            }

            // Every card starts showing its back; the face is set only after dealing, under the
            // covers.
            cardView.setImageResource(R.mipmap.ic_dznn_card_back)
            // The card keeps its start and end positions for dznnSendAllCard; imgId is the face
            // resource, 0 for the opponent.
            val card = Card(
                player?.uid ?: 0,
                cardImgId,
                cardView, cardView.x, cardView.y,
                endX, endY, 1f
            )
            player?.cards!!.add(card)
            // Each card goes into clParent and into its owner's list, which clearUI later walks to
            // remove the views.
            findViewById<ConstraintLayout>(R.id.clParent).addView(card.cardView)
            cards.add(card)
        }
        return cards
    }

    /**
     * Starts the reveal countdown and deals with dznnSendAllCard. Its callback adds a cover over
     * each card, burns away my first four covers and finally shows the reveal button.
     */
    private fun sendAllCards(myCards: List<Int>, t: Int) {
        startCountdown(t)
        val cards = initCards(myCards)
        dznnSendAllCard(cards) {

            var burnDelay = 0L
            isSendCards = true
            var openDelay = 0L
            cards.forEachIndexed { index, card ->
                val cover = AppCompatImageView(this).also { view ->
                    if (index == 8) {
                        view.x = card.cardView.x
                        view.y = card.cardView.y
                        view.setImageResource(R.mipmap.ic_dznn_card_my_last_card_back)
                        card.cardView.rotationY = -180f
                        view.layoutParams = ConstraintLayout.LayoutParams(65.dp, 90.dp)
                    } else {
                        view.x = card.cardView.x - (115.dp - 65.dp) / 2 + 3.dp
                        view.y = card.cardView.y - (160.dp - 90.dp) / 2 + 2.dp
                        view.setImageResource(R.drawable.dznn_shaopai)
                        view.layoutParams = ConstraintLayout.LayoutParams(115.dp, 160.dp)
                    }
                    findViewById<ConstraintLayout>(R.id.clParent).addView(view)
                }
                // The cover is kept on the card as cardView2, so reveal, the opponent's burn and
                // clearUI can reach it.
                card.cardView2 = cover
                card.cardView.setImageResource(card.imgId)
                // My burns are staggered by index / 2 * 425 ms and begin 200 ms later: index 0 at
                // 200 ms, 2 at 625, 4 at 1050, 6 at 1475. openDelay ends as the last burnDelay
                // plus 1000, i.e. 2275 ms, when the reveal button appears.
                if (index == 0 || index == 2 || index == 4 || index == 6) {
                    burnDelay = (index / 2 * 50 * 17 * 0.5).toLong()
                    App.post(burnDelay + 200) {
                        if (!isFinishing) burnMyCard(cover)
                    }
                    openDelay = burnDelay + 1000
                }
            }
            //发完牌
            App.post(openDelay) {
                if (isFinishing) return@post
                findViewById<AppCompatImageView>(R.id.ivStart).setGone(true)
                findViewById<AppCompatImageView>(R.id.ivOpenCard).setGone(!isTanPai)
            }
        }
    }

    /**
     * Plays the cover's frame animation, so the cover's drawable must be an AnimationDrawable, and
     * hides the cover 850 ms later so my card face shows.
     */
    fun burnMyCard(iv: AppCompatImageView) {
        (iv.drawable as AnimationDrawable).start()
        App.post(850L) {
            iv.setGone(false)
        }
    }

    /**
     * Burns each opponent cover (skipping any whose drawable is not an AnimationDrawable) and
     * hides it after 850 ms. At 1000 ms it shows the opponent's type badge 90dp under clPlayer2,
     * plays the money sound, settles both seats and shows ivGoOn; another 1000 ms later my money
     * label is written again.
     */
    private fun burnOpponentCards() {
        val opponentInfo = getPlayerList().find { it.uid != getMyId() }
        if (opponentInfo != null) {
            opponentInfo.cards?.forEach {
                (it.cardView2?.drawable as? AnimationDrawable)?.start()
                // Same 850 ms hide delay as burnMyCard.
                App.post(850L) {
                    it.cardView2?.setGone(false)
                }
            }
        }
        App.post(1000L) {
            if (isFinishing) return@post
            val myInfo = getPlayerList().find { it.uid == getMyId() }
            // cardTypeMultiples is indexed by card type, so the type must be a valid index; a
            // missing opponent reads as type 0.
            llOpponentCardType = getCardTypeView(this, opponentInfo?.cardType ?: 0, cardTypeMultiples[opponentInfo?.cardType ?: 0])
            val layoutParams = ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.WRAP_CONTENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT
            )
            layoutParams.apply {
                startToStart = ConstraintSet.PARENT_ID
                endToEnd = ConstraintSet.PARENT_ID
                topToBottom = R.id.clPlayer2
                topMargin = 90.dp
            }
            findViewById<ConstraintLayout>(R.id.clParent).addView(llOpponentCardType, layoutParams)
            // The badge drops from 4x to 0.5x, overshoots to 1.5x and settles at 1x over 1000 ms,
            // reaching full opacity by the first keyframe.
            AnimatorSet().apply {
                duration = 1000
                interpolator = AccelerateDecelerateInterpolator()
                playTogether(
                    ObjectAnimator.ofFloat(llOpponentCardType, "scaleX", 4f, 0.5f, 1.5f, 1.0f),
                    ObjectAnimator.ofFloat(llOpponentCardType, "scaleY", 4f, 0.5f, 1.5f, 1.0f),
                    ObjectAnimator.ofFloat(llOpponentCardType, "alpha", 0f, 1f, 1f, 1f)
                )
                start()
            }
            MediaPlayerHelper.instance.playSoundVoice("run_money.mp3")

            settlement(true, myInfo?.winOrLoseMoney ?: 0.0)
            settlement(false, opponentInfo?.winOrLoseMoney ?: 0.0)
            findViewById<AppCompatImageView>(R.id.ivGoOn).setGone(true)
            App.post(1000L) {
                if (isFinishing) return@post
                findViewById<TextView>(R.id.tvPlayer1Money).text = "${myInfo?.into_money}"
            }
        }
    }

    /**
     * Flips the cover from 0 to 180 degrees while the card turns from -180 to 0 over 300 ms, then
     * hides the cover and shows the card. At 150 ms, halfway through, my type badge is added 71dp
     * above clPlayer1 with the same drop-in as the opponent's.
     */
    private fun openCard(cardType: Int, coverView: AppCompatImageView, cardView: AppCompatImageView) {
        val coverFlip = ObjectAnimator.ofFloat(coverView, "rotationY", 0f, 180f)
        val cardFlip = ObjectAnimator.ofFloat(cardView, "rotationY", -180f, 0f)
        AnimatorSet().apply {
            duration = 300
            playTogether(coverFlip, cardFlip)
            addListener(onEnd = {
                coverView.setGone(false)
                cardView.setGone(true)
            })
            start()
        }

        App.post(150L) {
            if (isFinishing) return@post
            llMyCardType = getCardTypeView(this, cardType, cardTypeMultiples[cardType])
            val layoutParams = ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.WRAP_CONTENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT
            )
            layoutParams.apply {
                startToStart = ConstraintSet.PARENT_ID
                endToEnd = ConstraintSet.PARENT_ID
                bottomToTop = R.id.clPlayer1
                bottomMargin = 71.dp
            }
            findViewById<ConstraintLayout>(R.id.clParent).addView(llMyCardType, layoutParams)
            AnimatorSet().apply {
                duration = 1000
                interpolator = AccelerateDecelerateInterpolator()
                playTogether(
                    ObjectAnimator.ofFloat(llMyCardType, "scaleX", 4f, 0.5f, 1.5f, 1.0f),
                    ObjectAnimator.ofFloat(llMyCardType, "scaleY", 4f, 0.5f, 1.5f, 1.0f),
                    ObjectAnimator.ofFloat(llMyCardType, "alpha", 0f, 1f, 1f, 1f)
                )
                start()
            }
        }
    }

    /**
     * Shows one seat's result: gold and the win icon for a win, silver and the lose icon for a
     * loss, silver and no icon change for zero. The figure shown is the absolute value, e.g. -12.5
     * shows 12.5, and money is added to into_money. The win banner appears only for a positive
     * value, so zero shows the lose banner.
     */
    private fun settlement(isMy: Boolean, money: Double) {
        val myInfo = getPlayerList().find { it.uid == getMyId() }
        val opponentInfo = getPlayerList().find { it.uid != getMyId() }
        val runNumberView: RunNumberView = findViewById(if (isMy) R.id.rnv1 else R.id.rnv2)
        runNumberView.setGone(true)
        if (money == 0.0) {
            runNumberView.tv.setGradientColors(intArrayOf(Color.parseColor("#DAD9D6"), Color.parseColor("#9C9C9C"), Color.parseColor("#ABABAB")))
        } else if (money > 0) {
            runNumberView.iv.setImageResource(R.mipmap.ic_dznn_win)
            runNumberView.tv.setGradientColors(intArrayOf(Color.parseColor("#FCFAE5"), Color.parseColor("#D2AC5D"), Color.parseColor("#CCAD77")))
        } else {
            runNumberView.iv.setImageResource(R.mipmap.ic_dznn_lose)
            runNumberView.tv.setGradientColors(intArrayOf(Color.parseColor("#DAD9D6"), Color.parseColor("#9C9C9C"), Color.parseColor("#ABABAB")))
        }
        runNumberView.setWin(abs(money))
        runNumberView.setShowNum(abs(money).toString(), 2)
        runNumberView.startRun()

        if (isMy) {
            myInfo?.also {
                it.into_money = it.into_money.plus(money)
                findViewById<TextView>(R.id.tvPlayer1Money).text = "${it.into_money}"
            }
            findViewById<AppCompatImageView>(R.id.ivWinOrLosePlayer1).setGone(true)
            if (money > 0) {
                findViewById<AppCompatImageView>(R.id.ivWinOrLosePlayer1).setImageResource(R.mipmap.bg_dznn_win)
            } else {
                findViewById<AppCompatImageView>(R.id.ivWinOrLosePlayer1).setImageResource(R.mipmap.bg_dznn_lose)
            }
        } else {
            opponentInfo?.also {
                it.into_money = it.into_money.plus(money)
                findViewById<TextView>(R.id.tvPlayer2Money).text = "${it.into_money}"
            }
            findViewById<AppCompatImageView>(R.id.ivWinOrLosePlayer2).setGone(true)
            if (money > 0) {
                findViewById<AppCompatImageView>(R.id.ivWinOrLosePlayer2).setImageResource(R.mipmap.bg_dznn_win)
            } else {
                findViewById<AppCompatImageView>(R.id.ivWinOrLosePlayer2).setImageResource(R.mipmap.bg_dznn_lose)
            }
        }
    }

    private var timer: CountDownTimerSupport? = null
    /**
     * Replaces any running countdown with one of count seconds that ticks once a second. Each tick
     * shows countdownNum and then lowers it: 10 is drawn as the images for 1 and 0, any other
     * value as one digit image with the second digit hidden.
     */
    private fun startCountdown(count: Int) {
        timer?.stop()
        timer = null
        countdownNum = count
        timer = CountDownTimerSupport(countdownNum * 1000L, 1000).also {
            it.setOnCountDownTimerListener(object : OnCountDownTimerListener {
                override fun onTick(millisUntilFinished: Long) {
                    // The countdown panel appears on a tick and is hidden by onFinish or onCancel.
                    if (findViewById<LinearLayoutCompat>(R.id.llCountdown).visibility != View.VISIBLE) {
                        findViewById<LinearLayoutCompat>(R.id.llCountdown).setGone(true)
                    }
                    if (countdownNum == 10) {
                        findViewById<AppCompatImageView>(R.id.ivCountdown1).setImageResource(R.mipmap.ic_text_countdown_1)
                        findViewById<AppCompatImageView>(R.id.ivCountdown2).setGone(true)
                        findViewById<AppCompatImageView>(R.id.ivCountdown2).setImageResource(R.mipmap.ic_text_countdown_0)
                    } else {
                        val id = resources?.getIdentifier("ic_text_countdown_$countdownNum", "mipmap", packageName)
                        id?.let {
                            findViewById<AppCompatImageView>(R.id.ivCountdown1).setImageResource(it)
                        }
                        findViewById<AppCompatImageView>(R.id.ivCountdown2).setGone(false)
                    }
                    countdownNum--
                }

                // When time runs out the client acts for the player: in the grab phase with the
                // buttons up it sends multiples[0]; in betting, a non-banker who has not bet bets
                // minChip, recording it first as the chip click does; after dealing it presses the
                // reveal button if my last card is still face-down.
                override fun onFinish() {
                    findViewById<LinearLayoutCompat>(R.id.llCountdown).setGone(false)
                    if (gameStatus == 1 && findViewById<LinearLayoutCompat>(R.id.llQiangZhuang).visibility == View.VISIBLE) {
                        val multiple = this@YQNNActivity.multiples.safeGet(0)
                        multiple?.let { GameApi.reBanker(it, TYPE) }
                    } else {
                        val myInfo = getPlayerList().find { it.uid == getMyId() }
                        if (gameStatus == 2 && zhuangID != getMyId() && myInfo != null && myInfo.chip == 0) {
                            myInfo.chip = minChip
                            GameApi.chipIn(minChip, TYPE)
                        } else if (gameStatus == 3 && isSendCards && !isTanPai) {
                            findViewById<AppCompatImageView>(R.id.ivOpenCard).performClick()
                        }
                    }
                }

                override fun onCancel() {
                    findViewById<LinearLayoutCompat>(R.id.llCountdown).setGone(false)
                }
            })
        }
        timer?.start()
    }

    /**
     * Shows the non-banker's bet once per round, hides the chip grid and stops the countdown. The
     * label is two fixed images, one image per digit of chip (15 gives the images for 1 and 5,
     * each with 3dp left padding) and a times image.
     */
    private fun chipIn(chip: Int) {
        if (llBetting != null) return
        findViewById<RecyclerView>(R.id.rvChips).setGone(false)
        timer?.stop()
        val bettorSeat = if (getMyId() == zhuangID) 1 else 0
        llBetting = LinearLayoutCompat(this).apply {
            orientation = LinearLayoutCompat.HORIZONTAL
            gravity = Gravity.CENTER
            //下
            val ivXia = ImageView(this@YQNNActivity)
            ivXia.setImageResource(R.mipmap.ic_text_betting2_xia)
            addView(ivXia)
            //注
            val ivZhu = ImageView(this@YQNNActivity)
            ivZhu.setImageResource(R.mipmap.ic_text_betting2_zhu)
            addView(ivZhu)
            //筹码
            chip.toString().toCharArray().forEach {
                val num = it.toString().toIntOrNull()
                if (num != null) {
                    val ivChip = ImageView(this@YQNNActivity)
                    ivChip.setPadding(3.dp, 0, 0, 0)
                    ivChip.setImageResource(resources.getIdentifier("ic_text_betting2_$num", "mipmap", packageName))
                    addView(ivChip)
                }
            }
            //倍
            val ivTimes = ImageView(this@YQNNActivity)
            ivTimes.setImageResource(R.mipmap.ic_text_betting2_times)
            addView(ivTimes)
        }

        val layoutParams = ConstraintLayout.LayoutParams(
            ConstraintLayout.LayoutParams.WRAP_CONTENT,
            ConstraintLayout.LayoutParams.WRAP_CONTENT
        )
        when (bettorSeat) {
            0 -> {
                layoutParams.apply {
                    startToStart = R.id.clPlayer1
                    endToEnd = R.id.clPlayer1
                    topToBottom = R.id.clPlayer1
                    topMargin = 3.dp
                }
            }

            1 -> {
                layoutParams.apply {
                    startToEnd = R.id.clPlayer2
                    bottomToBottom = R.id.clPlayer2
                    leftMargin = 8.dp
                }
            }
        }
        findViewById<ConstraintLayout>(R.id.clParent).addView(llBetting, layoutParams)
    }

    /**
     * Returns the table to empty: hides round controls, empties the strip, removes every card and
     * cover view and clears the card lists (which initCards relies on), removes the floating
     * avatars, rate and type labels and the bet label, and hides the results. The highlight and
     * flag are only hidden, since they are reused.
     */
    override fun clearUI() {
        findViewById<AppCompatImageView>(R.id.ivStart).setGone(false)
        findViewById<AppCompatImageView>(R.id.ivOpenCard).setGone(false)
        findViewById<RecyclerView>(R.id.rvChips).setGone(false)
        findViewById<TextView>(R.id.tvWaitingSelectRival).setGone(false)
        findViewById<FrameLayout>(R.id.flMultipleCard).setGone(false)
        findViewById<AppCompatImageView>(R.id.ivCancel).setGone(false)
        findViewById<ConstraintLayout>(R.id.clParent).removeView(llMyCardType)
        findViewById<ConstraintLayout>(R.id.clParent).removeView(llOpponentCardType)
        findViewById<AppCompatImageView>(R.id.ivSelectRivalCursor).setGone(false)
        // Passing null empties the strip.
        selectRivalAdapter.setList(null)
        getPlayerList().forEach {
            it.cards?.forEach { card ->
                findViewById<ConstraintLayout>(R.id.clParent).removeView(card.cardView)
                findViewById<ConstraintLayout>(R.id.clParent).removeView(card.cardView2)
            }
            it.cards?.clear()
        }
        findViewById<ConstraintLayout>(R.id.clParent).removeView(vMovePlayer1)
        findViewById<ConstraintLayout>(R.id.clParent).removeView(vMovePlayer2)
        vMovePlayer1 = null
        vMovePlayer2 = null
        ivMovePlayer1 = null
        ivMovePlayer2 = null

        findViewById<ConstraintLayout>(R.id.clParent).removeView(myZhuangRateView)
        myZhuangRateView = null
        findViewById<ConstraintLayout>(R.id.clParent).removeView(opponentRateView)
        opponentRateView = null

        llBetting?.removeAllViews()
        findViewById<ConstraintLayout>(R.id.clParent).removeView(llBetting)
        llBetting = null

        findViewById<AppCompatImageView>(R.id.ivWinOrLosePlayer1).setGone(false)
        findViewById<AppCompatImageView>(R.id.ivWinOrLosePlayer2).setGone(false)
        findViewById<RunNumberView>(R.id.rnv1).setGone(false)
        findViewById<RunNumberView>(R.id.rnv2).setGone(false)
        findViewById<AppCompatImageView>(R.id.ivGoOn).setGone(false)
        vZhuangFlag?.setGone(false)
        vSelectZhuang?.setGone(false)
    }

    /**
     * Clears the table and the player list, resets the round flags, and shows the strip and mask
     * with the opponent hidden before calling GameApi.changedesk.
     */
    private fun startNextGame() {
        clearUI()
        getPlayerList().clear()
        zhuangID = 0
        isSendCards = false
        isTanPai = false
        needSetOpponentQiangZhuang = false
        findViewById<SmartRefreshLayout>(R.id.srl).setGone(true)
        findViewById<View>(R.id.vMask).setGone(true)
        findViewById<ConstraintLayout>(R.id.clPlayer2).setVisible(false)

        findViewById<TextView>(R.id.tvWaitingSelectRival).setGone(true)
        findViewById<AppCompatImageView>(R.id.ivCancel).setGone(true)
        findViewById<TextView>(R.id.tvDeskNo).text = ""
        GameApi.changedesk(0, -1)
    }

    override fun getLayoutId(): Int = R.layout.act_yqnn

    /**
     * TYPE is passed to setGameType, to GameApi.commit, chipIn and reBanker, and to the feedback
     * dialog.
     */
    companion object {
        const val TYPE = "bbnn"
    }

    /**
     * Binds one strip slot from RivalData.avatarNo; a real avatar number outside 1 to 20 falls
     * back to 1.
     */
    class SelectRivalHolder(viewGroup: ViewGroup) : BaseHolder<RivalData>(viewGroup, R.layout.item_dznn_select_rival) {
        override fun convert(data: RivalData) {
            // avatarNo 0 is a placeholder slot: it shows the default image and hides the border.
            val avatarId = if (data.avatarNo == 0) {
                R.mipmap.ic_dznn_select_rival_default
            } else {
                val avatarNo = if (data.avatarNo in 1..20) data.avatarNo else 1
                App.instance.resources?.getIdentifier("photo_sex_$avatarNo", "mipmap", App.instance.packageName)
                    ?: R.mipmap.photo_sex_20
            }
            itemView.findViewById<AppCompatImageView>(R.id.ivBorder).apply {
                setGone(data.avatarNo != 0)
            }
            itemView.findViewById<RoundedImageView>(R.id.ivRival).setImageResource(avatarId)
        }
    }

    /**
     * avatarNo is mutable so selectOpponent can turn the placeholder at the stop slot into the
     * opponent's avatar.
     */
    data class RivalData(var avatarNo: Int) : HolderData
}
