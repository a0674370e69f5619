/*
 * Runs one round of a two-player card game on a single screen. The round goes through matching
 * with an opponent on a scrolling avatar strip, grabbing zhuang with a multiple, betting, dealing
 * ten cards under burn covers, opening the last card and settling. Bus events arriving in
 * processMessageEvent drive the round through a step counter, gameStatus: 1 for grabbing, 2 for
 * betting, 3 once dealt and 4 at game over. Each handler checks that the step it expects is
 * current and calls initData to resync when it is not, and all handlers are skipped while a
 * re-entry is pending, because reEntry rebuilds the screen from a server snapshot. The base
 * class's player list holds cards, rates, chips and money for both sides. Views created at runtime
 * are kept in fields so clearUI can remove or hide them, and a single countdown timer performs the
 * default action when a phase times out.
 */
package com.sd02.dobhallv.localgame.ui.dznn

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
import androidx.core.animation.addListener
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.makeramen.roundedimageview.RoundedImageView
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.sd02.common.adapter.BaseAdapter
import com.sd02.common.adapter.BaseHolder
import com.sd02.common.adapter.HolderData
import com.sd02.common.app.App
import com.sd02.common.app.getInstance
import com.sd02.common.data.ArgName
import com.sd02.common.event.BusEvent
import com.sd02.common.extension.getDp
import com.sd02.common.extension.safeGet
import com.sd02.common.extension.screenHeight
import com.sd02.common.extension.screenWidth
import com.sd02.common.extension.setVisible
import com.sd02.common.util.ReflectUtils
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
import com.sd02.dobhallv.localgame.net.GameApi
import com.sd02.dobhallv.localgame.ui.BaseNNGameActivity
import com.sd02.dobhallv.localgame.ui.dznn.widgets.AutoRecyclerView
import com.sd02.dobhallv.localgame.ui.dznn.widgets.DZNNHelpDialog
import com.sd02.dobhallv.localgame.ui.dznn.widgets.GameFeedbackDialog
import com.sd02.dobhallv.localgame.ui.dznn.widgets.GameRecordDialog
import com.sd02.dobhallv.localgame.ui.dznn.widgets.VoiceSettingDialog
import com.sd02.dobhallv.localgame.ui.qznn.widgets.GameCannotBackDialog
import com.sd02.dobhallv.localgame.widgets.NNPoolView
import com.sd02.dobhallv.localgame.widgets.NNTypesPopupWindow
import com.sd02.dobhallv.localgame.widgets.RunNumberView

import `in`.xiandan.countdowntimer.CountDownTimerSupport
import `in`.xiandan.countdowntimer.OnCountDownTimerListener

import com.sd02.dobhallv.R
import kotlin.math.abs

/**
 * Assumes exactly two players: the handlers find "me" by uid == getMyId() and treat any other uid
 * as the one opponent, and AskBankerEvent and reEntry resync or stop when the list size is not
 * two.
 */
class DZNNActivity : BaseNNGameActivity() {
    @ArgName
    private var starLevel = 0

    /**
     * Created in initView and bound to rvChips by showChip each time betting opens; its click
     * listener sends the bet.
     */
    private var chipAdapter: BaseAdapter? = null
    /**
     * Seconds still to show on the countdown. startCountdown sets it, each tick draws it and then
     * decrements it, and setPlayerUI reads it to restart the grab countdown after the avatar
     * animation.
     */
    private var countdownNum = 0
    /**
     * Round step: 0 before any event, 1 after AskBankerEvent, 2 after StartChipEvent, 3 after
     * DZNNDealEvent, 4 after GameOverEvent; reEntry copies it from the snapshot. startNextGame
     * leaves it as it is, so it stays 4 until the next AskBankerEvent sets 1.
     */
    private var gameStatus = 0
    /**
     * Main-looper handler that only drives dotRunnable, so that loop can be cancelled with
     * removeCallbacks independently of the App.post chains.
     */
    private val mHandler: Handler = Handler(Looper.getMainLooper())

    /** 是否已开始发牌； */
    private var isSendCards = false
    /** 是否已摊牌 */
    private var isTanPai = false
    /**
     * Avatar views created by selectOpponent that fly from the matching strip to the player
     * panels; setPlayerUI and clearUI remove them and reset all four fields to null so the next
     * match inflates fresh ones.
     */
    private var ivMovePlayer1: RoundedImageView? = null
    private var ivMovePlayer2: RoundedImageView? = null
    /**
     * Bet label; non-null means a bet has already been drawn this round, which is what chipIn
     * checks to draw only one. clearUI empties, removes and nulls it.
     */
    private var llBetting: LinearLayoutCompat? = null
    private var llMyCardType: LinearLayoutCompat? = null
    private var llOpponentCardType: LinearLayoutCompat? = null
    /**
     * marqueeId is the frame to draw next; startMarquee flips it between marqueeId1 and marqueeId2
     * on every 100 ms step.
     */
    private var marqueeId = 0 // 当前跑马灯图片
    private var marqueeId1 = 0
    private var marqueeId2 // 跑马灯两张图片
            = 0
    private var myZhuangRateView: View? = null // 我方抢庄倍率View
    private var needSetOpponentQiangZhuang // 设置对方抢庄标志，用于解决抢庄倍率到来和对手动画回调先后顺序问题
            = false
    private var opponentRateView: View? = null // 对方抢庄倍率View
    lateinit var selectRivalAdapter: BaseAdapter // 选择对手适配器
    private var selectZhuangAnimationMe // 标记当前执行动画我是否为庄家
            = false
    /**
     * The only countdown; startCountdown stops and replaces it, so a new phase never runs two
     * timers at once.
     */
    private var timer: CountDownTimerSupport? = null
    private var vMovePlayer1: View? = null
    private var vMovePlayer2: View? = null
    private var vSelectZhuang: AppCompatImageView? = null // 选庄框
    private var vZhuangFlag: AppCompatImageView? = null // 庄家图标
    private var vZhuangMarquee: AppCompatImageView? = null // 庄家跑马灯
    /**
     * 0 means no zhuang has been chosen yet; StartChipEvent resyncs when it is still 0, and
     * startNextGame puts it back to 0.
     */
    private var zhuangID = 0 // 庄家id

    /** 匹配提示后面的省略点 */
    private var dots = ""

    /** 抢庄倍率 */
    private val multiples = ArrayList<Int>()
    /** 当前可下的最小筹码（用于超时替你选择） */
    private var minChip = 1

    private var stopRandomZhuangAnimation = true // 标记：停止摇庄动画
    /**
     * Milliseconds left for the marquee; startMarquee subtracts 100 per frame and stops on exactly
     * 0, so the value set before starting it must be a multiple of 100.
     */
    private var totalTime = 2000 // 跑马灯总时长

    companion object {
        /**
         * Game type string sent with every GameApi call here and passed to setGameType and the
         * feedback dialog.
         */
        const val TYPE = "niu2p"
    }

    /**
     * The base class handles the event first. Every branch except ReEnterEvent, EnterEvent and
     * ComeEvent returns early while a re-entry is pending, so a stale live event cannot draw over
     * the snapshot that reEntry is about to apply.
     */
    override fun processMessageEvent(event: BusEvent) {
        super.processMessageEvent(event)
        when (event) {
            is ReEnterEvent -> {
                // reEntry ends with setReEntry(false), which lets the live events that follow be
                // processed again.
                event.bean.body?.let { reEntry(it) }
            }

            is EnterEvent -> {
                // During a re-entry the opponent panel is drawn by reEntry, so the matching strip
                // starts only on a fresh entry.
                if (!isReEntry()) {
                    findViewById<ConstraintLayout>(R.id.clPlayer2).setVisible(false)
                    findOpponent()
                }
                // Shows into_money, the amount brought to this table, which may differ from the
                // bag_money initView wrote earlier.
                findViewById<TextView>(R.id.tvPlayer1Money).text =
                    getPlayerList().firstOrNull { it.uid == getMyId() }?.into_money.toString()
            }

            is ComeEvent -> {
                selectOpponent()
            }

            is DZNNDealEvent -> {
                if(isReEntry()){
                    return
                }
                // Dealing is only valid after betting opened (step 2); any other step means events
                // were missed, and initData reloads the state instead of dealing.
                if (gameStatus !=2){
                    initData()
                    return
                }
                // Stores the type of my hand for openCard, draws the bet label, which chipIn skips
                // if it already exists from a click or an earlier event, and starts the deal with
                // my card ids and the phase timeout.
                event.bean.body?.let {
                    gameStatus = 3
                    getPlayerList().firstOrNull { player -> player.uid == getMyId() }?.apply {
                        cardType = it.type
                    }
                    chipIn(it.chipnum)
                    sendAllCards(it.markcards, it.timeout)
                }
            }

            is GameOverEvent -> {
                if(isReEntry()){
                    return
                }
                // 最后额外的处理未摊牌的情况
                if (!isTanPai) {
                    isTanPai = true
                    findViewById<AppCompatImageView>(R.id.ivStart).visibility = View.GONE
                    findViewById<AppCompatImageView>(R.id.ivOpenCard).visibility = View.GONE
                    getPlayerList().firstOrNull { it.uid == getMyId() }?.let {
                        // With no card dealt there is nothing to open; the timer stop, step change
                        // and settlement below still run.
                        val coverView = it.cards?.lastOrNull()?.cardView2 ?: return@let
                        val cardView = it.cards?.lastOrNull()?.cardView ?: return@let
                        GameApi.commit(TYPE)
                        openCard(it.cardType, coverView, cardView)
                    }
                }
                // The round is over, so no timer action may fire; clearing in-game lets the back
                // button leave without the cannot-leave dialog.
                timer?.stop()
                gameStatus = 4
                setInGame(false)
                event.bean.body?.let {
                    // infos carries one result per player; a missing result leaves that player's
                    // earlier win amount and type in place.
                    val myResult = it.infos?.firstOrNull { info -> info.uid == getMyId() }
                    val opponentResult =
                        it.infos?.firstOrNull { info -> info.uid != getMyId() }
                    myResult?.let { result ->
                        getPlayerList().firstOrNull { player -> player.uid == getMyId() }?.apply {
                            // The amount settled is final plus gold_nn_win_money;
                            // burnOpponentCards later passes it to settlement for both sides.
                            winOrLoseMoney = (result.final + result.gold_nn_win_money)
                            cardType = result.type
                        }
                    }
                    opponentResult?.let { result ->
                        getPlayerList().firstOrNull { player -> player.uid != getMyId() }?.apply {
                            winOrLoseMoney = result.final + result.gold_nn_win_money
                            cardType = result.type
                            // Opponent faces were dealt blank (imgId 0); here each card takes the
                            // id at the same index in the result, and a missing index gives -1 and
                            // resource 0, which leaves that view empty under its cover.
                            cards?.forEachIndexed { index, card ->
                                card.imgId = opponentResult.cards.safeGet(index) ?: -1
                                val resId = if (card.imgId != -1) resources.getIdentifier(
                                    "ic_card_${card.imgId}", "mipmap", packageName
                                ) else 0
                                card.cardView.setImageResource(resId)
                            }
                        }
                    }
                    burnOpponentCards()
                }
            }

            is AskBankerEvent -> {
                if (isReEntry()) {
                    return
                }
                // Grabbing needs both seats filled; with any other count the state is reloaded
                // instead of showing the grab box.
                if(getPlayerList().size != 2){
                    initData()
                    return
                }
                // Step 1 must be set before showAskBanker so that the timeout in onFinish and
                // setPlayerUI both see the grab phase.
                gameStatus = 1
                event.bean.body?.let {
                    startCountdown(it.timeout)
                }
                // multiples[0] is sent by the llBuQiang button and by the timeout; indexes 1 to 3
                // fill the three grab buttons.
                event.bean.body?.multiple?.let {
                    showAskBanker(it)
                }
            }

            is GrabBankerInfoEvent -> {
                if(isReEntry()){
                    return
                }
                if (gameStatus != 1){
                    initData()
                    return
                }
                event.bean.body?.let {
                    val uid = it.uid
                    val multiple = it.multiple
                    // The opponent's rate is stored on the player first, so setPlayerUI can still
                    // show it when the avatar animation ends later.
                    if (uid != getMyId()) {
                        getPlayerList().firstOrNull { player -> player.uid != getMyId() }?.apply {
                            zhuangRate = multiple
                        }
                        if (findViewById<ConstraintLayout>(R.id.clPlayer2).visibility == View.VISIBLE) { // 对手头像已出来
                            otherQiangZhuang(multiple)
                        } else { // 对手头像还在移动中
                            needSetOpponentQiangZhuang = true
                        }
                    } else {
                        myQiangZhuang(multiple)
                    }
                }
            }

            is GrabBankerResultEvent -> {
                if(isReEntry()){
                    return
                }
                if(gameStatus != 1){
                    initData()
                    return
                }
                // The grab phase is over once the result arrives, so the timer must not send a
                // default grab.
                timer?.stop()
                event.bean.body?.let {
                    zhuangID = it.bid
                    // 以抢庄倍率匹配的方式不需要动画（只有一个人最大抢庄）
                    if (it.random_uid_list.isNullOrEmpty() || it.random_uid_list.size <= 1) {
                        // With one candidate there is nothing to shuffle; setting the stop flag
                        // also ends any randomZhuangAnimation loop still running.
                        stopRandomZhuangAnimation = true
                        setZhuang(
                            when (zhuangID) {
                                getPlayerList().firstOrNull { player -> player.uid == getMyId() }?.uid -> {  // 我方是庄
                                    findViewById<ConstraintLayout>(R.id.clPlayer1)
                                }

                                else -> { // 对方是庄
                                    findViewById<ConstraintLayout>(R.id.clPlayer2)
                                }
                            }
                        )
                        return
                    }
                    // 摇庄动画
                    MediaPlayerHelper.getInstance().playSoundVoice("qznn_xuanzhuang_start.mp3", 7, 2.0f)
                    // Two or more candidates: the frame alternates between the panels every 100 ms
                    // for one second, then setZhuang lands it on the real zhuang 100 ms after the
                    // stop flag so the last scheduled toggle has already seen the flag.
                    vSelectZhuang?.visibility = View.VISIBLE
                    stopRandomZhuangAnimation = false
                    randomZhuangAnimation()
                    App.post(1000) { // 1秒后停止摇庄动画
                        stopRandomZhuangAnimation = true
                        // The extra 100 ms matches the toggle period of randomZhuangAnimation, so
                        // its final post returns before setZhuang repositions the same frame view.
                        App.post(100) {
                            if (isFinishing) {
                                return@post
                            }
                            setZhuang(
                                when (zhuangID) {
                                    getPlayerList().firstOrNull { player -> player.uid == getMyId() }?.uid -> findViewById<ConstraintLayout>(R.id.clPlayer1)
                                    else -> findViewById<ConstraintLayout>(R.id.clPlayer2)
                                }
                            )
                        }
                    }
                }
            }

            is StartChipEvent -> {
                if(isReEntry()){
                    return
                }
                // Betting needs the grab phase to have produced a zhuang; otherwise the state is
                // reloaded.
                if(gameStatus != 1 || zhuangID == 0){
                    initData()
                    return
                }
                gameStatus = 2
                event.bean.body?.let {
                    // The step still moves to 2 for the zhuang or an empty chip list, but no chips
                    // and no countdown are shown; the zhuang only waits for the opponent's bet.
                    if (it.chip.isNullOrEmpty() || it.bid == getMyId()) {
                        return
                    }
                    startCountdown(it.timeout)
                    showChip(it.chip)
                }
            }
        }
    }

    override fun setGameType() {
        setGameType(TYPE)
    }

    override fun setAnte(ante: String) {
        // Prefixes the server ante with a fixed label.
        findViewById<TextView>(R.id.tvAnte).text = "底注：${ante}"
    }

    override fun setDeskId(deskId: String) {
        findViewById<TextView>(R.id.tvDeskNo).text = deskId
    }

    /**
     * Runs once to build the matching strip, my panel and the chip adapter; selectRivalAdapter is
     * lateinit and clearUI uses it, so this must run before any clearUI.
     */
    override fun initView() {
        setVPool(findViewById<NNPoolView>(R.id.nnPoolView))

        // The strip gets a CenterLayoutManager because selectOpponent later casts the layout
        // manager back to that type to read the first fully visible item.
        val centerLayoutManager = CenterLayoutManager(this, LinearLayoutManager.HORIZONTAL, true)
        centerLayoutManager.scrollType = 0
        centerLayoutManager.setMillisecondsPerInch(300f)
        findViewById<AutoRecyclerView>(R.id.rvSelectRival).layoutManager = centerLayoutManager
        selectRivalAdapter = BaseAdapter(this)
        findViewById<AutoRecyclerView>(R.id.rvSelectRival).adapter = selectRivalAdapter
        // Registers SelectRivalHolder under the hash of the class name ReflectUtils returns for
        // its data type; if that lookup returns null nothing is registered.
        ReflectUtils.getTypeClass(SelectRivalHolder::class.java, HolderData::class.java)?.let {
            selectRivalAdapter.holderManager.mItemType2Holder[it.name.hashCode()] =
                SelectRivalHolder::class.java
        }
        // Pull-to-refresh is off and load-more stays on, so the load-more listener in initListener
        // can keep appending placeholders while the strip scrolls.
        findViewById<SmartRefreshLayout>(R.id.srl).setEnableRefresh(false)
        findViewById<SmartRefreshLayout>(R.id.srl).setEnableLoadMore(true)

        // 更新自己的信息
        Constants.curUserInfo?.apply {
            // Avatar numbers outside 1..20 use image 1, e.g. avatar_no 0 or 25 gives photo_sex_1.
            val avatarNo = if (this.avatar_no in 1..20) {
                this.avatar_no
            } else 1
            // The fallback image applies only when resources is null; an unknown name gives id 0
            // instead.
            val avatarResId = resources?.getIdentifier(
                "photo_sex_${avatarNo}", "mipmap", packageName
            ) ?: R.mipmap.photo_sex_20
            findViewById<AppCompatImageView>(R.id.ivPlayer1Avatar).setImageResource(avatarResId)
            findViewById<TextView>(R.id.tvPlayer1ID).text = this.nickname
            findViewById<TextView>(R.id.tvPlayer1Money).text = this.bag_money.toString()
        }
        findViewById<ConstraintLayout>(R.id.clPlayer1).visibility = View.VISIBLE

        // Chip items are ChipData and use ChipHolder, registered the same way as the rival holder.
        chipAdapter = BaseAdapter(this)
        ReflectUtils.getTypeClass(
            ChipHolder::class.java, HolderData::class.java
        )?.let {
            chipAdapter!!.holderManager.mItemType2Holder[it.name.hashCode()] = ChipHolder::class.java
        }
        // Records the chosen chip on my player before sending it, which stops the timeout in
        // onFinish from betting minChip a second time; the bet label itself appears later through
        // chipIn.
        chipAdapter!!.setOnItemClickListener { adapter, _, position ->
            val data = adapter.getItem(position) as? ChipData ?: return@setOnItemClickListener
            getPlayerList().firstOrNull { player -> player.uid == getMyId() }?.apply {
                this.chip = data.chip
            }
            GameApi.chipIn(data.chip, TYPE)
            findViewById<RecyclerView>(R.id.rvChips).visibility = View.GONE // one bet a round
        }
    }

    /**
     * Shows the loading state before the base reload starts; every resync path in
     * processMessageEvent goes through here.
     */
    override fun initData() {
        showActionLoading()
        super.initData()
    }

    /** 重连进入 */
    private fun reEntry(bean: ReEnterBean) {
        // 清空页面
        clearUI()
        // A re-entry skips matching, so the mask used during matching is hidden.
        findViewById<View>(R.id.vMask).visibility = View.GONE

        // Both values come from the snapshot; bid 0 means the zhuang is not decided yet, and the
        // branches below test it.
        gameStatus = bean.step
        zhuangID = bean.bid
        // Without exactly two players nothing is drawn, and the re-entry ends.
        if (getPlayerList().size != 2) {
            setReEntry(false)
            return
        }
        findViewById<ConstraintLayout>(R.id.clPlayer1).visibility = View.VISIBLE
        findViewById<ConstraintLayout>(R.id.clPlayer2).visibility = View.VISIBLE
        // 我方信息
        var myAvatarResId = R.mipmap.photo_sex_20
        // If my entry is missing, the panel keeps the data initView wrote and the default avatar
        // id is unused.
        getPlayerList().firstOrNull { it.uid == getMyId() }?.apply {
            val avatarNo = if (avatar_no in 1..20) this.avatar_no else 1
            myAvatarResId = resources?.getIdentifier(
                "photo_sex_${avatarNo}", "mipmap", packageName
            ) ?: R.mipmap.photo_sex_20
            findViewById<AppCompatImageView>(R.id.ivPlayer1Avatar).setImageResource(myAvatarResId)
            findViewById<TextView>(R.id.tvPlayer1ID).text = this.nickname
            findViewById<TextView>(R.id.tvPlayer1Money).text = this.bag_money.toString()
        }
        // 对方信息
        var opponentAvatarResId = R.mipmap.photo_sex_20
        getPlayerList().firstOrNull { it.uid != getMyId() }?.apply {
            val avatarNo = if (avatar_no in 1..20) avatar_no else 1
            opponentAvatarResId = resources?.getIdentifier(
                "photo_sex_${avatarNo}", "mipmap", packageName
            ) ?: R.mipmap.photo_sex_20
            findViewById<AppCompatImageView>(R.id.ivPlayer2Avatar).setImageResource(
                opponentAvatarResId
            )
            val nickNameLong = nickname
            // Only the last three characters are shown after a fixed mask, e.g. "abcdef" becomes
            // "****def" and "ab" becomes "****ab".
            val newName = if (nickNameLong.length > 3) nickNameLong.substring(nickNameLong.length - 3) else nickNameLong
            findViewById<TextView>(R.id.tvPlayer2ID).text = "****$newName"
            findViewById<TextView>(R.id.tvPlayer2Money).text = this.into_money.toString()
        }

        // 重置玩家抢庄倍率与下注
        getPlayerList().forEach {
            // -1 marks "has not grabbed", which the step 0 and 1 branches test; a grab of multiple
            // 0 stays distinct from that.
            it.zhuangRate = -1
            it.chip = 0
        }

        // 同步用户牌信息
        bean.infos?.forEach { info ->
            val recordPlayer = getPlayerList().firstOrNull { it.uid == info.uid }
            // Each listed player takes its hand type; the zhuang's chip stays 0 and every other
            // player gets the snapshot's single chipnum.
            recordPlayer?.apply {
                this.cardType = info.type
            }
            when (info.uid) {
                zhuangID -> recordPlayer?.chip = 0
                else -> recordPlayer?.chip = bean.chipnum
            }
        }

        // Each row is a pair of uid and multiple; a short row defaults missing values to 0, and a
        // uid of 0 matches no player.
        bean.grab_multiple?.forEach { row ->
            val uid = row.safeGet(0) ?: 0
            val multiple = row.safeGet(1) ?: 0
            getPlayerList().firstOrNull { it.uid == uid }?.apply {
                this.zhuangRate = multiple
            }
        }

        // 根据游戏进程刷新位置
        when (gameStatus) {
            0 -> {
                when (bean.bid) {
                    0 -> { // 庄家未出来
                        // bean.chips is passed as the list of grab multiples here; in step 2 the
                        // same field is the list of bet chips.
                        when (getPlayerList().firstOrNull { it.uid == getMyId() }?.zhuangRate) {
                            -1 -> { // 我方未抢庄
                                if (bean.timeout > 0) { // 重连抢庄倍率，倒计时刷新
                                    bean.chips?.let { showAskBanker(it) }
                                }
                            }
                        }
                        // myQiangZhuang also hides the grab box, so this loop runs after the box
                        // decision and only for players whose rate is not -1.
                        getPlayerList().forEach { info ->
                            when (info.zhuangRate) {
                                -1 -> return@forEach // 未抢庄
                                else -> { // 已抢庄
                                    when (info.uid) {
                                        getMyId() -> myQiangZhuang(
                                            getPlayerList().firstOrNull { it.uid == getMyId() }?.zhuangRate ?: 1
                                        ) // 我方已抢庄

                                        else -> otherQiangZhuang(getPlayerList().firstOrNull { it.uid != getMyId() }?.zhuangRate ?: 1) // 对方已抢庄
                                    }
                                }
                            }
                        }
                    }

                    else -> { // 庄家已出来
                        // setZhuangUI removes the non-zhuang's rate label, so only the zhuang's
                        // rate is drawn afterwards.
                        setZhuangUI(
                            when (zhuangID) {
                                getPlayerList().firstOrNull { it.uid == getMyId() }?.uid -> findViewById<ConstraintLayout>(R.id.clPlayer1)
                                else -> findViewById<ConstraintLayout>(R.id.clPlayer2)
                            }
                        )
                        when (zhuangID) {
                            getMyId() -> myQiangZhuang(
                                getPlayerList().firstOrNull { it.uid == getMyId() }?.zhuangRate ?: 1
                            )

                            else -> otherQiangZhuang(getPlayerList().firstOrNull { it.uid != getMyId() }?.zhuangRate ?: 1)
                        }
                    }
                }
            }

            1 -> { // 抢庄
                when (bean.bid) {
                    0 -> { // 庄家未出来
                        when (getPlayerList().firstOrNull { it.uid == getMyId() }?.zhuangRate) {
                            -1 -> { // 我方未抢庄
                                if (bean.timeout > 0) { // 重连抢庄倍率，倒计时刷新
                                    bean.chips?.let { showAskBanker(it) }
                                }
                            }
                        }
                        getPlayerList().forEach { info ->
                            when (info.zhuangRate) {
                                -1 -> return@forEach // 未抢庄
                                else -> { // 已抢庄
                                    when (info.uid) {
                                        getMyId() -> myQiangZhuang(
                                            getPlayerList().firstOrNull { it.uid == getMyId() }?.zhuangRate ?: 1
                                        ) // 我方已抢庄

                                        else -> otherQiangZhuang(getPlayerList().firstOrNull { it.uid != getMyId() }?.zhuangRate ?: 1) // 对方已抢庄
                                    }
                                }
                            }
                        }
                    }

                    else -> { // 庄家已出来
                        setZhuangUI(
                            when (zhuangID) {
                                getPlayerList().firstOrNull { it.uid == getMyId() }?.uid -> findViewById<ConstraintLayout>(R.id.clPlayer1)
                                else -> findViewById<ConstraintLayout>(R.id.clPlayer2)
                            }
                        )
                        when (zhuangID) {
                            getMyId() -> myQiangZhuang(
                                getPlayerList().firstOrNull { it.uid == getMyId() }?.zhuangRate ?: 1
                            )

                            else -> otherQiangZhuang(getPlayerList().firstOrNull { it.uid != getMyId() }?.zhuangRate ?: 1)
                        }
                    }
                }
            }

            2 -> { // 下注
                setZhuangUI(
                    when (zhuangID) {
                        getPlayerList().firstOrNull { it.uid == getMyId() }?.uid -> findViewById<ConstraintLayout>(R.id.clPlayer1)
                        else -> findViewById<ConstraintLayout>(R.id.clPlayer2)
                    }
                )
                if (zhuangID == getMyId()) {
                    myQiangZhuang(getPlayerList().firstOrNull { it.uid == getMyId() }?.zhuangRate ?: 1)
                } else {
                    otherQiangZhuang(getPlayerList().firstOrNull { it.uid != getMyId() }?.zhuangRate ?: 1)
                }
                // 没有下注，则可下注
                if (getPlayerList().firstOrNull { it.uid == getMyId() }?.chip == 0) {
                    bean.chips?.let { showChip(it) }
                }
                // chipIn draws one label per round, so only the first positive bet seen draws one.
                getPlayerList().forEach { info ->
                    if (info.chip > 0 && info.uid != zhuangID) { // 闲家已下注
                        chipIn(info.chip)
                    }
                }
            }

            // Dealt: cards go straight to their final places without the deal animation, and my
            // covers show the state as of disconnect.
            3 -> { // 发牌
                setZhuangUI(
                    when (zhuangID) {
                        getPlayerList().firstOrNull { it.uid == getMyId() }?.uid -> findViewById<ConstraintLayout>(R.id.clPlayer1)
                        else -> findViewById<ConstraintLayout>(R.id.clPlayer2)
                    }
                )
                when (zhuangID) {
                    getMyId() -> myQiangZhuang(
                        getPlayerList().firstOrNull { it.uid == getMyId() }?.zhuangRate ?: 1
                    )

                    else -> otherQiangZhuang(getPlayerList().firstOrNull { it.uid != getMyId() }?.zhuangRate ?: 1)
                }
                getPlayerList().forEach { info ->
                    if (info.chip > 0 && info.uid != zhuangID) { // 闲家已下注
                        chipIn(info.chip)
                    }
                }

                // 我的手牌
                val myCards = arrayListOf<Int>()
                bean.infos?.forEach {
                    if (it.uid == getMyId()) {
                        myCards.addAll(it.cards)
                        isTanPai = it.is_commit == 1
                    }
                }
                // 初始发牌
                val cards = initCards(myCards)
                // 直接放到最终位置
                cards.forEach {
                    // endX and endY come from initCards' layout, so skipping the animation still
                    // gives the same spots.
                    it.cardView.x = it.endX
                    it.cardView.y = it.endY
                }
                // Covers are built as in sendAllCards; index 8 is my fifth card (my cards take the
                // even indexes 0, 2, 4, 6, 8), and the odd indexes are the opponent's.
                isSendCards = true
                cards.forEachIndexed { index, card ->
                    // 添加覆盖层
                    val cover = AppCompatImageView(this@DZNNActivity)
                    if (index == 8) { // 最后一张牌旋转显示牌背
                        cover.x = card.cardView.x
                        cover.y = card.cardView.y
                        if (isTanPai) { // 已摊牌，显示牌面
                            cover.setImageResource(card.imgId)
                        } else { // 未摊，显示牌背
                            cover.setImageResource(R.mipmap.ic_dznn_card_my_last_card_back)
                        }
                        // Starting the face at -180 lets openCard flip it to 0 while the cover
                        // turns away.
                        card.cardView.rotationY = -180f
                        cover.layoutParams =
                            ConstraintLayout.LayoutParams(getDp(65), getDp(90))
                    } else { // 非最后一张，显示烧牌覆盖层
                        // The 115x160 dp burn overlay is centred on the 65x90 dp card: 25 dp left
                        // and 35 dp up, then nudged 3 dp right and 2 dp down.
                        cover.x = card.cardView.x - ((getDp(115) - getDp(65)) / 2) + getDp(3)
                        cover.y = card.cardView.y - ((getDp(160) - getDp(90)) / 2) + getDp(2)
                        cover.setImageResource(R.drawable.dznn_shaopai)
                        cover.layoutParams =
                            ConstraintLayout.LayoutParams(getDp(115), getDp(160))
                    }
                    findViewById<ConstraintLayout>(R.id.clParent).addView(cover)
                    card.cardView2 = cover
                    card.cardView.setImageResource(card.imgId)
                    // My first four cards were already burnt open, so their covers are hidden at
                    // once; the opponent's covers remain until burnOpponentCards.
                    if (index == 0 || index == 2 || index == 4 || index == 6) {
                        card.cardView2?.visibility = View.GONE
                    }
                }
                findViewById<AppCompatImageView>(R.id.ivStart).visibility = View.VISIBLE
                findViewById<AppCompatImageView>(R.id.ivOpenCard).visibility =
                    if (isTanPai) View.GONE // 已摊牌不可见
                    else View.VISIBLE
            }

            else -> {
                // Any other step (such as game over) means the round cannot be resumed, so
                // matching restarts.
                findViewById<ConstraintLayout>(R.id.clPlayer2).setVisible(false)
                startNextGame()
            }
        }
        // Restarts the timer for the phase in progress; the check keeps a finished phase from
        // starting a zero-length countdown.
        if (bean.timeout > 0) startCountdown(bean.timeout) // 重连倒计时刷新
        setReEntry(false)
    }

    /** 查找对手 */
    private fun findOpponent() {
        // Starts the "matching" text animation, which selectOpponent stops once an opponent is
        // found.
        mHandler.post(dotRunnable)
        // The strip starts with 101 blank placeholders (avatarNo 0); the load-more listener keeps
        // appending while auto-scroll runs.
        val rivalDataList = arrayListOf<RivalData>()
        // 0..100 is inclusive, so 101 placeholders. avatarNo 0 draws the default image with no
        // border.
        for (i in 0..100) {
            rivalDataList.add(RivalData(0))
        }
        findViewById<AppCompatImageView>(R.id.ivSelectRivalCursor).visibility =
            View.VISIBLE
        selectRivalAdapter.setList(rivalDataList)
        // Speed and distance are AutoRecyclerView settings read by startAutoScrolling below.
        findViewById<AutoRecyclerView>(R.id.rvSelectRival).setSpeed(1)
        findViewById<AutoRecyclerView>(R.id.rvSelectRival).setDistance(-24)
        findViewById<AutoRecyclerView>(R.id.rvSelectRival).startAutoScrolling()
        // The mask is shown while matching and hidden when setPlayerUI ends the match animation or
        // a re-entry clears the screen.
        findViewById<View>(R.id.vMask).visibility = View.VISIBLE
    }

    override fun initListener() {
        // Cancel is only visible while matching; it leaves through back2Pre without a
        // confirmation.
        findViewById<AppCompatImageView>(R.id.ivCancel).clickWithSound {
            back2Pre()
        }
        // 匹配列表快滚到底时继续追加
        findViewById<SmartRefreshLayout>(R.id.srl).setOnLoadMoreListener {
            // Appends another 101 placeholders each time load-more fires, so the auto-scrolling
            // strip never runs out of items.
            val rivalDataList = arrayListOf<RivalData>()
            for (i in 0..100) {
                rivalDataList.add(RivalData(0))
            }
            selectRivalAdapter.addData(rivalDataList)
        }
        // 摊牌
        findViewById<AppCompatImageView>(R.id.ivOpenCard).clickWithSound {
            if (isFinishing) {
                return@clickWithSound
            }
            // Sets isTanPai before the cover and face are read, so the timeout and GameOverEvent
            // do not open the card a second time.
            isTanPai = true
            findViewById<AppCompatImageView>(R.id.ivStart).visibility = View.GONE
            findViewById<AppCompatImageView>(R.id.ivOpenCard).visibility = View.GONE
            // My last card's cover exists only after dealing; without it the commit is not sent
            // and nothing flips.
            getPlayerList().firstOrNull { it.uid == getMyId() }?.let {
                val coverView = it.cards?.last()?.cardView2
                val cardView = it.cards?.last()?.cardView
                if (coverView != null && cardView != null) {
                    GameApi.commit(TYPE)
                    openCard(it.cardType, coverView, cardView)
                }
            }
        }
        // 下一局
        findViewById<AppCompatImageView>(R.id.ivGoOn).clickWithSound {
            startNextGame()
        }
        findViewById<AppCompatImageView>(R.id.ivSetting).clickWithSound {
            if (findViewById<LinearLayoutCompat>(R.id.llSetting).visibility == View.VISIBLE) {
                findViewById<LinearLayoutCompat>(R.id.llSetting).visibility = View.GONE
            } else {
                findViewById<LinearLayoutCompat>(R.id.llSetting).visibility = View.VISIBLE
            }
        }
        findViewById<AppCompatImageView>(R.id.ivBack).delayClickWithSound {
            // getInGame is managed by the base class; while it is set, leaving shows a dialog
            // instead of going back.
            if (getInGame()) { // 游戏中不能退出
                GameCannotBackDialog().show(supportFragmentManager, "GameCannotBackDialog")
            } else {
                back2Pre()
            }
        }
        findViewById<AppCompatImageView>(R.id.ivVoiceSetting).delayClickWithSound {
            VoiceSettingDialog().show(supportFragmentManager, "VoiceSettingDialog")
        }
        findViewById<AppCompatImageView>(R.id.ivRecord).delayClickWithSound {
            GameRecordDialog("1034").show(supportFragmentManager, "GameRecordDialog")
        }
        findViewById<AppCompatImageView>(R.id.ivPaixing).delayClickWithSound {
            findViewById<LinearLayoutCompat>(R.id.llSetting).visibility = View.GONE
            // The settings panel is closed first so the popup anchored to the settings button does
            // not sit over it.
            NNTypesPopupWindow(this, getCardTypeMultiples())
                .showAsDropDown(findViewById<AppCompatImageView>(R.id.ivSetting))
        }
        findViewById<AppCompatImageView>(R.id.ivHelp).delayClickWithSound {
            // The help dialog takes the star level and the same type multiples the card type views
            // use.
            DZNNHelpDialog(starLevel, getCardTypeMultiples()).show(supportFragmentManager, "DZNNHelpDialog")
        }
        findViewById<AppCompatImageView>(R.id.ivFeedback).delayClickWithSound {
            GameFeedbackDialog(TYPE).show(supportFragmentManager, "GameFeedbackDialog")
        }
        // 抢庄倍率选择
        findViewById<LinearLayoutCompat>(R.id.llBuQiang).delayClickWithSound {
            // Each button sends the multiple at its index in the list stored by showAskBanker; if
            // the list is shorter, the click does nothing. The label is drawn locally before the
            // request, and the later GrabBankerInfoEvent for me finds it already present.
            multiples.safeGet(0)?.let {
                myQiangZhuang(it)
                GameApi.reBanker(it, TYPE)
            }
        }
        findViewById<LinearLayoutCompat>(R.id.llQiang1).delayClickWithSound {
            multiples.safeGet(1)?.let {
                myQiangZhuang(it)
                GameApi.reBanker(it, TYPE)
            }
        }
        findViewById<LinearLayoutCompat>(R.id.llQiang2).delayClickWithSound {
            multiples.safeGet(2)?.let {
                myQiangZhuang(it)
                GameApi.reBanker(it, TYPE)
            }
        }
        findViewById<LinearLayoutCompat>(R.id.llQiang3).delayClickWithSound {
            multiples.safeGet(3)?.let {
                myQiangZhuang(it)
                GameApi.reBanker(it, TYPE)
            }
        }
    }

    /** 选中对手动画 */
    private fun selectOpponent() {
        // My panel is hidden while both avatars fly in; setPlayerUI shows it again at the end of
        // the flight.
        findViewById<ConstraintLayout>(R.id.clPlayer1).setVisible(false)
        // 生成两个移动的View
        var avatarResId: Int
        // The moving avatars are reused if they still exist and inflated otherwise; setPlayerUI
        // and clearUI set them back to null.
        if (vMovePlayer1 == null) {
            vMovePlayer1 = layoutInflater.inflate(
                R.layout.view_dznn_move_player_avatar,
                findViewById<ConstraintLayout>(R.id.clParent), false
            )
            ivMovePlayer1 = vMovePlayer1?.findViewById(R.id.ivMoveAvatar)
            // The same 1..20 rule as initView is applied inline: values below 1 or above 20 use
            // image 1.
            avatarResId = App.getInstance().resources?.getIdentifier(
                "photo_sex_${if (Constants.curUserInfo!!.avatar_no < 1) 1 else if (Constants.curUserInfo!!.avatar_no > 20) 1 else Constants.curUserInfo!!.avatar_no}",
                "mipmap",
                App.getInstance().packageName
            ) ?: R.mipmap.photo_sex_20
            ivMovePlayer1?.setImageResource(avatarResId)
            findViewById<ConstraintLayout>(R.id.clParent).addView(vMovePlayer1)
        }
        vMovePlayer1?.visibility = View.VISIBLE
        // Both avatars start at the screen's horizontal middle less 22 dp; mine sits 10 dp below
        // the strip, and the opponent's sits half a strip height down, less 20 dp.
        vMovePlayer1?.x = (screenWidth() / 2 - getDp(22)).toFloat()
        vMovePlayer1?.y =
            (findViewById<SmartRefreshLayout>(R.id.srl).y + findViewById<AutoRecyclerView>(R.id.rvSelectRival).height + getDp(
                10
            )).toFloat()
        // The opponent avatar uses avatar_no directly, or 10 if there is no opponent, with no
        // 1..20 check.
        val opponent = getPlayerList().firstOrNull { it.uid != getMyId() }
        if (vMovePlayer2 == null) {
            vMovePlayer2 = layoutInflater.inflate(
                R.layout.view_dznn_move_player_avatar,
                findViewById<ConstraintLayout>(R.id.clParent), false
            )
            ivMovePlayer2 = vMovePlayer2?.findViewById(R.id.ivMoveAvatar)
            // This image is set only when the view is first inflated; an existing view keeps the
            // image it already has.
            avatarResId = App.getInstance().resources?.getIdentifier(
                "photo_sex_${opponent?.avatar_no?:10}", "mipmap", App.getInstance().packageName
            ) ?: R.mipmap.photo_sex_20
            ivMovePlayer2?.setImageResource(avatarResId)
            findViewById<ConstraintLayout>(R.id.clParent).addView(vMovePlayer2)
            vMovePlayer2?.visibility = View.GONE
        }
        vMovePlayer2?.x = (screenWidth() / 2 - getDp(22)).toFloat()
        vMovePlayer2?.y = (findViewById<SmartRefreshLayout>(R.id.srl).y + findViewById<AutoRecyclerView>(R.id.rvSelectRival).height / 2 - (getDp(
            20
        ))).toFloat()
        // Matching text and cancel go away as soon as the opponent is found; the strip stops so it
        // can be steered to a chosen slot.
        findViewById<TextView>(R.id.tvWaitingSelectRival).visibility = View.GONE
        findViewById<AppCompatImageView>(R.id.ivCancel).visibility = View.GONE
        findViewById<AutoRecyclerView>(R.id.rvSelectRival).stopAutoScrolling()

        // 模拟移动到指定位置
        val centerLayoutManager =
            findViewById<AutoRecyclerView>(R.id.rvSelectRival).layoutManager as? CenterLayoutManager
        // The chosen slot is 20 items past the first fully visible one. If that first item is
        // within 40 of the end, 101 more placeholders are added first so the slot and the scroll
        // past it exist.
        val firstVisibleItemPosition =
            centerLayoutManager?.findFirstCompletelyVisibleItemPosition()
        if (firstVisibleItemPosition != null) {
            if (firstVisibleItemPosition >= selectRivalAdapter.data.size - 40) {
                val rivalDataList = arrayListOf<RivalData>()
                for (i in 0..100) {
                    rivalDataList.add(RivalData(0))
                }
                selectRivalAdapter.addData(rivalDataList)
            }
            (selectRivalAdapter.getItem(firstVisibleItemPosition + 20) as? RivalData)?.avatarNo = opponent?.avatar_no?:10
            // The opponent's avatar is written into the target item before scrolling, so it is
            // drawn when that item is bound on the way in.
            findViewById<AutoRecyclerView>(R.id.rvSelectRival).smoothScrollToPosition(firstVisibleItemPosition + 20)
            // The listener removes itself at the first idle state, so setPlayerUI runs once per
            // match even though the listener was added to a list that is reused.
            findViewById<AutoRecyclerView>(R.id.rvSelectRival).addOnScrollListener(object : RecyclerView.OnScrollListener(){
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        if (isFinishing) {
                            return
                        }
                        // Removed before setPlayerUI so a later idle state cannot start the avatar
                        // flight twice.
                        recyclerView.removeOnScrollListener(this)
                        setPlayerUI()
                        // The strip and cursor are hidden 100 ms after the flight starts, and the
                        // dot loop stops with them.
                        App.post(100L) {
                            if (isFinishing) {
                                return@post
                            }
                            findViewById<SmartRefreshLayout>(R.id.srl).visibility = View.GONE
                            findViewById<AppCompatImageView>(R.id.ivSelectRivalCursor).visibility = View.GONE
                            mHandler.removeCallbacks(dotRunnable)
                        }
                    }
                }
            })
        }
    }

    /** 头像移动到玩家位置并更新对手信息 */
    private fun setPlayerUI() {
        // The opponent avatar was kept hidden since it was inflated and appears only when it
        // starts to fly.
        vMovePlayer2?.visibility = View.VISIBLE
        // 头像移动动画
        val animatorSet = AnimatorSet()
        // Each avatar animates translationY from its current y to its panel's y over 500 ms; if
        // either view is missing the set is empty and only the end callback does work.
        if (vMovePlayer1 != null && vMovePlayer2 != null) {
            animatorSet.playTogether(
                ObjectAnimator.ofFloat(vMovePlayer1, "translationY", *floatArrayOf(
                    vMovePlayer1!!.y, findViewById<ConstraintLayout>(
                        R.id.clPlayer1).y)
                ),
                ObjectAnimator.ofFloat(vMovePlayer2, "translationY", *floatArrayOf(
                    vMovePlayer2!!.y, findViewById<ConstraintLayout>(
                        R.id.clPlayer2).y)
                )
            )
        }
        animatorSet.duration = 500L
        animatorSet.start()
        // The listener is attached after start(); its start callback is empty, and the end
        // callback arrives after the 500 ms run.
        animatorSet.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animator: Animator) {}

            override fun onAnimationEnd(animator: Animator) {
                // 更新对手信息
                val opponent = getPlayerList().firstOrNull { it.uid != getMyId() }
                opponent?.let {
                    // The opponent panel is filled only once the flight ends, with the same 1..20
                    // avatar rule and last-three-character name mask as reEntry.
                    val avatarNo = if (it.avatar_no in 1..20) it.avatar_no else 1
                    val avatarResId = resources?.getIdentifier("photo_sex_${avatarNo}", "mipmap", packageName) ?: R.mipmap.photo_sex_20
                    findViewById<AppCompatImageView>(R.id.ivPlayer2Avatar).setImageResource(avatarResId)
                    val nickName = it.nickname
                    val newName = if (nickName.length > 3) nickName.substring(nickName.length - 3) else nickName
                    findViewById<TextView>(R.id.tvPlayer2ID).text = "****$newName"
                    findViewById<TextView>(R.id.tvPlayer2Money).text = it.into_money.toString()
                }
                // Flight views are removed and released; the real panels take their place.
                findViewById<View>(R.id.vMask).visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.clParent).removeView(vMovePlayer1)
                findViewById<ConstraintLayout>(R.id.clParent).removeView(vMovePlayer2)
                vMovePlayer1 = null
                vMovePlayer2 = null
                ivMovePlayer1 = null
                ivMovePlayer2 = null
                // 玩家信息
                findViewById<ConstraintLayout>(R.id.clPlayer1).visibility = View.VISIBLE
                findViewById<ConstraintLayout>(R.id.clPlayer2).visibility = View.VISIBLE
                // 抢庄倍率选择框
                // Only once AskBankerEvent has come (gameStatus 1): restarts with countdownNum, the
                // seconds left on the timer it started during the animation.
                if (gameStatus == 1) findViewById<LinearLayoutCompat>(R.id.llQiangZhuang).visibility = View.VISIBLE
                if (gameStatus == 1) startCountdown(countdownNum)
                // 对手倍率在头像动画期间到达时，补上显示
                if (needSetOpponentQiangZhuang) {
                    // Shows a rate that arrived during the flight; otherQiangZhuang returns if the
                    // label already exists, so the flag left set until startNextGame does no harm.
                    otherQiangZhuang(opponent?.zhuangRate ?: 0)
                }
            }

            override fun onAnimationCancel(animator: Animator) {}
            override fun onAnimationRepeat(animator: Animator) {}
        })
    }

    /** 询问抢庄倍率 */
    private fun showAskBanker(multiples: List<Int>) {
        // 抢庄框UI
        findViewById<LinearLayoutCompat>(R.id.llQiangZhuang).visibility = View.VISIBLE
        // Copies the list because the grab buttons and the timeout read multiples by index long
        // after this call.
        this.multiples.clear()
        this.multiples.addAll(multiples)
        // Only indexes 1 to 3 get images, defaulting to 1, 2 and 3; e.g. [0, 1, 2, 4] loads
        // ic_text_rate_1_1, ic_text_rate_1_2 and ic_text_rate_1_4. An unknown name gives id 0,
        // which leaves the view empty.
        val multiple1 = this.multiples.safeGet(1) ?: 1
        val multiple2 = this.multiples.safeGet(2) ?: 2
        val multiple3 = this.multiples.safeGet(3) ?: 3
        // Errors from the image lookups are printed and the grab box is still shown.
        try {
            var multipleImgId = resources.getIdentifier("ic_text_rate_1_${multiple1}", "mipmap", packageName)
            findViewById<AppCompatImageView>(R.id.ivQ1).setImageResource(multipleImgId)
            multipleImgId =
                resources.getIdentifier("ic_text_rate_1_${multiple2}", "mipmap", packageName)
            findViewById<AppCompatImageView>(R.id.ivQ2).setImageResource(multipleImgId)
            multipleImgId =
                resources.getIdentifier("ic_text_rate_1_${multiple3}", "mipmap", packageName)
            findViewById<AppCompatImageView>(R.id.ivQ3).setImageResource(multipleImgId)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /** 显示牛牛下注选项 */
    private fun showChip(chips: List<Int>) {
        // Once betting starts, only the zhuang's rate stays on screen; the other side's label is
        // removed while its field keeps the view.
        if (zhuangID == getMyId()) {
            findViewById<ConstraintLayout>(R.id.clParent).removeView(opponentRateView)
        } else {
            findViewById<ConstraintLayout>(R.id.clParent).removeView(myZhuangRateView)
        }
        // The first chip is kept as the timeout's default bet, e.g. chips [5, 10, 20] give minChip
        // 5; an empty list gives 1.
        minChip = chips.safeGet(0) ?: 1
        if (zhuangID != getMyId()) { // 我方不是庄
            findViewById<RecyclerView>(R.id.rvChips).visibility = View.VISIBLE
            // The span count equals the number of chips so all options sit in one row.
            findViewById<RecyclerView>(R.id.rvChips).layoutManager = GridLayoutManager(
                this, chips.size
            ) // 列数更新
            findViewById<RecyclerView>(R.id.rvChips).adapter = chipAdapter
            val chipList = arrayListOf<ChipData>()
            chips.forEach { chip -> chipList.add(ChipData(chip)) }
            chipAdapter?.setList(chipList)
        } else { // 我方是庄，不能下注
            findViewById<RecyclerView>(R.id.rvChips).visibility = View.GONE
        }
    }

    /** 我方抢庄 */
    private fun myQiangZhuang(multiple: Int) {
        // The grab box is hidden on every call, including when a label is already present, so a
        // click after an earlier event still closes it.
        findViewById<LinearLayoutCompat>(R.id.llQiangZhuang).visibility =
            View.GONE
        // One label per round; later calls, such as my own GrabBankerInfoEvent after a click, keep
        // the first label and the stored rate.
        if (myZhuangRateView != null) return
        getPlayerList().firstOrNull { it.uid == getMyId() }?.apply {
            zhuangRate = multiple
        }
        // The label is centred under my panel, 5 dp below it.
        myZhuangRateView = createQiangZhuangRateTextView(this@DZNNActivity, multiple)
        val layoutParams = ConstraintLayout.LayoutParams(
            ConstraintLayout.LayoutParams.WRAP_CONTENT,
            ConstraintLayout.LayoutParams.WRAP_CONTENT
        )
        layoutParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
        layoutParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
        // Constraint targets use ids from com.sd02.ydgjv.R. They must match the clPlayer ids
        // inflated from act_dznn, or the constraint has no target.
        layoutParams.topToBottom = com.sd02.ydgjv.R.id.clPlayer1
        layoutParams.topMargin = getDp(5)
        findViewById<ConstraintLayout>(R.id.clParent).addView(myZhuangRateView, layoutParams)
        // 双方倍率都已出来，停止倒计时
        if (opponentRateView != null) {
            timer?.stop()
        }
    }

    /** 对面抢庄 */
    private fun otherQiangZhuang(multiple: Int) {
        // One opponent label per round; the caller has already stored the rate on the player.
        if (opponentRateView != null) return
        opponentRateView = createQiangZhuangRateTextView(this@DZNNActivity, multiple)
        val layoutParams = ConstraintLayout.LayoutParams(
            ConstraintLayout.LayoutParams.WRAP_CONTENT,
            ConstraintLayout.LayoutParams.WRAP_CONTENT
        )
        // Placed to the right of the opponent panel, aligned to its bottom, 8 dp away.
        layoutParams.startToEnd = com.sd02.ydgjv.R.id.clPlayer2
        layoutParams.bottomToBottom = com.sd02.ydgjv.R.id.clPlayer2
        layoutParams.leftMargin = getDp(8)
        findViewById<ConstraintLayout>(R.id.clParent).addView(opponentRateView, layoutParams)
        // 双方倍率都已出来，停止倒计时
        if (myZhuangRateView != null) {
            timer?.stop()
        }
    }

    /** 摇庄动画 */
    private fun randomZhuangAnimation() {
        // Each call places the frame on one panel and schedules the next call 100 ms later with
        // the side flipped, until the stop flag is set.
        if (stopRandomZhuangAnimation) {
            return
        }
        // The frame is created lazily and shared with setZhuangUI; its generated id is set after
        // it is added to the layout.
        if (vSelectZhuang == null) {
            vSelectZhuang = AppCompatImageView(this)
            vSelectZhuang?.setBackgroundResource(R.mipmap.bg_select_zhuang1)
            vSelectZhuang?.layoutParams = ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.WRAP_CONTENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT
            )
            findViewById<ConstraintLayout>(R.id.clParent).addView(vSelectZhuang)
            vSelectZhuang?.id = View.generateViewId() // 生成唯一id
        }
        val layoutParams =
            vSelectZhuang?.layoutParams as? ConstraintLayout.LayoutParams
        if (selectZhuangAnimationMe) { // 播放何方动画（以何方为基点定位View位置）
            layoutParams?.topToTop = findViewById<ConstraintLayout>(R.id.clPlayer1).id
            layoutParams?.bottomToBottom = findViewById<ConstraintLayout>(R.id.clPlayer1).id
            layoutParams?.startToStart = findViewById<ConstraintLayout>(R.id.clPlayer1).id
            layoutParams?.endToEnd = findViewById<ConstraintLayout>(R.id.clPlayer1).id
        } else {
            layoutParams?.topToTop = findViewById<ConstraintLayout>(R.id.clPlayer2).id
            layoutParams?.bottomToBottom = findViewById<ConstraintLayout>(R.id.clPlayer2).id
            layoutParams?.startToStart = findViewById<ConstraintLayout>(R.id.clPlayer2).id
            layoutParams?.endToEnd = findViewById<ConstraintLayout>(R.id.clPlayer2).id
        }
        vSelectZhuang?.layoutParams = layoutParams
        // The stop flag is checked again after the delay, so a stop requested during the wait
        // prevents the next move.
        App.post(100) {
            if (isFinishing) {
                return@post
            }
            if (stopRandomZhuangAnimation) {
                return@post
            }
            // “我”和“对方”交替显示动画框
            selectZhuangAnimationMe = !selectZhuangAnimationMe
            // Over the one second run this gives about ten moves before GrabBankerResultEvent
            // stops it.
            randomZhuangAnimation()
        }
    }

    /** 设置摇庄成功 */
    fun setZhuang(clPlayer: ConstraintLayout) {
        // Plays the landing sound, fixes the frame and flag on the chosen panel, then runs the
        // marquee and the flag bounce.
        MediaPlayerHelper.getInstance()
            .playSoundVoice("qznn_xuanzhuang_end.mp3")
        // setZhuangUI also removes and nulls the non-zhuang rate label, so the removal below it
        // finds that field already null.
        setZhuangUI(clPlayer)
        if (zhuangID == getMyId()) { // 对方抢庄倍率移除
            findViewById<ConstraintLayout>(R.id.clParent).removeView(opponentRateView)
        } else {
            findViewById<ConstraintLayout>(R.id.clParent).removeView(myZhuangRateView)
        }
        // The marquee view is created once and reused; startMarquee hides it when its time runs
        // out.
        if (vZhuangMarquee == null) {
            vZhuangMarquee = AppCompatImageView(this)
            vZhuangMarquee?.layoutParams = ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.WRAP_CONTENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT
            )
            findViewById<ConstraintLayout>(R.id.clParent).addView(vZhuangMarquee)
        }
        // 设置庄家跑马灯位置
        val layoutParams =
            vZhuangMarquee?.layoutParams as? ConstraintLayout.LayoutParams
        layoutParams?.startToStart = clPlayer.id
        layoutParams?.endToEnd = clPlayer.id
        layoutParams?.topToTop = clPlayer.id
        layoutParams?.bottomToBottom = clPlayer.id
        vZhuangMarquee?.layoutParams = layoutParams
        vZhuangMarquee?.visibility = View.VISIBLE
        // 播放庄家跑马灯
        marqueeId1 = R.mipmap.bg_qznn_zhuang_v1
        // Two frames alternating every 100 ms for 2000 ms make 20 frames before the view is
        // hidden.
        marqueeId2 = R.mipmap.bg_qznn_zhuang_v2
        marqueeId = R.mipmap.bg_qznn_zhuang_v1
        totalTime = 2000
        startMarquee()
        // 庄家旗帜播放动画
        val animatorSet = AnimatorSet()
        animatorSet.duration = 200L
        // setZhuangUI enlarges the flag to 1.2, and this shrinks it back to 1 over 200 ms.
        val scaleX = ObjectAnimator.ofFloat(vZhuangFlag, "scaleX", 1.2f, 1f)
        val scaleY = ObjectAnimator.ofFloat(vZhuangFlag, "scaleY", 1.2f, 1f)
        animatorSet.playTogether(scaleX, scaleY)
        animatorSet.start()
    }

    /** 设置庄家UI */
    private fun setZhuangUI(clPlayer: ConstraintLayout) {
        // Used by setZhuang and by reEntry; it only positions views, with no sound or animation.
        findViewById<LinearLayoutCompat>(R.id.llQiangZhuang).visibility =
            View.GONE // 抢庄倍率选择框移除
        // 移除抢庄倍率提示
        if (zhuangID == getMyId()) {
            // The non-zhuang's label is removed and its field set to null, so a later rate call
            // for that side could draw a new one.
            findViewById<ConstraintLayout>(R.id.clParent).removeView(opponentRateView)
            opponentRateView = null
        } else {
            findViewById<ConstraintLayout>(R.id.clParent).removeView(myZhuangRateView)
            myZhuangRateView = null
        }
        // 初始化当前庄家UI（动画框、庄旗子）
        if (vSelectZhuang == null) {
            vSelectZhuang = AppCompatImageView(this)
            vSelectZhuang?.setBackgroundResource(R.mipmap.bg_select_zhuang1)
            vSelectZhuang?.layoutParams = ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.WRAP_CONTENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT
            ) // 设置动画位置
            findViewById<ConstraintLayout>(R.id.clParent).addView(vSelectZhuang)
            vSelectZhuang?.id = View.generateViewId() // 生成唯一id
        }
        // The flag is created once and then only moved and shown.
        if (vZhuangFlag == null) {
            vZhuangFlag = AppCompatImageView(this)
            vZhuangFlag?.setImageResource(R.mipmap.ic_zhuang_flag)
            findViewById<ConstraintLayout>(R.id.clParent).addView(vZhuangFlag)
        }
        val layoutParams =
            vSelectZhuang?.layoutParams as? ConstraintLayout.LayoutParams
        layoutParams?.topToTop = clPlayer.id
        layoutParams?.bottomToBottom = clPlayer.id
        layoutParams?.startToStart = clPlayer.id
        layoutParams?.endToEnd = clPlayer.id
        vSelectZhuang?.layoutParams = layoutParams
        vSelectZhuang?.visibility = View.VISIBLE
        vZhuangFlag?.layoutParams = ConstraintLayout.LayoutParams(
            ConstraintLayout.LayoutParams.WRAP_CONTENT,
            ConstraintLayout.LayoutParams.WRAP_CONTENT
        ) // 设置庄旗位置
        val layoutParamsFlag =
            vZhuangFlag?.layoutParams as? ConstraintLayout.LayoutParams
        // Start-to-start with end-to-start centres the flag on the panel's left edge, and
        // top-to-top with bottom-to-top centres it on the top edge, so it sits on the panel's
        // top-left corner.
        layoutParamsFlag?.startToStart = clPlayer.id
        layoutParamsFlag?.endToStart = clPlayer.id
        layoutParamsFlag?.topToTop = clPlayer.id
        layoutParamsFlag?.bottomToTop = clPlayer.id
        vZhuangFlag?.layoutParams = layoutParamsFlag
        vZhuangFlag?.visibility = View.VISIBLE
        // Starts enlarged so setZhuang's animation can shrink it; on a re-entry it simply stays at
        // 1.2.
        vZhuangFlag?.scaleX = 1.2f
        vZhuangFlag?.scaleY = 1.2f
    }

    /** 开始播放跑马灯 */
    private fun startMarquee() {
        // 停止条件
        if (totalTime == 0) {
            // totalTime is counted down by 100 per step, so it reaches exactly 0 when it started
            // at a multiple of 100.
            vZhuangMarquee?.visibility = View.GONE
            return
        }
        // Each step waits 100 ms, draws the current frame, swaps to the other frame and schedules
        // itself again.
        App.post(100) {
            if (isFinishing) {
                return@post
            }
            totalTime -= 100
            vZhuangMarquee?.setImageResource(marqueeId)
            marqueeId = if (marqueeId == marqueeId1) marqueeId2 else marqueeId1
            startMarquee()
        }
    }

    /** 获得全部卡牌对象； */
    private fun initCards(cardIdList: List<Int>): ArrayList<Card> {
        // Builds ten cards in deal order, alternating me and the opponent: even i are mine, odd i
        // are the opponent's. Each player's list grows by one per card, so a player's list size is
        // the card's slot, 0 to 4.
        val cardList = ArrayList<Card>()
        for (i in 0..9) {
            val isMy = i % 2 == 0
            // A player whose cards list is null gets a new list before the first card is added.
            val player = getPlayerList().firstOrNull { if(isMy) it.uid == getMyId() else it.uid != getMyId() }
            if(player != null && player.cards == null){
                player.cards = arrayListOf()
            }
            val cardView = AppCompatImageView(this)
            // Every card starts at the right edge, slightly below the vertical middle, which is
            // where the deal animation takes them from.
            cardView.x = (screenWidth() - getDp(65)).toFloat()
            cardView.y = ((screenHeight() / 2 - getDp(45)) + getDp(
                if (isMy) 21 else 22))
                .toFloat()
            cardView.layoutParams =
                FrameLayout.LayoutParams(getDp(65), getDp(90))
            cardView.id = View.generateViewId()
            // card id
            val cardId =
                if (player != null && player.uid == getMyId()) cardIdList[player.cards!!.size] else -1
            // Only my cards have ids, taken in order from the list, so it needs at least five
            // entries; opponent cards get resource 0 until GameOverEvent fills them.
            val cardImgId = if (cardId != -1) resources.getIdentifier(
                "ic_card_$cardId", "mipmap", packageName
            ) else 0
            // Slots 0 to 2 form a row of three 65 dp cards with 9 dp gaps, and slots 3 and 4 a row
            // of two. E.g. on a 360 dp wide screen the first row is at x 69, 143 and 217 dp and
            // the second at 106 and 180 dp.
            val index = player?.cards?.size ?: 0
            val myCardsEndY =
                (findViewById<ConstraintLayout>(R.id.clPlayer1).y).toFloat()
            val otherCardsEndY =
                (findViewById<ConstraintLayout>(R.id.clPlayer2).y).toFloat()
            val screenWidth = screenWidth()
            var endX = 0f
            var endY = 0f
            when (index) {
                0 -> {
                    // My first row sits 161 dp (90 + 71) above my panel, and the opponent's starts
                    // 115 dp (44 + 71) below its panel; each second row is a further 101 dp (90 +
                    // 11) outward.
                    endX = (((screenWidth - getDp(65) * 3 - getDp(9) * 3) / 2)).toFloat()
                    endY = if (isMy) myCardsEndY - getDp(90) - getDp(71) else otherCardsEndY + getDp(
                        44
                    ) + getDp(71)
                }

                1 -> {
                    endX =
                        ((((screenWidth - getDp(65) * 3 - getDp(9) * 3) / 2) + getDp(65) + getDp(9))).toFloat()
                    endY = if (isMy) myCardsEndY - getDp(90) - getDp(71) else otherCardsEndY + getDp(
                        44
                    ) + getDp(71)
                }

                2 -> {
                    endX =
                        ((((screenWidth - getDp(65) * 3 - getDp(9) * 3) / 2) + getDp(65) * 2 + getDp(9) * 2)).toFloat()
                    endY = if (isMy) myCardsEndY - getDp(90) - getDp(71) else otherCardsEndY + getDp(
                        44
                    ) + getDp(71)
                }

                3 -> {
                    endX = (((screenWidth - getDp(65) * 2 - getDp(9) * 2) / 2)).toFloat()
                    endY = if (isMy) myCardsEndY - getDp(90) - getDp(71) - getDp(90) - getDp(11) else otherCardsEndY + getDp(
                        44
                    ) + getDp(71) + getDp(90) + getDp(11)
                }

                4 -> {
                    endX =
                        ((((screenWidth - getDp(65) * 2 - getDp(9) * 2) / 2) + getDp(65) + getDp(9))).toFloat()
                    endY = if (isMy) myCardsEndY - getDp(90) - getDp(71) - getDp(90) - getDp(11) else otherCardsEndY + getDp(
                        44
                    ) + getDp(71) + getDp(90) + getDp(11)
                }
            }
            cardView.setImageResource(R.mipmap.ic_dznn_card_back)
            // The card records its owner, face resource, view, start position and end position;
            // every card is drawn with the back image until a face is set.
            val card = Card(
                player?.uid?:0, cardImgId, cardView,
                cardView.x, cardView.y,
                endX, endY, 1f
            )
            // Cards go into both the player's list, which openCard, clearUI and burnOpponentCards
            // use, and the returned list used for dealing.
            player?.cards!!.add(card)
            findViewById<ConstraintLayout>(R.id.clParent).addView(card.cardView)
            cardList.add(card)
        }
        return cardList
    }

    /** 发牌 */
    private fun sendAllCards(myCards: List<Int>, t: Int) {
        // The countdown covers the whole deal and ends with the timeout opening my card.
        startCountdown(t)
        val cards = initCards(myCards)
        // The covers and burns start only after dznnSendAllCard reports the deal finished, so they
        // are placed at the cards' final positions.
        dznnSendAllCard(cards) {
            isSendCards = true
            var delay = 0L
            cards.forEachIndexed { index, card ->
                // 添加覆盖层
                val cover = AppCompatImageView(this@DZNNActivity)
                if (index == 8) { // 最后一张牌旋转显示牌背
                    cover.x = card.cardView.x
                    cover.y = card.cardView.y
                    cover.setImageResource(R.mipmap.ic_dznn_card_my_last_card_back)
                    // The cover shows my card back and the face behind it is turned away, ready
                    // for openCard's flip.
                    card.cardView.rotationY = -180f
                    cover.layoutParams =
                        ConstraintLayout.LayoutParams(getDp(65), getDp(90))
                } else { // 非最后一张，显示烧牌覆盖层
                    cover.x = card.cardView.x - ((getDp(115) - getDp(65)) / 2) + getDp(3)
                    cover.y = card.cardView.y - ((getDp(160) - getDp(90)) / 2) + getDp(2)
                    cover.setImageResource(R.drawable.dznn_shaopai)
                    cover.layoutParams =
                        ConstraintLayout.LayoutParams(getDp(115), getDp(160))
                }
                findViewById<ConstraintLayout>(R.id.clParent).addView(cover)
                card.cardView2 = cover
                // The face is set under every cover; opponent cards get resource 0 here, which is
                // blank until GameOverEvent sets their images.
                card.cardView.setImageResource(card.imgId)
                // Only my first four cards are burnt open now; opponent covers and my last card
                // wait.
                if (index != 0 && index != 2 && index != 4 && index != 6) return@forEachIndexed
                // 依次烧开我方前四张牌
                delay = (50 * 17 * (index / 2) * 0.5).toLong()
                // delay is 425 ms times index/2, so the burns run at 200, 625, 1050 and 1475 ms
                // for indexes 0, 2, 4 and 6.
                App.post(delay + 200) {
                    if (isFinishing) {
                        return@post
                    }
                    burnMyCard(cover)
                }
                // Each iteration overwrites delay, so only the last burnt card's value counts:
                // 1275 + 1000 = 2275 ms.
                delay += 1000
            }
            // 开始游戏
            App.post(delay) {
                if (isFinishing) {
                    return@post
                }
                findViewById<AppCompatImageView>(R.id.ivStart).visibility = View.VISIBLE
                findViewById<AppCompatImageView>(R.id.ivOpenCard).visibility =
                    if (isTanPai) View.GONE else View.VISIBLE
            }
        }
    }

    /** 烧毁我方牌 */
    fun burnMyCard(iv: AppCompatImageView) {
        // The cover must hold the burn drawable, as an AnimationDrawable, since it is cast
        // directly; the cover is hidden after 850 ms, when the burn has played.
        val drawable = iv.drawable as AnimationDrawable
        drawable.start()
        App.post(850) {
            iv.visibility = View.GONE
        }
    }

    /** 烧开对手牌、显示对手牌型并结算 */
    private fun burnOpponentCards() {
        // All opponent covers burn at once and are hidden after 850 ms; a cover that is not an
        // AnimationDrawable is just hidden.
        val playerOpponent = getPlayerList().firstOrNull { it.uid != getMyId() }
        // 烧牌
        playerOpponent?.apply {
            this.cards?.forEach { card ->
                val cover = card.cardView2
                val drawable = cover?.drawable as? AnimationDrawable
                drawable?.start()
                App.post(850) {
                    card.cardView2?.visibility = View.GONE
                }
            }
        }
        // One second after the burn starts, the opponent's hand type pops in, both results are
        // settled, and the next-round button appears.
        App.post(1000) {
            if (isFinishing) {
                return@post
            }
            val playerMe = getPlayerList().firstOrNull { it.uid == getMyId() }
            // 显示对手牛牛Type
            llOpponentCardType = getCardTypeView(
                this,
                playerOpponent?.cardType ?: 0,
                getCardTypeMultiples()[playerOpponent?.cardType ?: 0]
            )
            val layoutParams = ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.WRAP_CONTENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT
            )
            layoutParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
            layoutParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
            layoutParams.topToBottom = com.sd02.ydgjv.R.id.clPlayer2
            // The type view is centred 90 dp below the opponent panel; the type indexes the list
            // from getCardTypeMultiples, so it must be within that list.
            layoutParams.topMargin = getDp(90)
            findViewById<ConstraintLayout>(R.id.clParent).addView(
                llOpponentCardType,
                layoutParams
            )
            val animatorSet = AnimatorSet()
            animatorSet.duration = 1000L
            animatorSet.interpolator = AccelerateDecelerateInterpolator()
            // The scale runs 4, 0.5, 1.5, then 1 while alpha fades in from 0, which gives a
            // drop-in and bounce over one second.
            val scaleX =
                ObjectAnimator.ofFloat(llOpponentCardType, "scaleX", 4f, 0.5f, 1.5f, 1f)
            val scaleY =
                ObjectAnimator.ofFloat(llOpponentCardType, "scaleY", 4f, 0.5f, 1.5f, 1f)
            val alpha =
                ObjectAnimator.ofFloat(llOpponentCardType, "alpha", 0f, 1f, 1f, 1f)
            animatorSet.playTogether(scaleX, scaleY, alpha)
            animatorSet.start()
            MediaPlayerHelper.getInstance()
                .playSoundVoice("run_money.mp3")
            // 结算
            settlement(true, playerMe?.winOrLoseMoney ?: 0.0)
            // Each side's money is adjusted and shown by settlement; a missing player settles 0.
            settlement(false, playerOpponent?.winOrLoseMoney ?: 0.0)
            findViewById<AppCompatImageView>(R.id.ivGoOn).visibility = View.VISIBLE // 显示下一局按钮
            // A second later my money label is rewritten from into_money, the value settlement has
            // just updated.
            App.post(1000) {
                if (isFinishing) {
                    return@post
                }
                findViewById<TextView>(R.id.tvPlayer1Money).text = playerMe?.into_money.toString()
            }
        }
    }

    /** 摊牌 */
    private fun openCard(
        cardType: Int,
        coverView: AppCompatImageView, cardView: AppCompatImageView
    ) {
        // 翻牌
        val coverFlip =
            ObjectAnimator.ofFloat(coverView, "rotationY", 0f, 180f)
        // Over 300 ms the cover turns 0 to 180 degrees while the face turns from -180 to 0, so the
        // face shows as the back goes away.
        val cardFlip =
            ObjectAnimator.ofFloat(cardView, "rotationY", -180f, 0f)
        val cardAnimatorSetBack = AnimatorSet()
        cardAnimatorSetBack.duration = 300L
        cardAnimatorSetBack.playTogether(
            coverFlip,
            cardFlip
        )
        // At the end the cover is hidden and the face rotation is reset to 0 in case the animation
        // stopped short of it.
        cardAnimatorSetBack.addListener(onEnd = {
            coverView.visibility = View.GONE
            cardView.rotationY = 0f
        })
        cardAnimatorSetBack.start()
        // The hand type appears at the flip's midpoint, 150 ms in.
        App.post(150) {
            if(isFinishing){
                return@post
            }
            // 显示牛牛Type
            llMyCardType = getCardTypeView(this, cardType, getCardTypeMultiples()[cardType])
            val layoutParams = ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.WRAP_CONTENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT
            )
            layoutParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
            layoutParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
            layoutParams.bottomToTop = com.sd02.ydgjv.R.id.clPlayer1
            // Centred 71 dp above my panel, the same 71 dp gap initCards leaves between my panel
            // and my first row of cards.
            layoutParams.bottomMargin = getDp(71)
            findViewById<ConstraintLayout>(R.id.clParent).addView(llMyCardType, layoutParams)
            val animatorSet = AnimatorSet()
            animatorSet.duration = 1000L
            animatorSet.interpolator = AccelerateDecelerateInterpolator()
            val scaleX = ObjectAnimator.ofFloat(llMyCardType, "scaleX", 4f, 0.5f, 1.5f, 1f)
            val scaleY = ObjectAnimator.ofFloat(llMyCardType, "scaleY", 4f, 0.5f, 1.5f, 1f)
            val alpha = ObjectAnimator.ofFloat(llMyCardType, "alpha", 0f, 1f, 1f, 1f)
            animatorSet.playTogether(scaleX, scaleY, alpha)
            animatorSet.start()
        }
    }

    /** 显示结算动画 */
    private fun settlement(isMy:Boolean, money: Double){
        // isMy picks the counter and labels: rnv1 and player 1's views for me, rnv2 and player 2's
        // views for the opponent.
        val player = getPlayerList().firstOrNull { it.uid == getMyId() }
        val rival = getPlayerList().firstOrNull { it.uid != getMyId() }
        val runNumberView = findViewById<RunNumberView>(if (isMy) R.id.rnv1 else R.id.rnv2)
        runNumberView.visibility = View.VISIBLE
        // Zero uses the grey colours and keeps the counter's current icon; a win uses gold with
        // the win icon; a loss uses grey with the lose icon.
        if (money == 0.0) {
            runNumberView.tv.setGradientColors(intArrayOf(
                Color.parseColor("#DAD9D6"), Color.parseColor("#9C9C9C"), Color.parseColor("#ABABAB")
            ))
        } else if (money > 0) {
            runNumberView.iv.setImageResource(R.mipmap.ic_dznn_win)
            runNumberView.tv.setGradientColors(intArrayOf(
                Color.parseColor("#FCFAE5"), Color.parseColor("#D2AC5D"), Color.parseColor("#CCAD77")
            ))
        } else {
            runNumberView.iv.setImageResource(R.mipmap.ic_dznn_lose)
            runNumberView.tv.setGradientColors(
                intArrayOf(
                    Color.parseColor("#DAD9D6"),
                    Color.parseColor("#9C9C9C"),
                    Color.parseColor("#ABABAB")
                )
            )
        }
        // The counter shows the absolute value, e.g. -12.5 runs to 12.5 with the lose icon.
        runNumberView.setWin(abs(money))
        runNumberView.setShowNum(abs(money).toString(), 2)
        runNumberView.startRun()
        // The signed amount is added to the player's into_money, e.g. 200.0 with -12.5 becomes
        // 187.5, and the money label is updated at once.
        if (isMy) {
            player?.apply {
                this.into_money += money
                findViewById<TextView>(R.id.tvPlayer1Money).text = this.into_money.toString()
            }
            findViewById<AppCompatImageView>(R.id.ivWinOrLosePlayer1).visibility = View.VISIBLE
            // Anything not above zero, a draw included, shows the lose badge.
            if (money > 0) {
                findViewById<AppCompatImageView>(R.id.ivWinOrLosePlayer1).setImageResource(R.mipmap.bg_dznn_win)
            } else {
                findViewById<AppCompatImageView>(R.id.ivWinOrLosePlayer1).setImageResource(R.mipmap.bg_dznn_lose)
            }
        } else {
            rival?.apply {
                this.into_money += money
                findViewById<TextView>(R.id.tvPlayer2Money).text = this.into_money.toString()
            }
            findViewById<AppCompatImageView>(R.id.ivWinOrLosePlayer2).visibility = View.VISIBLE
            if (money > 0) {
                findViewById<AppCompatImageView>(R.id.ivWinOrLosePlayer2).setImageResource(R.mipmap.bg_dznn_win)
            } else {
                findViewById<AppCompatImageView>(R.id.ivWinOrLosePlayer2).setImageResource(R.mipmap.bg_dznn_lose)
            }
        }
    }

    /** 开始倒计时 */
    private fun startCountdown(count: Int) {
        // Stopping and dropping the old timer first keeps only one countdown alive.
        timer?.stop()
        timer = null
        countdownNum = count
        // Ticks every second for count seconds; each tick shows countdownNum and then decrements
        // it.
        timer = CountDownTimerSupport(countdownNum *1000L, 1000L).apply {
            setOnCountDownTimerListener(object : OnCountDownTimerListener {
                override fun onTick(millisUntilFinished: Long) {
                    if (findViewById<LinearLayoutCompat>(R.id.llCountdown).visibility != View.VISIBLE) {
                        findViewById<LinearLayoutCompat>(R.id.llCountdown).visibility = View.VISIBLE
                    }
                    // Two-digit values use one image per digit, e.g. 15 shows ic_text_countdown_1
                    // and ic_text_countdown_5. Only the first and last digits are read, so the
                    // count must stay below 100; single digits hide the second image.
                    if(countdownNum >= 10){
                        val firstDigit = countdownNum.toString().first()
                        val secondDigit = countdownNum.toString().last()
                        val firstDigitResId = resources?.getIdentifier(
                            "ic_text_countdown_$firstDigit", "mipmap", packageName
                        )
                        firstDigitResId?.let { findViewById<AppCompatImageView>(R.id.ivCountdown1).setImageResource(it) }
                        val secondDigitResId = resources?.getIdentifier(
                            "ic_text_countdown_$secondDigit", "mipmap", packageName
                        )
                        secondDigitResId?.let {
                            findViewById<AppCompatImageView>(R.id.ivCountdown2).visibility = View.VISIBLE
                            findViewById<AppCompatImageView>(R.id.ivCountdown2).setImageResource(it)
                        }
                    } else {
                        val digitResId = resources?.getIdentifier(
                            "ic_text_countdown_$countdownNum", "mipmap", packageName
                        )
                        digitResId?.let { findViewById<AppCompatImageView>(R.id.ivCountdown1).setImageResource(it) }
                        findViewById<AppCompatImageView>(R.id.ivCountdown2).visibility = View.GONE
                    }
                    // Decrementing after drawing keeps countdownNum equal to the seconds still to
                    // show, which setPlayerUI uses to restart the countdown.
                    countdownNum -= 1
                }

                // On expiry, one default action is sent based on the step, at most one per call.
                override fun onFinish() {
                    findViewById<LinearLayoutCompat>(R.id.llCountdown).visibility = View.GONE
                    // 自动回复抢庄
                    if (gameStatus == 1 && findViewById<LinearLayoutCompat>(R.id.llQiangZhuang).visibility == View.VISIBLE) {
                        // While the grab box is still open in step 1, the multiple at index 0 is
                        // sent.
                        multiples.safeGet(0)?.let { GameApi.reBanker(it, TYPE) }
                        return
                    }
                    // 自动回复下注
                    val player = getPlayerList().firstOrNull { it.uid == getMyId() }
                    // A bettor who has not chosen bets minChip; it is recorded on the player first
                    // so the chip click and reEntry see a bet.
                    if (gameStatus == 2 && zhuangID != getMyId() && player != null && player.chip == 0 ) {
                        player.chip = minChip
                        GameApi.chipIn(minChip, TYPE)
                        return
                    }
                    // 自动摊牌
                    if (gameStatus == 3 && !isTanPai)
                        // A click is simulated so the timeout takes the same commit and flip path
                        // as the button.
                        findViewById<AppCompatImageView>(R.id.ivOpenCard).performClick()
                }

                override fun onCancel() {
                    findViewById<LinearLayoutCompat>(R.id.llCountdown).visibility = View.GONE
                }
            })
        }
        timer?.start()
    }

    /** 下注 */
    private fun chipIn(chip: Int) {
        // chipIn runs from DZNNDealEvent and reEntry; the label is built only once per round.
        if (llBetting != null) return // 已下注
        findViewById<RecyclerView>(R.id.rvChips).visibility = View.GONE
        timer?.stop()
        val bettorSeat = when (getMyId()) {
            zhuangID -> 1
            else -> 0
        }
        llBetting = LinearLayoutCompat(this).apply { orientation = LinearLayoutCompat.HORIZONTAL }
        llBetting!!.gravity = Gravity.CENTER
        var imageView = ImageView(this)
        imageView.setImageResource(R.mipmap.ic_text_betting2_xia) // 添加“下”字样
        llBetting!!.addView(imageView)
        imageView = ImageView(this)
        imageView.setImageResource(R.mipmap.ic_text_betting2_zhu) // 添加“注”字样
        llBetting!!.addView(imageView)
        // 添加数字
        val digits = chip.toString().toCharArray()
        for (digit in digits) {
            // One image per digit, e.g. chip 15 gives the two label images, images 1 and 5, then
            // the times image; a character that is not a digit, such as a minus sign, is skipped.
            val chipNum: Int = String(charArrayOf(digit)).toIntOrNull() ?: continue
            imageView = ImageView(this)
            imageView.setPadding(getDp(3), 0, 0, 0)
            imageView.setImageResource(
                resources.getIdentifier(
                    "ic_text_betting2_" + (chipNum),
                    "mipmap",
                    packageName
                )
            )
            llBetting!!.addView(imageView)
        }
        imageView = ImageView(this)
        imageView.setImageResource(R.mipmap.ic_text_betting2_times) // 添加“倍”字样
        llBetting!!.addView(imageView)
        // 设置资源位置
        val layoutParams = ConstraintLayout.LayoutParams(
            ConstraintLayout.LayoutParams.WRAP_CONTENT,
            ConstraintLayout.LayoutParams.WRAP_CONTENT
        )
        // Uses the same constraint targets as myQiangZhuang and otherQiangZhuang: below my panel,
        // or right of and aligned to the bottom of the opponent's.
        when (bettorSeat) {
            0 -> {
                layoutParams.startToStart = com.sd02.ydgjv.R.id.clPlayer1
                layoutParams.endToEnd = com.sd02.ydgjv.R.id.clPlayer1
                layoutParams.topToBottom = com.sd02.ydgjv.R.id.clPlayer1
                layoutParams.topMargin = getDp(3)
            }

            1 -> {
                layoutParams.startToEnd = com.sd02.ydgjv.R.id.clPlayer2
                layoutParams.bottomToBottom = com.sd02.ydgjv.R.id.clPlayer2
                layoutParams.leftMargin = getDp(8)
            }
        }
        findViewById<ConstraintLayout>(R.id.clParent).addView(llBetting, layoutParams)
    }

    /** 清空页面 */
    override fun clearUI() {
        // Removes or hides everything a round adds but keeps reusable views (frame, flag, marquee)
        // and player entries; reEntry and startNextGame both start with it.
        findViewById<AppCompatImageView>(R.id.ivStart).visibility = View.GONE
        findViewById<AppCompatImageView>(R.id.ivOpenCard).visibility = View.GONE
        // 筹码列表
        findViewById<RecyclerView>(R.id.rvChips).visibility = View.GONE
        // 匹配动画
        findViewById<TextView>(R.id.tvWaitingSelectRival).visibility = View.GONE
        findViewById<AppCompatImageView>(R.id.ivCancel).visibility = View.GONE
        findViewById<ConstraintLayout>(R.id.clParent).removeView(llMyCardType)
        findViewById<ConstraintLayout>(R.id.clParent).removeView(llOpponentCardType)
        findViewById<AppCompatImageView>(R.id.ivSelectRivalCursor).visibility = View.GONE
        // Empties the matching strip; findOpponent refills it.
        selectRivalAdapter.setList(null)
        // Card and cover views are removed from the layout and each player's list is emptied, so
        // the next initCards fills it from slot 0.
        getPlayerList().forEach { info ->
            info.cards?.forEach { card ->
                findViewById<ConstraintLayout>(R.id.clParent).removeView(card.cardView)
                findViewById<ConstraintLayout>(R.id.clParent).removeView(card.cardView2)
            }
            info.cards?.clear()
        }
        // 移除头像移动动画View
        findViewById<ConstraintLayout>(R.id.clParent).removeView(vMovePlayer1)
        findViewById<ConstraintLayout>(R.id.clParent).removeView(vMovePlayer2)
        vMovePlayer1 = null
        vMovePlayer2 = null
        ivMovePlayer1 = null
        ivMovePlayer2 = null
        // 移除抢庄倍率
        findViewById<ConstraintLayout>(R.id.clParent).removeView(myZhuangRateView)
        this.myZhuangRateView = null
        findViewById<ConstraintLayout>(R.id.clParent).removeView(opponentRateView)
        this.opponentRateView = null
        // 清空下注页面
        llBetting?.removeAllViews()
        findViewById<ConstraintLayout>(R.id.clParent).removeView(llBetting)
        llBetting = null
        // 清空结算信息
        findViewById<AppCompatImageView>(R.id.ivWinOrLosePlayer1).visibility = View.GONE
        findViewById<AppCompatImageView>(R.id.ivWinOrLosePlayer2).visibility = View.GONE
        findViewById<RunNumberView>(R.id.rnv1).visibility = View.GONE
        findViewById<RunNumberView>(R.id.rnv2).visibility = View.GONE
        findViewById<AppCompatImageView>(R.id.ivGoOn).visibility = View.GONE
        // 清空定庄信息
        vZhuangFlag?.visibility = View.GONE
        // The frame and flag are only hidden, because setZhuangUI and randomZhuangAnimation reuse
        // them.
        vSelectZhuang?.visibility = View.GONE
    }

    /** 游戏结算后，进行下一轮匹配 */
    private fun startNextGame() {
        // Clears the screen and the player list, resets the per-round flags and zhuang, shows the
        // matching UI, then asks the server to change desk.
        clearUI()
        // Players are cleared so the next EnterEvent builds a new list; GameOverEvent's results
        // are no longer needed.
        getPlayerList().clear()
        // zhuangID back to 0 makes a StartChipEvent arriving before a new grab resync instead of
        // betting.
        zhuangID = 0
        isSendCards = false
        isTanPai = false
        setInGame(false)
        needSetOpponentQiangZhuang = false
        // 页面全清空，重新查找玩家
        findViewById<SmartRefreshLayout>(R.id.srl).visibility = View.VISIBLE
        findViewById<View>(R.id.vMask).visibility = View.VISIBLE
        findViewById<ConstraintLayout>(R.id.clPlayer2).setVisible(false)
        findViewById<TextView>(R.id.tvWaitingSelectRival).visibility = View.VISIBLE
        findViewById<AppCompatImageView>(R.id.ivCancel).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tvDeskNo).text = ""
        // The desk label is blanked before the change request so the old number is not shown while
        // matching.
        GameApi.changedesk(0, -1)
    }

    /**
     * Layout whose views all the findViewById calls here expect.
     */
    override fun getLayoutId(): Int {
        return R.layout.act_dznn
    }

    /**
     * Redraws the matching text every 500 ms, cycling the trailing dots through none, one, two and
     * three; the new text is shown on the next run, and the loop stops at finish or when
     * selectOpponent removes it.
     */
    private val dotRunnable: Runnable = object : Runnable {
        override fun run() {
            if (isFinishing) return
            val builder =
                "正在为您匹配" + dots
            findViewById<TextView>(
                R.id.tvWaitingSelectRival).text = builder
            // The next run is queued before dots changes, so the text always shows the value from
            // the previous step.
            mHandler.postDelayed(this, 500)
            dots = when (dots.length) {
                0 -> "."
                1 -> ".."
                2 -> "..."
                else -> ""
            }
        }
    }

    /**
     * Binds one matching-strip item: a real avatar with a border, or the default image with the
     * border hidden for a placeholder.
     */
    class SelectRivalHolder(viewGroup: ViewGroup) : BaseHolder<RivalData>(viewGroup, R.layout.item_dznn_select_rival) {
        override fun convert(data: RivalData) {
            val avatarNo = data.avatarNo
            // avatarNo 0 is a placeholder that shows the default image with its border hidden;
            // other values outside 1..20 fall back to 1.
            val avatarResId = if (avatarNo != 0) {
                val photoNo = if (avatarNo in 1..20) avatarNo else 1
                App.getInstance().resources?.getIdentifier("photo_sex_${photoNo}", "mipmap", App.getInstance().packageName)
                    ?: R.mipmap.photo_sex_20
            } else {
                R.mipmap.ic_dznn_select_rival_default
            }
            itemView.findViewById<AppCompatImageView>(R.id.ivBorder).visibility = if (avatarNo == 0) View.GONE else View.VISIBLE
            itemView.findViewById<RoundedImageView>(R.id.ivRival).setImageResource(avatarResId)
        }
    }

    /**
     * avatarNo 0 marks a placeholder entry.
     */
    data class RivalData(var avatarNo:Int): HolderData
}
