/*
 * Runs a six-seat card table screen by reacting to bus events in a fixed order: game start, chip
 * list, chip results, deal, per-player completion, and end. The gameStatus field gates each event,
 * and an event that arrives in the wrong state calls initData instead of being applied. Each phase
 * adds overlay views to clParent (bet labels, cards, completion labels, settlement numbers, winner
 * masks) and records them in lists or SparseArrays so that clearUI can remove them all before the
 * next round or a re-entry. A single countdown timer places the minimum bet or presses flTanpai
 * when it expires, depending on gameStatus. At the end, results flow from playerLeadCards through
 * showResult and settlement to the go-on button, and startNextGame resets everything and asks for
 * a new desk.
 */
package com.sd02.dobhallv.localgame.ui.tbnn

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.graphics.Color
import android.graphics.Rect
import android.util.SparseArray
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.gyf.immersionbar.BarHide
import com.sd02.common.adapter.BaseAdapter
import com.sd02.common.adapter.BaseHolder
import com.sd02.common.adapter.HolderData
import com.sd02.common.app.App
import com.sd02.common.data.ArgName
import com.sd02.common.event.BusEvent
import com.sd02.common.extension.getDp
import com.sd02.common.extension.screenHeight
import com.sd02.common.extension.screenWidth
import com.sd02.common.extension.setGone
import com.sd02.common.extension.setVisible
import com.sd02.common.extension.safeGet
import com.sd02.common.util.ReflectUtils
import com.sd02.dobhallv.R
import com.sd02.dobhallv.localgame.MediaPlayerHelper
import com.sd02.dobhallv.localgame.TBNNChipHolder
import com.sd02.dobhallv.localgame.clickWithSound
import com.sd02.dobhallv.localgame.delayClickWithSound
import com.sd02.dobhallv.localgame.qznnLeadCards
import com.sd02.dobhallv.localgame.qznnSendCards
import com.sd02.dobhallv.localgame.settlementCoin
import com.sd02.dobhallv.localgame.showResultView
import com.sd02.dobhallv.localgame.startCommonGameView
import com.sd02.dobhallv.localgame.models.Card
import com.sd02.dobhallv.localgame.models.ChipData
import com.sd02.dobhallv.localgame.models.DealEvent
import com.sd02.dobhallv.localgame.models.EndEvent
import com.sd02.dobhallv.localgame.models.GameActiveBean
import com.sd02.dobhallv.localgame.models.GameActiveEvent
import com.sd02.dobhallv.localgame.models.GameStartEvent
import com.sd02.dobhallv.localgame.models.LateBean
import com.sd02.dobhallv.localgame.models.LateEvent
import com.sd02.dobhallv.localgame.models.Memberinfo
import com.sd02.dobhallv.localgame.models.TBNNChipListEvent
import com.sd02.dobhallv.localgame.models.TBNNChipOkEvent
import com.sd02.dobhallv.localgame.models.TBNNChipResultEvent
import com.sd02.dobhallv.localgame.net.GameApi
import com.sd02.dobhallv.localgame.ui.BaseNNGameActivity
import com.sd02.dobhallv.localgame.ui.qznn.widgets.GameCannotBackDialog
import com.sd02.dobhallv.localgame.ui.qznn.widgets.GameFeedbackDialog
import com.sd02.dobhallv.localgame.ui.qznn.widgets.GameRecordDialog
import com.sd02.dobhallv.localgame.ui.qznn.widgets.GameWaitingStartDialog
import com.sd02.dobhallv.localgame.ui.qznn.widgets.VoiceSettingDialog
import com.sd02.dobhallv.localgame.ui.tbnn.widgets.TBNNHelpDialog
import com.sd02.dobhallv.localgame.ui.tbnn.widgets.TrusteeshipDialog
import com.sd02.dobhallv.localgame.widgets.NNTypesPopupWindow
import com.sd02.dobhallv.localgame.widgets.RunNumberView
import `in`.xiandan.countdowntimer.CountDownTimerSupport
import `in`.xiandan.countdowntimer.OnCountDownTimerListener
import kotlinx.android.synthetic.main.act_tbnn.*
import kotlin.math.abs

class TBNNActivity : BaseNNGameActivity() {


    /**
     * TYPE is the game key passed to setGameType and to every GameApi call and dialog that needs
     * the game kind.
     */
    companion object {
        const val TYPE = "tbnn"
    }


    /**
     * Shown in initView and again by startNextGame; dismissed when a game starts, on re-entry and
     * in onDestroy.
     */
    private var gameWaitingStartDialog: GameWaitingStartDialog? = null
    /**
     * Seconds still to display; onTick draws this value and then decrements it, so it runs one
     * step ahead of the image on screen.
     */
    private var countdownNum = 0
    /**
     * Only one countdown exists at a time: startCountdown stops and replaces it, and the end
     * event, sendAllCards and the sixth completion label stop it.
     */
    private var timer: CountDownTimerSupport? = null
    /**
     * Bet labels keyed by player uid; an existing entry makes chipIn return early, so each player
     * gets at most one label per round.
     */
    private val bettingViews = SparseArray<LinearLayoutCompat>()
    /**
     * Settlement number views keyed by uid, removed and cleared by clearUI.
     */
    private val settlementViews = SparseArray<RunNumberView>()
    /**
     * Card-type views handed back by qznnLeadCards, removed by clearUI.
     */
    private val cardTypeViews = mutableListOf<View>()
    /**
     * Completion labels in the order they arrive; when the list reaches six, every seat is done
     * and the timer stops.
     */
    private val okViews = mutableListOf<TextView>()
    /**
     * Pulsing frames around winners; each view's tag holds its running animator so that clearUI
     * and onDestroy can cancel it.
     */
    private val winPlayerMaskViews = mutableListOf<AppCompatImageView>()
    /**
     * Seat layouts keyed by uid, filled in setPlayer and cleared in clearUI.
     */
    private val playerViews = SparseArray<ConstraintLayout>()//key uid
    private var chipAdapter: BaseAdapter? = null
    private var myCardAdapter: BaseAdapter? = null
    /**
     * Set once this player has finished, either from their own TBNNChipOkEvent or from the
     * re-entry flag; it keeps the countdown's expiry from pressing flTanpai a second time.
     */
    private var isTanPai = false
    /**
     * Every game event checks this value first, and a mismatch resets through initData rather than
     * drawing out-of-order UI.
     */
    private var gameStatus = 0 //0-init or waiting game end 1-chip-in 2-tanpai 3-result
    /**
     * Last GameActiveEvent body; on the end event, the amount at index 2 of each entry is added to
     * the matching player's result.
     */
    private var gameActive: GameActiveBean? = null

    /**
     * Forwarded to TBNNHelpDialog.
     */
    @ArgName
    private var starLevel = 0
    /**
     * Zero means auto-play is off; any other value is the bet that showChip places automatically,
     * and it also makes sendAllCards press flTanpai at once.
     */
    private var trusteeshipChip = 0


    override fun setGameType() {
        setGameType(TYPE)
    }

    override fun setAnte(ante: String) {
        ivGoOn.setVisible(false)
        tvAnte.text = "底注：$ante"
    }

    override fun setDeskId(deskId: String) {
        tvNo.text = deskId
    }

    /**
     * The base class sees every event first; the branches below then drive the round, and most
     * return early while isReEntry() is true so that live events cannot overwrite state that
     * reEntry is restoring.
     */
    override fun processMessageEvent(event: BusEvent) {
        super.processMessageEvent(event)
        when (event) {
            is LateEvent -> {
                val bean =
                    event.bean.body
                bean?.let {
                    // A null body is ignored, leaving the screen as it was.
                    reEntry(it)
                }
            }
            is GameStartEvent -> {
                //开始游戏
                startGame()
            }
            //1-闲家下注
            is TBNNChipListEvent -> {
                // Dropped during re-entry; the re-entry data already carries the current step.
                if (isReEntry()) {
                    return
                }
                // Seat positions 0 to 5 are hard-wired into the layout, so any other player count
                // resets instead of starting the chip phase.
                if (playerList.size != 6) {
                    initData()
                    return
                }
                gameStatus = 1
                val bean =
                    event.bean.body
                bean?.let {
                    // An empty offer shows no chip buttons and starts no countdown, although
                    // gameStatus has already moved to 1.
                    if (it.chip.isEmpty()) {
                        return
                    }
                    startCountdown(it.timeout)
                    showChip(it.chip)
                }
            }
            //下注结果
            is TBNNChipResultEvent -> {
                if (isReEntry()) {
                    return
                }
                // Chip results are only valid during the chip phase (state 1).
                if (gameStatus != 1) {
                    initData()
                    return
                }
                val bean = event.bean.body
                bean?.let {
                    // The body is a list with the uid at index 0 and the chip at index 1; if
                    // either is missing, nothing is recorded.
                    val uid = bean.safeGet(0)
                    val chip = bean.safeGet(1)
                    if (uid != null && chip != null) {
                        playerList.find { it.uid == uid }?.let { playerInfo ->
                            playerInfo.chip = chip
                        }
                        // Also called for this player's own result, but chipIn returns early if
                        // the label was already drawn locally at click time.
                        chipIn(chip, uid)
                    }
                }
            }


            //2-闲家发牌
            is DealEvent -> {
                if (isReEntry()) {
                    return
                }
                // Dealing is only accepted straight after the chip phase, and it moves the round
                // to state 2.
                if (gameStatus != 1) {
                    initData()
                    return
                }
                val bean =
                    event.bean.body
                bean?.let {
                    gameStatus = 2
                    val me = playerList.find { playerInfo -> playerInfo.uid == getMyId() }
                    // Only this player's card type is known at deal time; the other players' types
                    // arrive with the end event.
                    me?.cardType = it.type
                    sendAllCards(it.cards, it.t)
                }
            }

            is GameActiveEvent -> {
                val bean =
                    event.bean.body
                bean?.let {
                    gameActive = it
                }
            }

            //結束探牌
            is TBNNChipOkEvent -> {
                if (isReEntry()) {
                    return
                }
                // Completion events are only valid in state 2.
                if (gameStatus != 2) {
                    initData()
                    return
                }
                val bean =
                    event.bean.body
                bean?.let {
                    // This player's own completion marks isTanPai, so the countdown's expiry will
                    // not press flTanpai again.
                    if (it.uid == getMyId()) {
                        isTanPai = true
                    }
                    // Unknown uids are ignored inside setOK.
                    setOK(it.uid)
                }
            }

            is EndEvent -> {
                if (isReEntry()) {
                    return
                }
                // If this player never finished, the end event does the same hiding as pressing
                // flTanpai but sends no chipOk.
                if (flTanpai.isVisible) {
                    myCardAdapter?.setList(arrayListOf())
                    flTanpai.setGone(false)
                    val me = playerList.find { it.uid == getMyId() }
                    me?.cards?.let {
                        it.forEach {
                            it.cardView.setGone(true)
                        }
                    }
                }

                /*************赋值翻牌信息--开始******************************************************/
                gameStatus = 3
                // Stopping here keeps onFinish from betting or pressing flTanpai once results are
                // in, because gameStatus is already 3.
                timer?.stop()
                // Completion labels are removed before the cards are revealed.
                okViews.forEach {
                    clParent.removeView(it)
                }
                okViews.clear()
                val bean =
                    event.bean.body
                bean?.let {
                    it.infos.forEach forInfos@{ info ->
                        val playerId = info.safeGet(0).toString().toInt()
                        // A uid not in playerList is skipped and never reaches leadList, so the
                        // reveal starts only if all six entries match.
                        val playerInfo = playerList.find { it.uid == playerId } ?: return@forInfos
                        // A missing amount counts as 0.0, which settlement shows as a draw.
                        val winOrLose = info.safeGet(3)?.toString()?.toDouble() ?: 0.0
                        playerInfo.winOrLoseMoney = winOrLose
                        //加上 gameActive 中该玩家的输赢
                        gameActive?.let { gameActive ->
                            gameActive.info?.forEach { activeInfo ->
                                val activePlayerId =
                                    activeInfo.safeGet(0).toString().toInt()
                                if (playerInfo.uid == activePlayerId) {
                                    val activeWinOrLose =
                                        activeInfo.safeGet(2).toString().toDouble()
                                    playerInfo.winOrLoseMoney += activeWinOrLose
                                }
                            }
                        }

                        //座位3和5是反向发牌，其他是顺向发牌
                        val cardType = info.safeGet(2)?.toString()?.toInt() ?: 0
                        playerInfo.cardType = cardType
                        // Seats 3 and 5 lay their cards out leftward and are added to clParent in
                        // reverse, so their ids must be matched in reverse order too.
                        val reversed =
                            ((playerList.indexOf(playerInfo) == 3 || playerList.indexOf(playerInfo) == 5))
                        var index = 0
                        playerInfo.cards?.forEach { card ->
                            val id = if (info.safeGet(1) != null) {
                                val cardIdList = info.safeGet(1) as List<Long>?
                                cardIdList?.let { ids ->
                                    val cardId =
                                        if (reversed) {
                                            //反向发的牌用（4-index）反转
                                            ids.safeGet(4 - index++)
                                        } else {
                                            ids.safeGet(index++)
                                        }
                                    cardId
                                }
                            } else {
                                null
                            }
                            // getIdentifier returns 0 when no drawable with that name exists, for
                            // example when the id is null.
                            card.imgId = resources.getIdentifier(
                                "ic_card_${id}",
                                "mipmap",
                                packageName
                            )
                        }
                        leadList.add(playerInfo)
                        // The reveal only starts once all six players are collected, so it runs in
                        // the order the infos arrived.
                        if (leadList.size == 6) {
                            playerLeadCards()
                        }
                    }
                }
            }
        }
    }

    /**
     * Lowest offered chip, taken from the first entry of each chip offer; it is the bet placed
     * automatically when the chip countdown expires.
     */
    private var minChip = 1
    /**
     * Index into leadList of the player being revealed; it advances every 500ms and is reset by
     * the last reveal's callback.
     */
    private var leadIndex = 0
    private val leadList = mutableListOf<Memberinfo>()
    /**
     * Reveals one player per call: the card-type voice plays 100ms later, qznnLeadCards flips the
     * cards, and a post 500ms later calls this again for the next index. With six players the
     * reveals start at 0, 500, 1000, 1500, 2000 and 2500ms. The callback for the last player
     * clears the list and calls showResult 1s later.
     */
    private fun playerLeadCards() {
        val playerInfo = leadList.safeGet(leadIndex) ?: return
        val position = playerList.indexOf(playerInfo)
        App.post(100L) {
            if (isFinishing) {
                return@post
            }

            // Avatar numbers above 10 pick the "nv" voice prefix and the rest pick "nan"; the card
            // type completes the file name.
            val gender = if (playerInfo.avatar_no > 10) "nv" else "nan"
            val sound = "${gender}type${playerInfo.cardType}.mp3"
            MediaPlayerHelper.getInstance().playSoundVoice(sound)
        }
        clParent.qznnLeadCards(
            playerInfo.cardType,
            playerInfo.cards!!,
            getCardTypeMultiples(),
            position == 3 || position == 5
        ) {
            cardTypeViews.add(it)
            // Only the callback for the final player ends the sequence; earlier callbacks just
            // collect their card-type views.
            if (leadIndex == leadList.size - 1) {
                leadIndex = 0
                leadList.clear()
                App.post(1000L) {
                    showResult()
                }
            }
        }
        App.post(500L) {
            // Stops once the last index has been started, so the chain calls itself exactly
            // leadList.size - 1 more times.
            if (leadIndex < leadList.size - 1) {
                leadIndex++
                playerLeadCards()
            }
        }
    }

    /**
     * A positive own result shows the win banner first and delays the coins and numbers by 500ms;
     * otherwise they start at once. setInGame(false) lets the back button leave again, and the
     * go-on button appears 2s after the numbers start.
     */
    fun showResult() {
        val me = playerList.find { it.uid == getMyId() }
        val myResult = me?.winOrLoseMoney ?: 0.0
        val win = myResult > 0.0

        if (win) {
            clParent.showResultView(R.mipmap.bg_win) {}
        }
        App.post(if (win) 500L else 0L) {
            coinAnimation()
            MediaPlayerHelper.getInstance().playSoundVoice("run_money.mp3")
            // settlement also adds each amount to the player's into_money and refreshes their
            // money text.
            playerList.forEach {
                settlement(it.uid, it.winOrLoseMoney)
            }
            setInGame(false)
            App.post(2000L) {
                showGoOnGame()
            }
        }
    }

    /**
     * Returns the avatar centre in clParent coordinates, offset by 16dp and 17dp up and to the
     * left. Any position outside 0 to 5, such as the -1 that indexOf gives for a missing player,
     * yields (0, 0).
     */
    private fun avatarCenter(position: Int): Pair<Float, Float> {
        val playerLayoutId = when (position) {
            0 -> R.id.clPlayer1
            1 -> R.id.clPlayer2
            2 -> R.id.clPlayer3
            3 -> R.id.clPlayer4
            4 -> R.id.clPlayer5
            5 -> R.id.clPlayer6
            else -> return Pair(0f, 0f)
        }

        val photoId = when (position) {
            0 -> R.id.ivPlayer1Avatar
            1 -> R.id.ivPlayer2Avatar
            2 -> R.id.ivPlayer3Avatar
            3 -> R.id.ivPlayer4Avatar
            4 -> R.id.ivPlayer5Avatar
            else -> R.id.ivPlayer6Avatar
        }

        val playerLayout = findViewById<ConstraintLayout>(playerLayoutId)
        val photoView = findViewById<AppCompatImageView>(photoId)
        val x = playerLayout.x + photoView.x + photoView.width / 2 - 16.getDp()
        val y = playerLayout.y + photoView.y + photoView.height / 2 - 17.getDp()
        return Pair(x, y)
    }

    /**
     * Coins fly from every loser's avatar to the first player with a positive result. When nobody
     * won, indexOf(null) is -1 and the target is (0, 0).
     */
    private fun coinAnimation() {

        val losers = playerList.filter { it.winOrLoseMoney < 0 }
        val winner = playerList.find { it.winOrLoseMoney > 0 }

        var toX = 0f
        var toY = 0f

        val winnerIndex = playerList.indexOf(winner)
        val (x, y) = avatarCenter(winnerIndex)
        toX = x
        toY = y


        var loseCount = losers.size
        losers.forEach {
            val index = playerList.indexOf(it)
            val (fromX, fromY) = avatarCenter(index)
            coinAnimationWin(
                this,
                fromX = fromX,
                fromY = fromY,
                toX = toX,
                toY = toY
            ) { _ ->
                loseCount--
            }
        }
    }

    /**
     * Forwards to clParent.settlementCoin and passes the coin image list it reports on to the
     * listener.
     */
    private fun coinAnimationWin(
        activity: TBNNActivity,
        fromX: Float,
        fromY: Float,
        toX: Float,
        toY: Float,
        onFinishedListener: ((imageList: List<AppCompatImageView>) -> Unit)
    ) {
        activity.clParent.settlementCoin(
            fromX,
            fromY,
            toX,
            toY
        ) {
            onFinishedListener(it)
        }
    }


    fun showGoOnGame() {
        ivGoOn.setVisible(true)
    }

    /**
     * Dismisses the waiting dialog, plays the start sound and runs the shared start animation; the
     * chip buttons are shown after it only when auto-play is off, because auto-play bets without
     * them.
     */
    private fun startGame() {
        //开始游戏
        gameWaitingStartDialog?.dismissAllowingStateLoss()
        vMask.setGone(false)
        MediaPlayerHelper.getInstance().playSoundVoice("game_start.mp3")
        clParent.startCommonGameView {
            if (trusteeshipChip == 0) {
                rvChips.setGone(true)
            }
        }
        setPlayersUI()
    }

    /**
     * Hides the system bars and lets the table draw under them.
     */
    override fun initImmersionBar() {
        immersionBar
            ?.hideBar(BarHide.FLAG_HIDE_BAR)
            ?.fitsSystemWindows(false)
            ?.init()
    }

    override fun getLayoutId() = R.layout.act_tbnn

    /**
     * Each seat's button behaviour is set up once; handlers read the live fields, so they follow
     * the state of the current round.
     */
    override fun initListener() {
        // Finishing hides the large hand and the small card backs straight away; the completion
        // label itself only appears when the server's TBNNChipOkEvent comes back.
        flTanpai.delayClickWithSound {
            myCardAdapter?.setList(arrayListOf())
            flTanpai.setGone(false)
            val me = playerList.find { it.uid == getMyId() }
            me?.cards?.let {
                it.forEach {
                    it.cardView.setGone(true)
                }
            }
            GameApi.chipOk(TYPE)
        }
        ivSetting.clickWithSound {
            // Judging by this toggle, setGone(true) shows a view and setGone(false) hides it, and
            // the rest of the file uses it the same way.
            if (llSetting.isVisible) {
                llSetting.setGone(false)
            } else {
                llSetting.setGone(true)
            }
        }
        ivBack.delayClickWithSound {
            // Leaving is blocked while inGame, which is set by setPlayersUI and cleared by
            // showResult and startNextGame.
            if (inGame) {
                val dialog = GameCannotBackDialog()
                dialog.show(supportFragmentManager, "GameCannotBackDialog")
            } else {
                back2Pre()
            }
        }
        ivVoiceSetting.delayClickWithSound {
            val dialog = VoiceSettingDialog()
            dialog.show(supportFragmentManager, "VoiceSettingDialog")
        }
        ivRecord.delayClickWithSound {
            val dialog = GameRecordDialog("1036")
            dialog.show(supportFragmentManager, "GameRecordDialog")
        }
        ivPaixing.delayClickWithSound {
            // Closes the settings menu before opening the card-type popup below ivSetting.
            llSetting.setGone(false)
            NNTypesPopupWindow(this, getCardTypeMultiples()).showAsDropDown(ivSetting)
        }
        ivHelp.delayClickWithSound {
            val dialog = TBNNHelpDialog(starLevel, getCardTypeMultiples())
            dialog.show(supportFragmentManager, "TBNNHelpDialog")
        }
        ivFeedback.delayClickWithSound {
            val dialog = GameFeedbackDialog(TYPE)
            dialog.show(supportFragmentManager, "GameFeedbackDialog")
        }

        ivGoOn.delayClickWithSound {
            startNextGame()
        }

        ivTrusteeship.delayClickWithSound {

            // A non-zero chip means auto-play is on, so a tap turns it off.
            if (trusteeshipChip != 0) {
                trusteeshipChip = 0
                ivTrusteeship.setImageResource(R.mipmap.bg_tbnn_trusteeship_on)
            } else {
                //显示选择对话框后再显示是否托管
                chipList?.let {
                    val dialog =
                        TrusteeshipDialog(it) { chip ->
                            trusteeshipChip = chip
                        }
                    dialog.show(supportFragmentManager, "TrusteeshipDialog")
                }
            }


        }

    }

    /**
     * Creates the waiting dialog (its button leaves the screen), registers TBNNChipHolder and
     * MyCardHolder in the item-type map of their adapters using the hash of the class name
     * returned by ReflectUtils.getTypeClass, and sets up the horizontal hand strip.
     */
    override fun initView() {
        vPool = nnPoolView
        gameWaitingStartDialog = GameWaitingStartDialog {
            it.dismissAllowingStateLoss()
            back2Pre()
        }
        gameWaitingStartDialog?.show(supportFragmentManager, "GameWaitingStartDialog")

        //下注筹码
        chipAdapter = BaseAdapter(this).also { adapter ->
            ReflectUtils.getTypeClass(TBNNChipHolder::class.java, HolderData::class.java)?.let {
                adapter.holderManager.mItemType2Holder[it.name.hashCode()] = TBNNChipHolder::class.java
            }
            adapter.setOnItemClickListener { _, _, position ->
                val item = adapter.getItem(position)
                //按钮的点击事件放在这里再处理
                if (item is ChipData) {
                    // A tap records the bet locally, sends it, shows tvLoadingOther and draws the
                    // label at once; chipIn then hides the chip buttons.
                    playerList.find { it.uid == getMyId() }?.chip = item.chip
                    GameApi.chipIn(item.chip, TYPE)
                    tvLoadingOther.setGone(true)
                    chipIn(item.chip, getMyId())
                }

            }
        }

        val myCardsLayoutParams = rvMyCards.layoutParams
        if (myCardsLayoutParams is ConstraintLayout.LayoutParams) {
            // Centres a 255dp-wide strip: on an 800px-wide screen at density 2, the margin is (800
            // - 510) / 2 = 145px.
            myCardsLayoutParams.marginStart = (screenWidth() - 255.getDp()) / 2
        }
        rvMyCards.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        rvMyCards.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State
            ) {
                super.getItemOffsets(outRect, view, parent, state)
                // Puts a 3dp gap before every card except the first.
                if (parent.getChildAdapterPosition(view) != 0) {
                    outRect.left = 3.getDp()
                }
            }
        })
        myCardAdapter = BaseAdapter(this).also { adapter ->
            ReflectUtils.getTypeClass(MyCardHolder::class.java, HolderData::class.java)?.let {
                adapter.holderManager.mItemType2Holder[it.name.hashCode()] = MyCardHolder::class.java
            }
        }
        rvMyCards.adapter = myCardAdapter
    }

    override fun initData() {
        super.initData()
    }

    /**
     * Rebuilds the table for a player who rejoins mid-round: clears leftovers, restores each
     * player's card type and chip from infos, redraws what the server step implies, then restarts
     * the countdown with the remaining seconds.
     */
    private fun reEntry(bean: LateBean) {
        clearUI()
        gameWaitingStartDialog?.dismissAllowingStateLoss()
        vMask.setGone(false)
        // bean.step uses the same values as gameStatus and drives the branch below.
        gameStatus = bean.step


        // The seat layout assumes exactly six players; with any other count nothing is restored
        // and the re-entry ends.
        if (playerList.size != 6) {
            setReEntry(false)
            return
        }
        setPlayersUI()
        //处理综合信息
        /*
        玩家id	0
        是否已选好牌	2
        牌	3
        牌型	4
        下注注数	5
         */

        bean.infos?.forEach { info ->
            val playerId = (info.safeGet(0) as? Long)?.toInt()
            val player = playerList.find { it.uid == playerId }
            player?.let {
                val cardType = (info.safeGet(4) as? Long)?.toInt() ?: 0
                player.cardType = cardType
            }
            player?.let {
                val chip = (info.safeGet(5) as? Long)?.toInt() ?: 0
                player.chip = chip
            }
        }

        // Steps 0 and 1 restore the same way: existing bets are redrawn, and the chip buttons
        // return only if this player has not bet yet.
        when (gameStatus) {

            0 -> {
                playerList.forEach {
                    if (it.chip > 0) {
                        chipIn(it.chip, it.uid)
                    }
                }
                playerList.find { it.uid == getMyId() }?.let {
                    if (it.chip == 0) {
                        bean.chip?.let { chips ->
                            showChip(chips)
                        }
                    }
                }
            }
            1 -> {
                playerList.forEach {
                    if (it.chip > 0) {
                        chipIn(it.chip, it.uid)
                    }
                }
                playerList.find { it.uid == getMyId() }?.let {
                    if (it.chip == 0) {
                        bean.chip?.let { chips ->
                            showChip(chips)
                        }
                    }
                }
            }
            // Step 2 redraws the bets and the dealt cards without animation, then restores this
            // player's hand and every completion label.
            2 -> {
                playerList.forEach {
                    if (it.chip > 0) {
                        chipIn(it.chip, it.uid)
                    }
                }
                val cardIdList = mutableListOf<Int>()
                bean.infos?.forEach {
                    val playerId = (it.safeGet(0) as? Long)?.toInt()
                    if (playerId != getMyId()) {
                        return@forEach
                    }
                    val cardIds = it.safeGet(3)
                    if (cardIds is List<*>) {
                        // Card ids at index 3 may arrive as any Number and are narrowed through
                        // Long to Int.
                        cardIds.forEach {
                            cardIdList.add((it as Number).toLong().toInt())
                        }
                    }
                    val tanpaiFlag = it.safeGet(2) as? Long
                    isTanPai = tanpaiFlag?.toInt() == 1
                }
                // initCards needs this player's ids in order, because seat 0's k-th card takes
                // cardIdList[k].
                val cards = initCards(cardIdList)
                cards.forEach {
                    // Cards are placed straight at their end positions and made opaque; only this
                    // player's own backs are shown.
                    it.cardView.alpha = 1f
                    if (it.playerId == getMyId()) {
                        it.cardView.setGone(false)
                    }
                    it.cardView.x = it.endX
                    it.cardView.y = it.endY
                }
                // flTanpai stays visible only when this player has not finished yet.
                flTanpai.setGone(!isTanPai)
                if (!isTanPai) {

                    // The large hand is refilled from the face images that initCards assigned.
                    playerList.find { it.uid == getMyId() }?.cards?.forEach {
                        myCardAdapter?.addData(MyCardData(it.imgId))
                    }
                } else {
                    myCardAdapter?.setList(arrayListOf())
                    playerList.find { it.uid == getMyId() }?.cards?.forEach {
                        it.cardView.setGone(true)
                    }
                }
                // Each player with flag 1 at index 2 gets a completion label; for seat 0, setOK
                // also clears the hand again.
                bean.infos?.forEach {
                    val playerId = (it.safeGet(0) as? Long)?.toInt()
                    val tanpai = (it.safeGet(2) as? Long)?.toInt()
                    if (tanpai == 1) {
                        playerId?.let { id ->
                            setOK(id)
                        }
                    }
                }
            }
        }

        // A zero or negative remainder starts no countdown.
        if (bean.t > 0) {
            startCountdown(bean.t)
        }
        // Live events are accepted again from here on.
        setReEntry(false)
    }

    /**
     * Stores the lowest chip (first entry, or 1 if empty) and the offer. With auto-play on, the
     * chosen chip is sent without showing buttons and no bet label is drawn here. Otherwise the
     * grid is rebuilt with one column per chip, for example four columns for [1, 2, 3, 5], but
     * only when the number of chips has changed or no grid exists yet.
     */
    private fun showChip(chips: List<Int>) {
        minChip = chips.safeGet(0) ?: 1
        chipList = chips
        if (trusteeshipChip > 0) {
            playerList.find { it.uid == getMyId() }?.chip = trusteeshipChip // the countdown's end must not bet again
            GameApi.chipIn(
                trusteeshipChip,
                TYPE
            )
            tvLoadingOther.setGone(true)
        } else {
            if (rvChips.layoutManager == null || chipAdapter?.data == null || (chipAdapter?.data?.size != chips.size)
            ) {
                rvChips.layoutManager = GridLayoutManager(this, chips.size)
                rvChips.adapter = chipAdapter
                chipAdapter?.setList(mutableListOf<ChipData>().also { chipList ->
                    chips.forEach { chip ->
                        chipList.add(
                            ChipData(chip)
                        )
                    }
                })
            }
        }
    }

    /**
     * Latest chip offer; needed by the auto-play dialog.
     */
    private var chipList: List<Int>? = null

    /**
     * Holds the drawable resource id of one card face in the large hand.
     */
    data class MyCardData(val id: Int) : HolderData
    /**
     * Resizes every bound card to 48 by 65dp before setting its face.
     */
    class MyCardHolder(viewGroup: ViewGroup) :
        BaseHolder<MyCardData>(viewGroup, R.layout.item_qznn_card) {
        override fun convert(data: MyCardData) {
            val layoutParams = itemView.findViewById<AppCompatImageView>(R.id.ivCard).layoutParams
            layoutParams.width = 48.getDp()
            layoutParams.height = 65.getDp()
            itemView.findViewById<AppCompatImageView>(R.id.ivCard).layoutParams = layoutParams
            itemView.findViewById<AppCompatImageView>(R.id.ivCard).setImageResource(data.id)

        }
    }

    /**
     * playerList index k fills clPlayer(k+1); index 0 is this player's seat, matching initCards.
     * Missing entries leave that seat's data untouched, but all six seat layouts are shown and
     * inGame is set.
     */
    private fun setPlayersUI() {
        setInGame(true)
        playerList.safeGet(0)?.let {
            setPlayer(
                it,
                clPlayer1,
                flPlayer1PhotoFrame,
                ivPlayer1Avatar,
                tvPlayer1ID,
                tvPlayer1Money
            )
        }
        playerList.safeGet(1)?.let {
            setPlayer(
                it,
                clPlayer2,
                flPlayer2PhotoFrame,
                ivPlayer2Avatar,
                tvPlayer2ID,
                tvPlayer2Money
            )
        }
        playerList.safeGet(2)?.let {
            setPlayer(
                it,
                clPlayer3,
                flPlayer3PhotoFrame,
                ivPlayer3Avatar,
                tvPlayer3ID,
                tvPlayer3Money
            )
        }
        playerList.safeGet(3)?.let {
            setPlayer(
                it,
                clPlayer4,
                flPlayer4PhotoFrame,
                ivPlayer4Avatar,
                tvPlayer4ID,
                tvPlayer4Money
            )
        }
        playerList.safeGet(4)?.let {
            setPlayer(
                it,
                clPlayer5,
                flPlayer5PhotoFrame,
                ivPlayer5Avatar,
                tvPlayer5ID,
                tvPlayer5Money
            )
        }
        playerList.safeGet(5)?.let {
            setPlayer(
                it,
                clPlayer6,
                flPlayer6PhotoFrame,
                ivPlayer6Avatar,
                tvPlayer6ID,
                tvPlayer6Money
            )
        }

        clPlayer1.setGone(true)
        clPlayer2.setGone(true)
        clPlayer3.setGone(true)
        clPlayer4.setGone(true)
        clPlayer5.setGone(true)
        clPlayer6.setGone(true)
    }

    /**
     * Draws one seat: avatar, masked name and balance, and registers the seat layout under the
     * uid.
     */
    private fun setPlayer(
        playerInfo: Memberinfo,
        clPlayer: ConstraintLayout,
        photoFrame: FrameLayout,
        ivAvatar: ImageView,
        tvName: TextView,
        tvMoney: TextView
    ) {
        photoFrame.setBackgroundResource(R.mipmap.bg_player_level1)
        playerViews.put(playerInfo.uid, clPlayer)
        try {
            var avatarNo = playerInfo.avatar_no
            // Avatar numbers outside 1 to 20 fall back to 1.
            if (avatarNo < 1 || avatarNo > 20) {
                avatarNo = 1
            }
            // getIdentifier returns 0 for an unknown name; the fallback only applies when
            // resources is null.
            ivAvatar.setImageResource(
                resources?.getIdentifier(
                    "photo_sex_${avatarNo}",
                    "mipmap",
                    packageName
                ) ?: R.mipmap.photo_sex_20
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
        if (getMyId() == playerInfo.uid) {
            tvName.text = playerInfo.nickname
        } else {
            // Other players show only their last three characters: "abcdef" becomes "****def",
            // while "ab" stays "****ab".
            val nickname = if (playerInfo.nickname.length > 3) {
                playerInfo.nickname.substring(playerInfo.nickname.length - 3)
            } else {
                playerInfo.nickname
            }
            tvName.text = "****$nickname"
        }
        tvMoney.text = playerInfo.into_money.toString()
    }

    /**
     * Restarts the single countdown for count seconds with a 1s tick; each tick draws countdownNum
     * and decrements it, and expiry acts according to gameStatus.
     */
    private fun startCountdown(count: Int) {
        timer?.stop()
        timer = null
        countdownNum = count
        timer = CountDownTimerSupport(countdownNum * 1000L, 1000L)
        timer?.setOnCountDownTimerListener(object : OnCountDownTimerListener {
            override fun onTick(millisUntilFinished: Long) {
                if (!llCountdown.isVisible) {
                    llCountdown.setGone(true)
                }
                var id: Int? = null
                // Ten is drawn as two images, "1" and "0"; any other value uses one image named
                // after the digit, with the second image hidden.
                if (countdownNum == 10) {
                    ivCountdown1.setImageResource(R.mipmap.ic_text_countdown_1)
                    ivCountdown2.setGone(true)
                    ivCountdown2.setImageResource(R.mipmap.ic_text_countdown_0)
                } else {
                    id = resources?.getIdentifier(
                        "ic_text_countdown_$countdownNum",
                        "mipmap",
                        packageName
                    )
                    id?.let {
                        ivCountdown1.setImageResource(it)
                    }
                    ivCountdown2.setGone(false)
                }
                countdownNum--
            }

            override fun onFinish() {
                //隐藏倒计时
                llCountdown.setVisible(false)
                // In the chip phase, a player who has not bet yet (chip 0) is given minChip and it
                // is sent; a bet already placed, including an auto-play one, is left alone.
                if (gameStatus == 1) {
                    //超时后自动选择最小注数
                    val me = playerList.find { it.uid == getMyId() }
                    if (me == null) {
                        return
                    }
                    if (me.chip == 0) {
                        me.chip = minChip
                        GameApi.chipIn(
                            minChip,
                            TYPE
                        )
                        tvLoadingOther.setGone(true)
                    }
                } else if (gameStatus == 2) {
                    if (!isTanPai) {
                        flTanpai.performClick()
                    }
                }
            }

            override fun onCancel() {
                //隐藏倒计时
                llCountdown.setVisible(false)
            }
        })
        timer?.start()
    }

    //下注
    private fun chipIn(chip: Int, playerId: Int) {

        if (bettingViews.get(playerId) != null) {
            return
        }
        if (playerId == getMyId()) {
            rvChips.setGone(false)
        }

        val playerInfo =
            playerList.find { it.uid == playerId }
        val position = playerList.indexOf(playerInfo)
        val container = LinearLayoutCompat(this).also {
            it.orientation = LinearLayoutCompat.HORIZONTAL
            it.gravity = Gravity.CENTER
            it.addView(ImageView(this).also {
                it.setImageResource(R.mipmap.ic_tbnn_chip_xia)
            })
            it.addView(ImageView(this).also {
                it.setImageResource(R.mipmap.ic_tbnn_chip_zhu)
            })

            chip.toString().toCharArray().forEach { c ->
                val num = c.toString().toIntOrNull()
                // Characters that are not digits, such as a minus sign, are skipped.
                if (num != null) {
                    it.addView(ImageView(this).also {
                        it.setPadding(3.getDp(), 0, 0, 0)
                        it.setImageResource(
                            resources.getIdentifier(
                                "ic_tbnn_chip_$num",
                                "mipmap",
                                packageName
                            )
                        )
                    })
                }
            }

            it.addView(ImageView(this).also {
                it.setImageResource(R.mipmap.ic_tbnn_chip_bei)
            })
        }

        val params = ConstraintLayout.LayoutParams(
            ConstraintLayout.LayoutParams.WRAP_CONTENT,
            ConstraintLayout.LayoutParams.WRAP_CONTENT
        )

        // Positions 0, 3 and 5 put the label to the left of the seat; 1, 2 and 4 put it to the
        // right.
        when (position) {
            0 -> {
                params.endToStart = R.id.clPlayer1
                params.topToTop = R.id.clPlayer1
                params.bottomToBottom = R.id.clPlayer1
                params.rightMargin = 4.getDp()
            }

            1 -> {
                params.startToEnd = R.id.clPlayer2
                params.topToTop = R.id.clPlayer2
                params.bottomToBottom = R.id.clPlayer2
                params.leftMargin = 4.getDp()
            }
            2 -> {
                params.startToEnd = R.id.clPlayer3
                params.topToTop = R.id.clPlayer3
                params.leftMargin = 6.getDp()

            }
            3 -> {
                params.endToStart = R.id.clPlayer4
                params.topToTop = R.id.clPlayer4
                params.rightMargin = 8.getDp()
            }
            4 -> {
                params.startToEnd = R.id.clPlayer5
                params.topToTop = R.id.clPlayer5
                params.leftMargin = 6.getDp()
            }
            5 -> {
                params.endToStart = R.id.clPlayer6
                params.topToTop = R.id.clPlayer6
                params.rightMargin = 8.getDp()
            }
        }

        clParent.addView(container, params)
        // Recording the label here is what makes any later call for this uid return early.
        bettingViews.put(playerId, container)
    }

    //结算
    private fun settlement(playerId: Int, money: Double) {

        val playerInfo = playerList.find { it.uid == playerId }
        playerInfo?.let {
            it.into_money += money
        }
        val position = playerList.indexOf(playerInfo)
        val runNumberView = RunNumberView(this)
        when {
            money == 0.0 -> {
                //平局
                runNumberView.tv.setGradientStrokeColors(
                    intArrayOf(
                        Color.parseColor("#4955AA")
                    )
                )
                runNumberView.tv.setGradientColors(
                    intArrayOf(
                        Color.parseColor("#F3FDFF"),
                        Color.parseColor("#A0D4E6")
                    )
                )
            }


            money > 0 -> {
                //赢
                runNumberView.iv.setImageResource(R.mipmap.ic_text_win)

                runNumberView.tv.setGradientStrokeColors(
                    intArrayOf(
                        Color.parseColor("#BD795D")
                    )
                )
                runNumberView.tv.setGradientColors(
                    intArrayOf(
                        Color.parseColor("#F1E6D0"),
                        Color.parseColor("#EDD789")
                    )
                )
            }

            else -> {
                //输
                runNumberView.iv.setImageResource(R.mipmap.ic_text_lose)

                runNumberView.tv.setGradientStrokeColors(
                    intArrayOf(
                        Color.parseColor("#4955AA")
                    )
                )
                runNumberView.tv.setGradientColors(
                    intArrayOf(
                        Color.parseColor("#F3FDFF"),
                        Color.parseColor("#A0D4E6")
                    )
                )
            }
        }
        runNumberView.setWin(abs(money))
        runNumberView.setShowNum(abs(money).toString(), 2)
        settlementViews.put(playerId, runNumberView)
        //参数用来控制显示位置
        val params = ConstraintLayout.LayoutParams(
            ConstraintLayout.LayoutParams.WRAP_CONTENT,
            ConstraintLayout.LayoutParams.WRAP_CONTENT
        )
        var winPlayerMaskView: AppCompatImageView? = null
        var winPlayerMaskViewParams: ConstraintLayout.LayoutParams? = null
        var anchorView: View? =
            null
        // Only a positive amount gets the frame.
        if (money > 0) {
            //赢添加背景框
            winPlayerMaskView = AppCompatImageView(this).apply {
                setBackgroundResource(R.mipmap.bg_win_player_mask)
                val p = 3.getDp()
                setPadding(p, p, p, p)
            }
            winPlayerMaskViewParams =
                ConstraintLayout.LayoutParams(
                    ConstraintLayout.LayoutParams.MATCH_CONSTRAINT,
                    ConstraintLayout.LayoutParams.MATCH_CONSTRAINT
                )
        }
        // Each case places the number by its seat and refreshes that seat's balance text with the
        // new into_money.
        when (position) {
            0 -> {
                //在玩家的左侧
                params.endToStart = clPlayer1.id
                params.topToTop = clPlayer1.id
                params.topMargin = 2.getDp()
                anchorView = clPlayer1
                tvPlayer1Money.text = playerInfo?.into_money.toString()
            }

            1 -> {
                //在玩家的右侧
                params.startToEnd = clPlayer2.id
                params.topToTop = clPlayer2.id
                params.topMargin = 4.getDp()
                params.leftMargin = 3.getDp()
                anchorView = clPlayer2
                tvPlayer2Money.text = playerInfo?.into_money.toString()
            }
            2 -> {
                //在玩家的上方，左对齐
                params.startToStart = clPlayer3.id
                params.bottomToTop = clPlayer3.id
                params.bottomMargin = 5.getDp()
                anchorView = clPlayer3
                tvPlayer3Money.text = playerInfo?.into_money.toString()
            }
            3 -> {
                //在玩家的上方，右对齐
                params.endToEnd = clPlayer4.id
                params.bottomToTop = clPlayer4.id
                params.bottomMargin = 4.getDp()
                anchorView = clPlayer4
                tvPlayer4Money.text = playerInfo?.into_money.toString()
            }
            4 -> {
                //在玩家的上方，左对齐
                params.startToStart = clPlayer5.id
                params.bottomToTop = clPlayer5.id
                params.bottomMargin = 5.getDp()
                anchorView = clPlayer5
                tvPlayer5Money.text = playerInfo?.into_money.toString()
            }
            5 -> {
                //在玩家的上方，右对齐
                params.endToEnd = clPlayer6.id
                params.bottomToTop = clPlayer6.id
                params.bottomMargin = 4.getDp()
                anchorView = clPlayer6
                tvPlayer6Money.text = playerInfo?.into_money.toString()
            }
        }
        // MATCH_CONSTRAINT with all four edges tied to the seat makes the frame cover the seat
        // exactly.
        if (winPlayerMaskView != null) {
            anchorView?.let {
                winPlayerMaskViewParams?.topToTop = it.id
                winPlayerMaskViewParams?.bottomToBottom = it.id
                winPlayerMaskViewParams?.startToStart = it.id
                winPlayerMaskViewParams?.endToEnd = it.id
            }
            clParent.addView(winPlayerMaskView, winPlayerMaskViewParams)
            winPlayerMaskViews.add(winPlayerMaskView)
            // The winner's frame pulses from 0 to 1 to 0 opacity every 600ms until clearUI removes
            // it and cancels the animator kept in its tag.
            winPlayerMaskView.tag = ObjectAnimator.ofFloat(winPlayerMaskView, "alpha", 0f, 1f, 0f).apply {
                repeatCount = ValueAnimator.INFINITE
                duration = 600
                start()
            }
        }

        clParent.addView(runNumberView, params)
        runNumberView.startRun()
    }

    //发初始扑克
    private fun initCards(cardIdList: List<Int>): ArrayList<Card> {
        val cards = arrayListOf<Card>()
        for (index in 0..29) {
            // With a player count other than six, the seat positions below fall outside 0 to 5 or
            // give other counts per seat.
            val position = index % playerList.size
            val playerInfo = playerList[position]
            if (playerInfo.cards == null) {
                playerInfo.cards = arrayListOf()
            }

            val cardView = AppCompatImageView(this)
            cardView.setImageResource(R.mipmap.ic_card_back)
            // Subtracting half the card size (36 by 49dp) centres each card.
            cardView.x = (screenWidth() / 2 - 18.getDp()).toFloat()
            cardView.y = (screenHeight() / 2 - 25.getDp()).toFloat()
            cardView.layoutParams = ConstraintLayout.LayoutParams(36.getDp(), 49.getDp())
            cardView.id = View.generateViewId()
            //牌面图片，只有自己（座位0）的牌有牌值
            val imgId = resources.getIdentifier(
                "ic_card_${if (position == 0) cardIdList[playerInfo.cards!!.size] else 0}",
                "mipmap",
                packageName
            )

            // Cards fan out 13dp apart: seats 0, 1, 2 and 4 grow rightward from the seat, seats 3
            // and 5 leftward from one card width left of the seat. For example, seat 0's third
            // card lands at clPlayer1.x + 14dp + 26dp.
            val endX = when (position) {
                0 -> {
                    (clPlayer1.x + 14.getDp()) + (13.getDp()) * (playerInfo.cards!!.size)
                }

                1 -> {
                    (clPlayer2.x + 23.getDp()) + (13.getDp()) * (playerInfo.cards!!.size)
                }

                2 -> {
                    (clPlayer3.right + 15.getDp()).toFloat() + (13.getDp()) * (playerInfo.cards!!.size)
                }

                3 -> {
                    (clPlayer4.x - 14.getDp() - 36.getDp()).toFloat() - (13.getDp()) * (playerInfo.cards!!.size)
                }

                4 -> {
                    (clPlayer5.right + 15.getDp()).toFloat() + (13.getDp()) * (playerInfo.cards!!.size)
                }

                5 -> {
                    (clPlayer6.x - 14.getDp() - 36.getDp()).toFloat() - (13.getDp()) * (playerInfo.cards!!.size)
                }

                else -> {
                    0f
                }
            }
            val endY = when (position) {
                0 -> {
                    clPlayer1.y - 26.getDp() - 49.getDp()
                }

                1 -> {
                    (clPlayer2.bottom + 16.getDp()).toFloat()
                }

                2 -> {
                    clPlayer3.y + 22.getDp()
                }

                3 -> {
                    clPlayer4.y + 22.getDp()
                }

                4 -> {
                    clPlayer5.y + 22.getDp()
                }

                5 -> {
                    clPlayer6.y + 22.getDp()
                }

                else -> {
                    0f
                }
            }
            val card = Card(
                playerInfo.uid,
                imgId,
                cardView,
                cardView.x,
                cardView.y,
                endX,
                endY,
                1f
            )

            card.apply {
                // Hidden until the send animation fades it in.
                cardView.alpha = 0f
            }

            playerInfo.cards!!.add(card)
            cards.add(card)
        }
        //座位3和5的牌是反向添加的
        playerList.forEachIndexed { position, player ->
            if (position == 3 || position == 5) {
                for (index in 4 downTo 0) {
                    val card = player.cards?.safeGet(index)
                    if (card != null) {
                        clParent.addView(card.cardView)
                    }
                }
            } else {
                player.cards?.forEach {
                    clParent.addView(it.cardView)
                }
            }
        }
        return cards
    }

    /**
     * Stops the chip countdown, builds the cards and runs the send animation. After it, the finish
     * countdown starts, this player's backs are shown and the large hand is filled; auto-play
     * presses flTanpai at once, otherwise it is shown.
     */
    private fun sendAllCards(cardIdList: List<Int>, t: Int) {
        tvLoadingOther.setGone(false)
        timer?.stop()
        initCards(cardIdList).qznnSendCards(6, 1000, 100) {
            // The callback can run after the screen has closed, so a finishing activity stops
            // here.
            if (isFinishing) {
                return@qznnSendCards
            }
            startCountdown(t)
            if (trusteeshipChip > 0) {
                flTanpai.performClick()
            } else {
                flTanpai.setGone(true)
            }
            playerList.find { it.uid == getMyId() }?.let {
                it.cards?.let { cards ->
                    cards.forEach {
                        it.cardView.setGone(false)
                    }
                    // Indexes this player's cards by the dealt ids, which assumes one card per id.
                    for (i in cardIdList.indices) {
                        myCardAdapter?.addData(MyCardData(cards[i].imgId))
                    }
                }
            }

        }
    }

    /**
     * Adds a "完成" label by the player's seat; for seat 0 it also clears the hand. An unknown uid
     * adds nothing.
     */
    private fun setOK(playerId: Int) {
        val playerInfo = playerList.find { it.uid == playerId } ?: return
        val tvOK = TextView(this)
        tvOK.setTextColor(ContextCompat.getColor(this, R.color.white))
        tvOK.textSize = 12f
        tvOK.text = "完成"
        tvOK.gravity = Gravity.CENTER
        tvOK.setBackgroundResource(R.mipmap.bg_ok)
        val layoutParams = ConstraintLayout.LayoutParams(72.getDp(), 19.getDp())
        val position = playerList.indexOf(playerInfo)

        when (position) {
            0 -> {
                myCardAdapter?.setList(arrayListOf())
                playerInfo.cards?.forEach {
                    it.cardView.setGone(true)
                }
                layoutParams.startToStart = clPlayer1.id
                layoutParams.endToEnd = clPlayer1.id
                layoutParams.bottomToTop = clPlayer1.id
                layoutParams.bottomMargin = 36.getDp()
            }
            1 -> {
                layoutParams.startToStart = clPlayer2.id
                layoutParams.leftMargin = 27.getDp()
                layoutParams.topToBottom = clPlayer2.id
                layoutParams.topMargin = 28.getDp()
            }
            2 -> {
                layoutParams.startToEnd = clPlayer3.id
                layoutParams.leftMargin = 22.getDp()
                layoutParams.bottomToBottom = clPlayer3.id
                layoutParams.bottomMargin = 22.getDp()
            }
            3 -> {
                layoutParams.endToStart = clPlayer4.id
                layoutParams.rightMargin = 8.getDp()
                layoutParams.bottomToBottom = clPlayer4.id
                layoutParams.bottomMargin = 22.getDp()
            }
            4 -> {
                layoutParams.startToEnd = clPlayer5.id
                layoutParams.leftMargin = 22.getDp()
                layoutParams.bottomToBottom = clPlayer5.id
                layoutParams.bottomMargin = 22.getDp()
            }
            5 -> {
                layoutParams.endToStart = clPlayer6.id
                layoutParams.rightMargin = 8.getDp()
                layoutParams.bottomToBottom = clPlayer6.id
                layoutParams.bottomMargin = 22.getDp()
            }
        }
        clParent.addView(tvOK, layoutParams)
        okViews.add(tvOK)
        // Six labels mean every seat has finished, so the countdown is no longer needed.
        if (okViews.size == 6) {
            timer?.stop()
        }
    }

    /**
     * Removes every overlay added this round and empties its list or map so the next round starts
     * clean. The winner frames' infinite animators are cancelled through their tags, because
     * removing the view alone leaves the animator running.
     */
    override fun clearUI() {
        myCardAdapter?.setList(arrayListOf())
        playerList.forEach {
            it.cards?.forEach {
                clParent.removeView(it.cardView)
            }
            it.cards?.clear()
        }
        playerViews.clear()
        if (bettingViews.size() > 0) {
            for (index in 0 until bettingViews.size()) {
                bettingViews.valueAt(index)?.let {
                    clParent.removeView(it)
                }
            }
        }
        bettingViews.clear()

        if (settlementViews.size() > 0) {
            for (index in 0 until settlementViews.size()) {
                settlementViews.valueAt(index)?.let {
                    clParent.removeView(it)
                }
            }
        }
        settlementViews.clear()

        winPlayerMaskViews.forEach {
            it.clearAnimation()
            (it.tag as? ValueAnimator)?.cancel()
            clParent.removeView(it)
        }
        winPlayerMaskViews.clear()

        cardTypeViews.forEach {
            clParent.removeView(it)
        }
        cardTypeViews.clear()

        okViews.forEach {
            clParent.removeView(it)
        }
        okViews.clear()

    }

    /**
     * Resets the round state and clears playerList, hides seats 2 to 6 while the first stays,
     * shows the waiting dialog again and asks for a new desk through GameApi.changedesk.
     */
    fun startNextGame() {
        clearUI()
        gameStatus = 0
        setInGame(false)
        isTanPai = false
        setReEntry(false)
        playerList.clear()
        ivGoOn.setVisible(false)
        clPlayer2.setVisible(false)
        clPlayer3.setVisible(false)
        clPlayer4.setVisible(false)
        clPlayer5.setVisible(false)
        clPlayer6.setVisible(false)
        gameWaitingStartDialog?.show(supportFragmentManager, "GameWaitingStartDialog")
        GameApi.changedesk(0, -1)

    }

    /**
     * Leaves the game on the server and cancels any still-running winner animators before the
     * activity is torn down.
     */
    override fun onDestroy() {
        GameApi.quit()
        gameWaitingStartDialog?.dismissAllowingStateLoss()
        winPlayerMaskViews.forEach { (it.tag as? ValueAnimator)?.cancel() }
        super.onDestroy()
    }

}
