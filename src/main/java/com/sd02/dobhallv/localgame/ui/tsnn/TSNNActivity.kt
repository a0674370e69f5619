/*
 * Runs the client side of a four-seat card table, where game-server bus events drive a round
 * through start, deal, per-player completion and settlement, and each stage is drawn with views
 * added to clParent at run time. processMessageEvent is the entry point. A deal builds Card views
 * in initCards and animates them out, and OK events mark players done. The end event fills
 * leadList until all four players are in, then playerLeadCards reveals the hands one after
 * another, and showResult settles money and flies coins to the winners. gameStatus, isTanPai,
 * isReEntry and the lists of added views are shared by these steps, and clearUI empties them
 * between rounds, while a LateEvent rebuilds the table from a snapshot instead of replaying
 * animations.
 */
package com.sd02.dobhallv.localgame.ui.tsnn

import android.annotation.SuppressLint
import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.graphics.Color
import android.graphics.Rect
import android.util.SparseArray
import android.util.SparseIntArray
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
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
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
import com.sd02.dobhallv.localgame.MediaPlayerHelper
import com.sd02.dobhallv.localgame.clickWithSound
import com.sd02.dobhallv.localgame.delayClickWithSound
import com.sd02.dobhallv.localgame.models.Card
import com.sd02.dobhallv.localgame.models.DealEvent
import com.sd02.dobhallv.localgame.models.EndEvent
import com.sd02.dobhallv.localgame.models.GameActiveBean
import com.sd02.dobhallv.localgame.models.GameActiveEvent
import com.sd02.dobhallv.localgame.models.GameStartEvent
import com.sd02.dobhallv.localgame.models.LateBean
import com.sd02.dobhallv.localgame.models.LateEvent
import com.sd02.dobhallv.localgame.models.Memberinfo
import com.sd02.dobhallv.localgame.models.OkEvent
import com.sd02.dobhallv.localgame.net.GameApi
import com.sd02.dobhallv.localgame.qznnLeadCards
import com.sd02.dobhallv.localgame.qznnSendCards
import com.sd02.dobhallv.localgame.startCommonGameView
import com.sd02.dobhallv.localgame.ui.BaseNNGameActivity
import com.sd02.dobhallv.localgame.ui.qznn.widgets.GameCannotBackDialog
import com.sd02.dobhallv.localgame.ui.qznn.widgets.GameFeedbackDialog
import com.sd02.dobhallv.localgame.ui.qznn.widgets.GameRecordDialog
import com.sd02.dobhallv.localgame.ui.qznn.widgets.GameWaitingStartDialog
import com.sd02.dobhallv.localgame.ui.qznn.widgets.VoiceSettingDialog
import com.sd02.dobhallv.localgame.ui.tsnn.widgets.TSNNHelpDialog
import com.sd02.dobhallv.localgame.widgets.NNTypesPopupWindow
import com.sd02.dobhallv.localgame.widgets.RunNumberView
import com.tencent.mmkv.MMKV
import `in`.xiandan.countdowntimer.CountDownTimerSupport
import `in`.xiandan.countdowntimer.OnCountDownTimerListener
import java.util.Random
import kotlin.math.abs

class TSNNActivity : BaseNNGameActivity() {

    companion object {
        /**
         * Game type string passed to setGameType, GameApi.tanpai and GameFeedbackDialog.
         */
        const val TYPE = "niu4p"
    }

    /**
     * Seconds left on the round timer; startCountdown sets it and each onTick reads it to pick the
     * digit images, then decrements it.
     */
    private var countdownNum = 0   // 倒计时

    /**
     * Extra per-player amounts from GameActiveEvent; the EndEvent handler adds them to each
     * player's result, so they count only if this event arrives first.
     */
    private var gameActive: GameActiveBean? = null // 本局结果
    private var gameStatus = 0 // 游戏状态 0:开始游戏 1:发牌 2:结算
    private var gameWaitingStartDialog: GameWaitingStartDialog? = null // 等待游戏开始弹窗
    private var isTanPai = false // 自己是否已坦牌

    /**
     * Position in leadList of the hand being revealed; playerLeadCards advances it from each
     * reveal's callback and resets it to 0 after the last one.
     */
    private var leadIndex = 0 // 当前开牌动画的下标
    private var myCardAdapter: BaseAdapter? = null // 底部手牌
    @ArgName
    private var starLevel = 0 // 牌桌星级
    private var timer: CountDownTimerSupport? = null // 本局游戏倒计时
    /**
     * chipIn adds at most one entry per player, and clearUI removes them all from the layout and
     * empties the map.
     */
    private var bettingViews = SparseArray<LinearLayoutCompat>() // 押注文字View组合 playerId LinearLayoutCompat()
    private var settlementViews = SparseArray<RunNumberView>() // 结算动画View组合 playerId RunNumberView()
    private var winPlayerMaskViews = ArrayList<AppCompatImageView>() // 赢家光圈遮罩组
    private var cardTypeViews = ArrayList<View>() // 牌型组合
    private var okViews = ArrayList<TextView>() // 完成view
    private var playerViews: SparseArray<ConstraintLayout> =
        SparseArray() // 用户View key:playerId value:ConstraintLayout
    /**
     * Filled with five coins per setCoins call; getCoins moves them to the winners and removes
     * them when its animation ends.
     */
    private var coinsViews = ArrayList<AppCompatImageView>() // 金币view

    private var autoStart = true  // 是否自动匹配下一局 本地记录
    private var ante = 1 // 底注

    /**
     * Filled by the EndEvent handler in the order results arrive; the reveal starts only once it
     * holds four players.
     */
    private var leadList = ArrayList<Memberinfo>() // 用于开牌数据缓存

    /**
     * Seconds shown in the auto-match label; showResult resets it to 3 and setAutoStartTime counts
     * it down.
     */
    private var autoStartTime = 3 // 自动匹配游戏下一局倒计时

    /**
     * Dispatches server events by type. Deal, OK and End are ignored while isReEntry is set, and
     * deal and OK also reset through initData when their precondition fails (four players, or the
     * deal stage), so those events never draw onto a table in the wrong state.
     */
    override fun processMessageEvent(event: BusEvent) {
        super.processMessageEvent(event)
        if (event is LateEvent) {// 重返游戏
            val data = event.bean.body
            data?.let {
                reEntry(it)
            }
        } else if (event is GameStartEvent) {// 开始游戏
            startGame()
        } else if (event is DealEvent) { // 发牌
            if (isReEntry) return
            // Every seat position below assumes exactly four players; anything else restarts from
            // initData.
            if (playerList.size != 4) {
                initData() // 人数不足重新初始化
                return
            }
            gameStatus = 1 // 0-开始 1-发牌 2-结算
            val data = event.bean.body
            data?.let { dealBean ->
                val myData = playerList.firstOrNull { it.uid == myId }
                // Only the local player's card type is known at deal time; the others arrive with
                // the EndEvent.
                myData?.cardType = dealBean.type
                sendAllCards(
                    cardIdList = dealBean.cards,
                    t = dealBean.t
                )
            }
        } else if (event is GameActiveEvent) { // 本局结果
            event.bean.body?.let {
                gameActive = it
            }
        } else if (event is OkEvent) { // 完成
            if (isReEntry) return
            if (gameStatus != 1) {
                initData() // 发牌阶段才允许操作
                return
            }
            val data = event.bean.body
            data?.let {
                if (it.uid == myId) {
                    isTanPai = true
                }
                setOK(it.uid)
            }
        } else if (event is EndEvent) {  // 结算
            if (isReEntry) return
            // If the player never pressed the reveal button, the end of the round does the same
            // local clean-up as the button (empty the hand row, show the table cards) but sends no
            // tanpai request.
            if (findViewById<FrameLayout>(R.id.flTanpai).visibility == View.VISIBLE) {
                // 坦牌界面
                myCardAdapter?.setList(ArrayList())
                findViewById<View>(R.id.flTanpai).setGone(false)
                val myData = playerList.firstOrNull { it.uid == myId }
                myData?.cards?.forEach {
                    it.cardView.setGone(true)
                }
            }
            gameStatus = 2 // 0-开始 1-发牌 2-结算
            // Stops the round timer so its onFinish cannot press the reveal button after
            // settlement.
            timer?.stop()
            okViews.forEach {
                findViewById<ConstraintLayout>(R.id.clParent).removeView(it)
            }
            okViews.clear()
            val data = event.bean.body
            data?.let { endBean ->
                endBean.infos.forEach { info ->
                    val playerId = info.safeGet(0).toString().toInt()
                    val playerData = playerList.firstOrNull { it.uid == playerId }
                    playerData?.apply {
                        winOrLoseMoney = info.safeGet(3)?.toString()?.toDouble() ?: 0.0
                        // Example: info gives 20.0 and gameActive holds an entry of 5.0 for the
                        // same id, so winOrLoseMoney becomes 25.0.
                        gameActive?.info?.forEach { active ->  // 累加该用户本局的额外输赢
                            val activePlayerId = active.safeGet(0).toString().toInt()
                            if (this.uid == activePlayerId) {
                                val money = active.safeGet(2).toString().toDouble()
                                winOrLoseMoney += money
                            }
                        }
                        // 牌型
                        cardType = info.safeGet(2)?.toString()?.toInt() ?: 0
                        // The fourth seat's card views were added in reverse order by initCards,
                        // so its ids are read back to front: card index 0 takes id 4 and index 4
                        // takes id 0.
                        val reversed = playerList.indexOf(this) == 3
                        cards?.forEachIndexed { index, card ->
                            val id = info.safeGet(1)?.let {
                                (it as List<Long?>).safeGet(
                                    if (reversed) {
                                        4 - index
                                    } else {
                                        index
                                    }
                                )
                            }
                            // Turns each card id into the mipmap resource named ic_card_<id>;
                            // getIdentifier returns 0 when no such resource exists.
                            card.imgId =
                                resources.getIdentifier(
                                    "ic_card_$id",
                                    "mipmap",
                                    packageName
                                )
                        }
                        // 开始开牌动画
                        leadList.add(this)
                        // The reveal starts only when all four results are collected, in whatever
                        // order they arrived.
                        if (leadList.size == 4) {
                            playerLeadCards()
                        }
                    }
                }
            }
        }
    }

    override fun setGameType() {
        setGameType(TYPE)
    }

    /**
     * Shows the ante and keeps it as an Int, which reEntry uses as the chip value on every seat.
     */
    override fun setAnte(ante: String) {
        findViewById<TextView>(R.id.tvAnte).text = "底注：$ante"
        this.ante = ante.toInt()
    }

    override fun setDeskId(deskId: String) {
        findViewById<TextView>(R.id.tvNo).text = deskId
    }

    /**
     * Handles GameStartEvent: closes the waiting dialog and hands startCommonGameView a block that
     * draws a 1× chip label and five coins for every player.
     */
    private fun startGame() {
        gameWaitingStartDialog?.dismissAllowingStateLoss()
        findViewById<View>(R.id.vMask).setGone(false)
        MediaPlayerHelper.getInstance().playSoundVoice("game_start.mp3")
        startCommonGameView(findViewById(R.id.clParent)) {
            playerList.forEach { // 初始化所有用户筹碼
                chipIn(1, it.uid)
                setCoins(it.uid)
            }
        }
        setPlayersUI()
    }

    override fun initView() {
        vPool = findViewById(R.id.nnPoolView)
        // The dialog's callback dismisses it and leaves the table through back2Pre; startNextGame
        // and a re-entry during settlement show this same instance again.
        gameWaitingStartDialog = GameWaitingStartDialog {
            it.dismissAllowingStateLoss()
            back2Pre()
        }
        gameWaitingStartDialog?.show(supportFragmentManager, "GameWaitingStartDialog")
        (findViewById<RecyclerView>(R.id.rvMyCards).layoutParams as? ConstraintLayout.LayoutParams)?.let {
            // Centres the hand row: five cards of 48dp (see MyCardHolder) plus a 3dp right offset
            // each make 5 × 51 = 255dp, so the start margin is half of the remaining screen width.
            it.marginStart = (screenWidth() - 255.dp) / 2
        }
        findViewById<RecyclerView>(R.id.rvMyCards).layoutManager = LinearLayoutManager(
            this,
            LinearLayoutManager.HORIZONTAL,
            false
        )
        // 手牌间距
        findViewById<RecyclerView>(R.id.rvMyCards).addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State
            ) {
                // Only a right offset is set, so the last card also carries 3dp, which the 255dp
                // width above includes.
                outRect.right = 3.dp
            }
        })
        myCardAdapter = BaseAdapter(this).apply {
            // Registers MyCardHolder in the adapter's holder map, keyed by the hash code of the
            // name of the class ReflectUtils returns; if that lookup gives null, nothing is
            // registered.
            ReflectUtils.getTypeClass(MyCardHolder::class.java, HolderData::class.java)?.let {
                holderManager.mItemType2Holder.put(it.name.hashCode(), MyCardHolder::class.java)
            }
        }
        findViewById<RecyclerView>(R.id.rvMyCards).adapter = myCardAdapter
    }

    override fun initData() {
        // Reads the stored auto-match choice before the base class initialises; it defaults to
        // true.
        autoStart = MMKV.defaultMMKV().getBoolean("auto_start", true)
        super.initData()
    }

    override fun initListener() {
        // Reveal button: empties the hand row, shows this player's table cards and sends tanpai;
        // the countdown's onFinish presses it automatically when time runs out.
        findViewById<View>(R.id.flTanpai).delayClickWithSound { // 坦牌
            myCardAdapter?.setList(ArrayList())
            findViewById<View>(R.id.flTanpai).setGone(false)
            val myData = playerList.firstOrNull { it.uid == myId }
            myData?.cards?.forEach {
                it.cardView.setGone(true)
            }
            GameApi.tanpai(TYPE)
        }
        findViewById<View>(R.id.ivSetting).clickWithSound { // 设置
            // Toggles the settings panel by its current visibility.
            if (findViewById<View>(R.id.llSetting).visibility == View.VISIBLE) {
                findViewById<View>(R.id.llSetting).setGone(false)
            } else {
                findViewById<View>(R.id.llSetting).setGone(true)
            }
        }
        findViewById<View>(R.id.ivBack).delayClickWithSound { // 返回
            // While inGame is true the player cannot leave and only gets a dialog.
            if (inGame) {
                val gameCannotBackDialog = GameCannotBackDialog()
                gameCannotBackDialog.show(supportFragmentManager, "GameCannotBackDialog")
            } else {
                back2Pre()
            }
        }
        findViewById<View>(R.id.ivVoiceSetting).delayClickWithSound { // 声音设置
            VoiceSettingDialog().show(supportFragmentManager, "VoiceSettingDialog")
        }
        findViewById<View>(R.id.ivRecord).delayClickWithSound { // 游戏记录
            GameRecordDialog("1037").show(supportFragmentManager, "GameRecordDialog")
        }
        // Closes the settings panel first, then opens the card-type popup under the settings icon.
        findViewById<View>(R.id.ivPaixing).delayClickWithSound { // 点击牌型选项
            findViewById<View>(R.id.llSetting).setGone(false)
            NNTypesPopupWindow(this, cardTypeMultiples).showAsDropDown(
                findViewById<View>(R.id.ivSetting)
            )
        }
        findViewById<View>(R.id.ivHelp).delayClickWithSound { // 帮助
            TSNNHelpDialog(
                starLevel,
                cardTypeMultiples,
            ).show(supportFragmentManager, "TSNNHelpDialog")
        }
        findViewById<View>(R.id.ivFeedback).delayClickWithSound { // 反馈
            GameFeedbackDialog(TYPE).show(supportFragmentManager, "GameFeedbackDialog")
        }

        // Cancelling auto-match hides the countdown label, which also ends setAutoStartTime on its
        // next step, and offers the manual continue button instead.
        findViewById<View>(R.id.flCancel).delayClickWithSound { // 取消自动匹配
            findViewById<View>(R.id.flCancel).setGone(false)
            findViewById<View>(R.id.tvAutoStart).setGone(false)
            showGoOnGame()
        }

        // Continue button: hides itself and the auto-match toggle, then resets for the next round.
        findViewById<View>(R.id.ivGoOn).delayClickWithSound { // 继续游戏
            findViewById<View>(R.id.ivGoOn).setGone(false)
            findViewById<View>(R.id.tvAutoStartSelect).setGone(false)
            startNextGame()
        }

        findViewById<View>(R.id.tvAutoStartSelect).clickWithSound { // 自动匹配下一局
            // Stores the toggle under the same key that initData reads, so the choice survives
            // restarts.
            autoStart = !autoStart
            MMKV.defaultMMKV().putBoolean("auto_start", autoStart)
            findViewById<TextView>(R.id.tvAutoStartSelect).setCompoundDrawablesWithIntrinsicBounds(
                if (autoStart) {
                    R.mipmap.ic_auto_game_select
                } else {
                    R.mipmap.ic_auto_game_unselect
                },
                0,
                0,
                0
            )
        }
    }

    override fun getLayoutId(): Int = R.layout.act_tsnn

    /**
     * Rebuilds the table from a LateBean snapshot without deal animations. Each info entry is read
     * by position: 0 player id, 2 done flag, 3 this player's card ids, 4 card type, 5 chip.
     * isReEntry is cleared at the end so that later events are handled again.
     */
    private fun reEntry(bean: LateBean) {
        clearUI() // 清理界面
        gameWaitingStartDialog?.dismissAllowingStateLoss()
        findViewById<View>(R.id.vMask).setGone(false)
        // Taken straight from the snapshot, so the OkEvent check and the timer's onFinish follow
        // the server's stage.
        gameStatus = bean.step
        // Nothing is redrawn unless exactly four players are listed. In that case the rest of the
        // snapshot is dropped and the re-entry ends.
        if (playerList.size != 4) { // 人数不足不处理
            isReEntry = false
            return
        }
        setPlayersUI() // 重新渲染用戶
        playerList.forEach { // 用户初始化 下注筹码
            // Chips are reset first so that players missing from the snapshot end at 0.
            it.chip = 0
        }
        bean.infos?.forEach { info ->
            val playerId = info.safeGet(0)?.let { (it as Long).toInt() }
            val playerData = playerList.firstOrNull { it.uid == playerId }
            playerData?.apply { // 已存在用户
                // 牌型
                this.cardType = (info.safeGet(4) as? Long)?.toInt() ?: 0
                // 筹码
                this.chip = (info.safeGet(5) as? Long)?.toInt() ?: 0
            }
        }
        // 判断中途进入游戏
        playerList.forEach {
            // Draws an ante-sized chip label and five coins for each seat; chipIn adds nothing for
            // a seat that already has a label.
            chipIn(ante, it.uid)
            setCoins(it.uid)
        }
        val cardIdList = ArrayList<Int>()
        bean.infos?.forEach { info -> // 重连找到当前用户
            if ((info.safeGet(0) as? Long)?.toInt() == myId) {
                (info.safeGet(3) as? List<Number>)?.forEach { card ->
                    cardIdList.add(card.toLong().toInt())
                }
                // A done flag of 1 in the local player's entry means they already revealed, which
                // decides below whether the hand row or the table cards are shown.
                isTanPai = (info.safeGet(2) as? Long)?.toInt() == 1
            }
        }
        // In the start or deal stage, cards are placed directly at their end positions and made
        // opaque; before the deal the id list is empty and no cards are built.
        if (gameStatus == 0 || gameStatus == 1) {
            (if (cardIdList.isEmpty()) arrayListOf() else initCards(cardIdList)).forEach { card -> // no cards before the deal
                card.cardView.alpha = 1f
                if (card.playerId == myId) {
                    card.cardView.setGone(false)
                }
                card.cardView.x = card.endX
                card.cardView.y = card.endY
            }
            // The reveal button is offered only when there are cards and the player has not
            // revealed yet.
            findViewById<View>(R.id.flTanpai).setGone(!isTanPai && cardIdList.isNotEmpty())
            // 渲染底部数据
            if (!isTanPai) {
                playerList.firstOrNull { it.uid == myId }?.cards?.forEach { card ->
                    myCardAdapter?.addData(MyCardData(card.imgId))
                }
            } else {
                myCardAdapter?.setList(ArrayList())
                // 已坦牌 显示桌面上的牌
                playerList.firstOrNull { it.uid == myId }?.cards?.forEach {
                    it.cardView.setGone(true)
                }
            }
            // Marks every player whose done flag is 1, the local player included, for whom setOK
            // also clears the hand row.
            bean.infos?.forEach { info ->
                val id = (info.safeGet(0) as? Long)?.toInt()
                if ((info.safeGet(2) as? Long)?.toInt() == 1) { // 本局完成的玩家信息
                    id?.apply {
                        setOK(this)
                    }
                }
            }
        } else { // 结算阶段 等待下一局
            // Settlement or later: the other three seats are hidden and changedesk is called with
            // the same arguments as in startNextGame.
            findViewById<View>(R.id.clPlayer2).setVisible(false)
            findViewById<View>(R.id.clPlayer3).setVisible(false)
            findViewById<View>(R.id.clPlayer4).setVisible(false)
            gameWaitingStartDialog?.show(supportFragmentManager, "GameWaitingStartDialog")
            GameApi.changedesk(0, -1)
        }
        // A non-positive t leaves no timer running.
        if (bean.t > 0) {
            startCountdown(bean.t) // 开启倒计时
        }
        isReEntry = false
    }

    /**
     * Adds a bet label built from image views beside a player's seat. Example: chip 12 gives the
     * two fixed images, then digit images for 1 and 2, then the times image. Characters that are
     * not digits are skipped. A player missing from playerList gets index -1, matches no seat, and
     * the label is added with no constraints.
     */
    @SuppressLint("SetTextI18n")
    private fun chipIn(chip: Int, playerId: Int) {
        // At most one label per player, until clearUI empties bettingViews.
        if (bettingViews.get(playerId) != null) return // 存在该用户下注筆码
        val playerData = playerList.firstOrNull { it.uid == playerId }
        val playerIndex = playerList.indexOf(playerData) // 0为主用户
        val linearLayoutCompat = LinearLayoutCompat(this).apply {
            orientation = LinearLayoutCompat.HORIZONTAL
            gravity = Gravity.CENTER
            addView(
                ImageView(this@TSNNActivity).apply {
                    setImageResource(R.mipmap.ic_text_betting2_xia)
                })
            addView(
                ImageView(this@TSNNActivity).apply {
                    setImageResource(R.mipmap.ic_text_betting2_zhu)
                })
            chip.toString().forEach {
                it.toString().toIntOrNull()?.let { digit ->
                    addView(
                        ImageView(this@TSNNActivity).apply {
                            setPadding(3.dp, 0, 0, 0)
                            setImageResource(
                                resources.getIdentifier(
                                    "ic_text_betting2_$digit",
                                    "mipmap",
                                    packageName
                                )
                            )
                        }
                    )
                }
            }
            addView(ImageView(this@TSNNActivity).apply {
                setImageResource(R.mipmap.ic_text_betting2_times)
            })
        }
        val layoutParams = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT)
        // Seat 0 puts the label under the seat, seats 1 and 2 put it to the right, and seat 3 to
        // the left.
        when (playerIndex) {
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
            2 -> {
                layoutParams.apply {
                    startToEnd = R.id.clPlayer3
                    topToTop = R.id.clPlayer3
                    leftMargin = 8.dp
                }
            }
            3 -> {
                layoutParams.apply {
                    endToStart = R.id.clPlayer4
                    topToTop = R.id.clPlayer4
                    rightMargin = 8.dp
                }
            }
        }
        findViewById<ConstraintLayout>(R.id.clParent).addView(
            linearLayoutCompat,
            layoutParams
        )
        bettingViews.put(playerId, linearLayoutCompat)
    }

    /**
     * 设置金币动画
     */
    private fun setCoins(playerId: Int) {
        // Adds five coins at the centre of the player's seat and flies them near the screen
        // centre. Each coin waits 40 ms longer than the one before (0, 40, … 160 ms) and travels
        // for 400 ms. With four players this gives 20 coins, the total that getCoins divides.
        val playerData = playerList.firstOrNull { it.uid == playerId }
        val playerIndex = playerList.indexOf(playerData) // 0为主用户
        // 玩家所在布局
        val playerClView = when (playerIndex) {
            0 -> findViewById<ConstraintLayout>(R.id.clPlayer1)
            1 -> findViewById<ConstraintLayout>(R.id.clPlayer2)
            2 -> findViewById<ConstraintLayout>(R.id.clPlayer3)
            3 -> findViewById<ConstraintLayout>(R.id.clPlayer4)
            else -> null
        }
        playerClView?.let {
            val animatorList = ArrayList<Animator>()
            for (i in 0 until 5) {
                val imageView = AppCompatImageView(this).apply {
                    setImageResource(R.mipmap.ic_nn_coin)
                    x = it.x + it.width / 2
                    y = it.y + it.height / 2
                }
                findViewById<ConstraintLayout>(R.id.clParent).addView(imageView)
                // x lands within 50 px either side of the screen centre, and y between 50 and 100
                // px above it.
                val endX = screenWidth() / 2 + randInt(-50, 50).toFloat()
                val endY = screenHeight() / 2 - randInt(50, 100).toFloat()
                ObjectAnimator.ofFloat(imageView, "translationX", imageView.x, endX).apply {
                    duration = 400
                    startDelay = 40L * i
                }.apply {
                    animatorList.add(this)
                }
                ObjectAnimator.ofFloat(imageView, "translationY", imageView.y, endY).apply {
                    duration = 400
                    startDelay = 40 * i.toLong()
                }.apply {
                    animatorList.add(this)
                }
                coinsViews.add(imageView)
            }
            AnimatorSet().apply {
                playTogether(animatorList)
            }.start()
        }
    }

    private fun randInt(min: Int, max: Int): Int {
        // Returns a value from min to max inclusive: for (-50, 50), nextInt(101) gives 0..100,
        // shifted to -50..50.
        return Random().nextInt(max - min + 1) + min
    }

    /**
     * 结算时金币按比例飞向赢家
     */
    private fun getCoins() {
        // Splits 20 coins among the players with a positive result, in proportion to their
        // winnings, and flies each share to its owner's seat.
        var winMoney = 0.0
        playerList.filter { it.winOrLoseMoney > 0 }.forEach { // 收集所有赢家结算
            winMoney += it.winOrLoseMoney
        }
        val winMoneyProportion = SparseIntArray() // <用户Id, 赢取筹码占比> 初始化总筹码数量为20
        playerList.filter { it.winOrLoseMoney > 0 }.forEach {
            if (it.winOrLoseMoney > 0) {
                // Example: winners of 30 and 10 give 20×30/40 = 15 and 20×10/40 = 5; truncation to
                // Int can drop coins, which the step below makes up.
                val proportion = 20 * it.winOrLoseMoney / winMoney
                winMoneyProportion.put(it.uid, proportion.toInt())
            }
        }
        var sumCoinsCount = 0 // 总金币数量
        var lastPlayerId = 0 // 最后一个动画用户Id
        winMoneyProportion.run {
            for (i in 0 until size()) {
                lastPlayerId = keyAt(i)
                sumCoinsCount += valueAt(i)
            }
        }
        // SparseIntArray keeps its keys in ascending order, so the remainder goes to the winner
        // with the highest id. Example: three equal winners get 6 each, 18 in all, and the last
        // gets 2 more for 8.
        if (sumCoinsCount < 20) { // 不足20个金币 全给最后一个用户
            winMoneyProportion.put(lastPlayerId, winMoneyProportion.get(lastPlayerId) + 20 - sumCoinsCount)
        }
        val animatorList = ArrayList<Animator>()
        var index = 0
        winMoneyProportion.run {
            for (i in 0 until size()) {
                val playerId = keyAt(i)
                val count = valueAt(i)
                val playerData = playerList.firstOrNull { it.uid == playerId }
                val playerIndex = playerList.indexOf(playerData) // 0为主用户
                // 玩家所在布局
                val playerClView = when (playerIndex) {
                    0 -> findViewById<ConstraintLayout>(R.id.clPlayer1)
                    1 -> findViewById<ConstraintLayout>(R.id.clPlayer2)
                    2 -> findViewById<ConstraintLayout>(R.id.clPlayer3)
                    3 -> findViewById<ConstraintLayout>(R.id.clPlayer4)
                    else -> null
                }
                (index until index + count).forEach { _ ->
                    coinsViews.safeGet(index)?.let {
                        val endX = playerClView?.run { x + width / 2 } ?: 0f
                        val endY = playerClView?.run { y + height / 2 } ?: 0f
                        ObjectAnimator.ofFloat(it, "translationX", it.x, endX).apply {
                            duration = 400
                            startDelay = 40L * index
                        }.apply {
                            animatorList.add(this)
                        }
                        ObjectAnimator.ofFloat(it, "translationY", it.y, endY).apply {
                            duration = 400
                            startDelay = 40L * index
                        }.apply {
                            animatorList.add(this)
                        }
                        index++
                    }
                }
            }
        }
        AnimatorSet().apply {
            playTogether(animatorList)
        }.apply {
            start()
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {

                }

                // Removes every coin from the layout once all flights end, unless the activity is
                // finishing.
                override fun onAnimationEnd(animation: Animator) {
                    if (!isFinishing) {
                        coinsViews.forEach {
                            findViewById<ConstraintLayout>(R.id.clParent).removeView(it)
                        }
                        coinsViews.clear()
                    }
                }

                override fun onAnimationCancel(animation: Animator) {

                }

                override fun onAnimationRepeat(animation: Animator) {

                }

            })
        }
    }

    /**
     * Cancels the endlessly repeating winner pulses kept in each mask's tag before the base class
     * destroys the activity.
     */
    override fun onDestroy() {
        GameApi.quit()
        gameWaitingStartDialog?.dismissAllowingStateLoss()
        winPlayerMaskViews.forEach { (it.tag as? ValueAnimator)?.cancel() }
        super.onDestroy()
    }

    /**
     * 设置玩家UI
     */
    private fun setPlayersUI() {
        // Marks the round as in progress, which makes the back button show GameCannotBackDialog.
        inGame = true
        // Seat views are bound by list position: index 0, the main user per the index comments,
        // goes to clPlayer1 and index 3 to clPlayer4.
        playerList.safeGet(0)?.apply {
            setPlayer(
                this@TSNNActivity,
                this,
                findViewById(R.id.clPlayer1),
                findViewById(R.id.flPlayer1PhotoFrame),
                findViewById(R.id.ivPlayer1Avatar),
                findViewById(R.id.tvPlayer1ID),
                findViewById(R.id.tvPlayer1Money)
            )
        }
        playerList.safeGet(1)?.apply {
            setPlayer(
                this@TSNNActivity,
                this,
                findViewById(R.id.clPlayer2),
                findViewById(R.id.flPlayer2PhotoFrame),
                findViewById(R.id.ivPlayer2Avatar),
                findViewById(R.id.tvPlayer2ID),
                findViewById(R.id.tvPlayer2Money)
            )
        }
        playerList.safeGet(2)?.apply {
            setPlayer(
                this@TSNNActivity,
                this,
                findViewById(R.id.clPlayer3),
                findViewById(R.id.flPlayer3PhotoFrame),
                findViewById(R.id.ivPlayer3Avatar),
                findViewById(R.id.tvPlayer3ID),
                findViewById(R.id.tvPlayer3Money)
            )
        }
        playerList.safeGet(3)?.apply {
            setPlayer(
                this@TSNNActivity,
                this,
                findViewById(R.id.clPlayer4),
                findViewById(R.id.flPlayer4PhotoFrame),
                findViewById(R.id.ivPlayer4Avatar),
                findViewById(R.id.tvPlayer4ID),
                findViewById(R.id.tvPlayer4Money)
            )
        }
        findViewById<ConstraintLayout>(R.id.clPlayer1).setGone(true)
        findViewById<ConstraintLayout>(R.id.clPlayer2).setGone(true)
        findViewById<ConstraintLayout>(R.id.clPlayer3).setGone(true)
        findViewById<ConstraintLayout>(R.id.clPlayer4).setGone(true)
    }

    @SuppressLint("SetTextI18n")
    private fun setPlayer(
        activity: TSNNActivity,
        playerData: Memberinfo,
        clPlayer: ConstraintLayout,
        flPhotoFrame: FrameLayout,
        ivAvatar: ImageView,
        tvName: TextView,
        tvMoney: TextView
    ) {
        flPhotoFrame.setBackgroundResource(R.mipmap.bg_player_level1)
        // Maps the player's id to its seat view; clearUI empties this map.
        playerViews.put(playerData.uid, clPlayer)
        try {
            // Avatar numbers outside 1..20 fall back to 1.
            val avatarId =
                if (playerData.avatar_no in 1..20) playerData.avatar_no else 1
            ivAvatar.setImageResource(
                activity.resources?.getIdentifier(
                    "photo_sex_${avatarId}",
                    "mipmap",
                    activity.packageName
                ) ?: R.mipmap.photo_sex_20
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
        if (activity.myId == playerData.uid) {
            tvName.text = playerData.nickname
        } else {
            // Other players' names keep only their last three characters after the mask: "abcdef"
            // shows as "****def"; names of three characters or fewer are kept whole.
            val nickname = if (playerData.nickname.length > 3) {
                playerData.nickname.substring(playerData.nickname.length - 3)
            } else {
                playerData.nickname
            }
            tvName.text = "****${nickname}"
        }
        tvMoney.text = playerData.into_money.toString()
    }

    /**
     * 开始倒计时
     * @param count 倒计时秒数
     */
    private fun startCountdown(count: Int) {
        // Stops and replaces any running timer, so a new count never overlaps the previous one.
        timer?.stop()
        timer = null
        countdownNum = count
        // Ticks once a second for count seconds; onTick reads countdownNum before decrementing it,
        // so the first tick shows count.
        timer = CountDownTimerSupport(countdownNum * 1000L, 1000).apply {
            setOnCountDownTimerListener(object : OnCountDownTimerListener {
                override fun onTick(millisUntilFinished: Long) {
                    if (findViewById<View>(R.id.llCountdown).visibility != View.VISIBLE) {
                        findViewById<View>(R.id.llCountdown).setGone(true)
                    }
                    // Ten is drawn as two digit images, 1 then 0; any other value uses the single
                    // image named after the number and hides the second image.
                    if (countdownNum == 10) {
                        findViewById<AppCompatImageView>(R.id.ivCountdown1).setImageResource(R.mipmap.ic_text_countdown_1)
                        findViewById<AppCompatImageView>(R.id.ivCountdown2).setGone(true)
                        findViewById<AppCompatImageView>(R.id.ivCountdown2).setImageResource(R.mipmap.ic_text_countdown_0)
                    } else {
                        resources?.getIdentifier(
                            "ic_text_countdown_$countdownNum",
                            "mipmap",
                            packageName
                        )?.let { findViewById<AppCompatImageView>(R.id.ivCountdown1).setImageResource(it) }
                        findViewById<AppCompatImageView>(R.id.ivCountdown2).setGone(false)
                    }
                    countdownNum--
                }

                override fun onFinish() {
                    findViewById<View>(R.id.llCountdown).setGone(false)
                    // If time runs out in the deal stage and the player has not revealed, the
                    // reveal button is clicked for them, which also sends tanpai.
                    if (gameStatus == 1) { // 发牌阶段 未坦牌则自动坦牌
                        if (!isTanPai) {
                            findViewById<View>(R.id.flTanpai).performClick()
                        }
                    }
                }

                override fun onCancel() {
                    findViewById<View>(R.id.llCountdown).setGone(false)
                }
            })
        }
        timer?.start()
    }

    /**
     * 结算
     * @param playerId 用户Id
     * @param money 赢取金额
     */
    @SuppressLint("SetTextI18n")
    private fun settlement(playerId: Int, money: Double) {
        // Settles one player by adding money to their balance, showing an animated amount near the
        // seat styled by sign and, for a winner, pulsing a ring over the seat. The number shown is
        // always the absolute value; a win or lose image carries the sign, and zero gets neither
        // image.
        val playerData = playerList.firstOrNull { it.uid == playerId }
        playerData?.apply {
            this.into_money += money
        }
        val playerIndex = playerList.indexOf(playerData) // 0为主用户
        val runNumberView = RunNumberView(this).apply {
            if (money == 0.0) {
                tv.setGradientStrokeColors(arrayOf(Color.parseColor("#4955AA")).toIntArray())
                tv.setGradientColors(
                    arrayOf(
                        Color.parseColor("#F3FDFF"), Color.parseColor(
                            "#A0D4E6"
                        )
                    ).toIntArray()
                )
            } else if (money > 0) {
                iv.setImageResource(R.mipmap.ic_text_win)
                tv.setGradientStrokeColors(arrayOf(Color.parseColor("#BD795D")).toIntArray())
                tv.setGradientColors(
                    arrayOf(
                        Color.parseColor("#F1E6D0"), Color.parseColor(
                            "#EDD789"
                        )
                    ).toIntArray()
                )
            } else {
                iv.setImageResource(R.mipmap.ic_text_lose)
                tv.setGradientStrokeColors(arrayOf(Color.parseColor("#4955AA")).toIntArray())
                tv.setGradientColors(
                    arrayOf(
                        Color.parseColor("#F3FDFF"), Color.parseColor(
                            "#A0D4E6"
                        )
                    ).toIntArray()
                )
            }
            setWin(abs(money))
            setShowNum(abs(money).toString(), 2)
            settlementViews.put(playerId, this)
        }
        val runNumberViewParams = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT)
        // Only a winner gets a mask view and its params; both stay null otherwise, so the block
        // that adds the mask is skipped.
        val winPlayerMaskView = if (money > 0) { // 赢家
            AppCompatImageView(this).apply {
                setBackgroundResource(R.mipmap.bg_win_player_mask)
                setPadding(3.dp, 3.dp, 3.dp, 3.dp)
            }
        } else {
            null
        }
        val winPlayerMaskViewParams = if (money > 0) {  // 赢家
            ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_CONSTRAINT, ConstraintLayout.LayoutParams.MATCH_CONSTRAINT)
        } else {
            null
        }
        var playerClView: ConstraintLayout? = null
        // Seats 0, 2 and 3 put the amount above the seat and seat 1 puts it to the right; each
        // branch also refreshes that seat's money text with the new balance.
        when (playerIndex) {
            0 -> {
                playerClView = findViewById(R.id.clPlayer1)
                runNumberViewParams.apply {
                    startToStart = playerClView!!.id
                    endToEnd = playerClView!!.id
                    bottomToTop = playerClView!!.id
                    bottomMargin = 2.dp
                }
                findViewById<TextView>(R.id.tvPlayer1Money).text = playerData?.into_money.toString()
            }
            1 -> {
                playerClView = findViewById(R.id.clPlayer2)
                runNumberViewParams.apply {
                    startToEnd = playerClView!!.id
                    topToTop = playerClView!!.id
                    topMargin = 6.dp
                    leftMargin = 9.dp
                }
                findViewById<TextView>(R.id.tvPlayer2Money).text = playerData?.into_money.toString()
            }
            2 -> {
                playerClView = findViewById(R.id.clPlayer3)
                runNumberViewParams.apply {
                    startToStart = playerClView!!.id
                    endToEnd = playerClView!!.id
                    bottomToTop = playerClView!!.id
                    bottomMargin = 4.dp
                }
                findViewById<TextView>(R.id.tvPlayer3Money).text = playerData?.into_money.toString()
            }
            3 -> {
                playerClView = findViewById(R.id.clPlayer4)
                runNumberViewParams.apply {
                    startToStart = playerClView!!.id
                    endToEnd = playerClView!!.id
                    bottomToTop = playerClView!!.id
                    bottomMargin = 4.dp
                }
                findViewById<TextView>(R.id.tvPlayer4Money).text = playerData?.into_money.toString()
            }
        }
        findViewById<ConstraintLayout>(R.id.clParent)
            .addView(runNumberView, runNumberViewParams)
        winPlayerMaskView?.let {
            playerClView?.let { clView ->
                winPlayerMaskViewParams?.run {
                    topToTop = clView.id
                    bottomToBottom = clView.id
                    startToStart = clView.id
                    endToEnd = clView.id
                }
            }
            findViewById<ConstraintLayout>(R.id.clParent)
                .addView(it, winPlayerMaskViewParams)
            winPlayerMaskViews.add(it)
            // The winner's ring pulses alpha 0 → 1 → 0 every 600 ms without end, until clearUI
            // removes it and cancels the animator kept in its tag.
            it.tag = ObjectAnimator.ofFloat(it, "alpha", 0f, 1f, 0f).apply {
                repeatCount = ValueAnimator.INFINITE
                duration = 600
                start()
            }
        }
        runNumberView.startRun()
    }

    /**
     * 开始初始化牌
     */
    private fun initCards(cardIdList: List<Int>): ArrayList<Card> {
        // Builds 20 card views dealt round-robin, card i going to player i % size, so with four
        // players each gets five. All start face down at the screen centre with alpha 0, and only
        // seat 0's cards get real faces, taken from cardIdList in order.
        val cardList = ArrayList<Card>()
        (0 until 20).forEach { index ->
            val cardPlayerIndex = index % playerList.size // 按玩家轮流分牌
            val playerData = playerList[cardPlayerIndex]
            if (playerData.cards == null) {
                playerData.cards = ArrayList()
            }
            // 生成牌视图
            val cardView = AppCompatImageView(this).apply {
                setImageResource(R.mipmap.ic_card_back)
                // Cards are 36 × 49 dp, so subtracting 18dp and 25dp puts them about centred.
                x = screenWidth() / 2 - 18.dp.toFloat()
                y = screenHeight() / 2 - 25.dp.toFloat()
                layoutParams =
                    ConstraintLayout.LayoutParams(36.dp, 49.dp)
                id = View.generateViewId()
            }
            // For seat 0 the current hand size is the index into cardIdList, so its first to fifth
            // cards take ids 0..4; other seats use a fixed id of 0 here, and the EndEvent handler
            // later sets their imgId.
            val imgId = resources.getIdentifier("ic_card_${
                if (cardPlayerIndex == 0) {
                    cardIdList[playerData.cards!!.size]
                } else {
                    0
                }
            }", "mipmap", packageName)
            val endX: Float
            val endY: Float
            // End positions fan out 13dp per card. Example: seat 0's third card (hand size 2) ends
            // at clPlayer1.x + 14dp + 26dp, 75dp above the seat; seat 3 fans out to the left of
            // its seat.
            when (cardPlayerIndex) {
                0 -> {
                    endX =
                        findViewById<ConstraintLayout>(R.id.clPlayer1).x + 14.dp + 13.dp * playerData.cards!!.size
                    endY = findViewById<ConstraintLayout>(R.id.clPlayer1).y - 26.dp - 49.dp
                }
                1 -> {
                    endX =
                        findViewById<ConstraintLayout>(R.id.clPlayer2).x + 23.dp + 13.dp * playerData.cards!!.size
                    endY = findViewById<ConstraintLayout>(R.id.clPlayer2).bottom + 16.dp.toFloat()
                }
                2 -> {
                    endX =
                        findViewById<ConstraintLayout>(R.id.clPlayer3).right + 15.dp + 13.dp * playerData.cards!!.size.toFloat()
                    endY = findViewById<ConstraintLayout>(R.id.clPlayer3).y + 22.dp.toFloat()
                }
                3 -> {
                    endX =
                        findViewById<ConstraintLayout>(R.id.clPlayer4).x - 14.dp - 36.dp - 13.dp * playerData.cards!!.size
                    endY = findViewById<ConstraintLayout>(R.id.clPlayer4).y + 22.dp.toFloat()
                }
                else -> {
                    endX = 0f
                    endY = 0f
                }
            }
            Card(
                playerData.uid,
                imgId,
                cardView,
                cardView.x,
                cardView.y,
                endX,
                endY,
                1f,
            ).apply {
                cardView.alpha = 0f
                playerData.cards!!.add(this)
                cardList.add(this)
            }
        }
        // Seat 3's views are added from the fifth card back to the first, so its first card is
        // drawn on top; the EndEvent handler reverses the id lookup to match.
        playerList.forEachIndexed { index, playerData -> // 添加牌视图到父布局
            if (index != 3) {
                playerData.cards!!.forEach { card ->
                    findViewById<ConstraintLayout>(R.id.clParent).addView(card.cardView)
                }
            } else {
                (4 downTo 0).forEach {
                    playerData.cards?.safeGet(it)?.cardView?.let {
                        findViewById<ConstraintLayout>(R.id.clParent).addView(it)
                    }
                }
            }
        }
        return cardList
    }

    /**
     * 发牌
     */
    private fun sendAllCards(cardIdList: List<Int>, t: Int) {
        // Hides the waiting text, stops any earlier timer and animates the new cards; the timer
        // restarts only in the completion block.
        findViewById<TextView>(R.id.tvLoadingOther).setGone(false)
        timer?.stop()
        initCards(cardIdList).qznnSendCards(
            4,
            1000,
            100,
        ) {
            // Skips all view work if the activity is finishing by the time the deal completes.
            if (!isFinishing) {
                startCountdown(t) // 发牌完成 覆盖倒计时
                findViewById<View>(R.id.flTanpai).setGone(true)
                val myData = playerList.firstOrNull { it.uid == myId }
                myData?.cards?.apply {
                    forEach {
                        it.cardView.setGone(false)
                    }
                    // 渲染底部数据
                    repeat(cardIdList.size) {
                        myCardAdapter?.addData(MyCardData(this[it].imgId))
                    }
                }
            }
        }
    }

    /**
     * 设置完成状态
     */
    private fun setOK(playerId: Int) {
        // Adds a "done" tag next to a player's seat, returning at once for an unknown id. For seat
        // 0 it also clears the hand row and shows the table cards, as a reveal does. The tags are
        // kept in okViews so that the EndEvent handler and clearUI can remove them.
        val playerData = playerList.firstOrNull { it.uid == playerId } ?: return
        val view = TextView(this).apply {
            setTextColor(ContextCompat.getColor(this@TSNNActivity, R.color.white))
            textSize = 12f
            text = "完成"
            gravity = Gravity.CENTER
            setBackgroundResource(R.mipmap.bg_ok)
        }
        val lp = ConstraintLayout.LayoutParams(72.dp, 19.dp)
        when (playerList.indexOf(playerData)) {
            0 -> {
                myCardAdapter?.setList(ArrayList())
                playerData.cards?.forEach {
                    it.cardView.setGone(true)
                }
                lp.apply {
                    startToStart = R.id.clPlayer1
                    endToEnd = R.id.clPlayer1
                    bottomToTop = R.id.clPlayer1
                    bottomMargin = 36.dp
                }
            }
            1 -> {
                lp.apply {
                    startToStart = R.id.clPlayer2
                    leftMargin = 27.dp
                    topToBottom = R.id.clPlayer2
                    topMargin = 28.dp
                }
            }
            2 -> {
                lp.apply {
                    startToEnd = R.id.clPlayer3
                    leftMargin = 22.dp
                    bottomToBottom = R.id.clPlayer3
                    bottomMargin = 22.dp
                }
            }
            3 -> {
                lp.apply {
                    endToStart = R.id.clPlayer4
                    rightMargin = 8.dp
                    bottomToBottom = R.id.clPlayer4
                    bottomMargin = 22.dp
                }
            }
        }
        findViewById<ConstraintLayout>(R.id.clParent).addView(view, lp)
        okViews.add(view)
    }

    /**
     * Reveals one hand per call, in leadList order. It plays the card-type sound after 100 ms and,
     * when qznnLeadCards reports the reveal done, stores the returned view and recurses for the
     * next player. After the last hand, leadIndex and leadList are reset and showResult runs one
     * second later.
     */
    private fun playerLeadCards() {
        leadList.safeGet(leadIndex)?.let { player ->
            val playerIndex = playerList.indexOf(player)
            App.post(100) {
                if (isFinishing) return@post
                // 牌型音
                val sex = if (player.avatar_no <= 10) {
                    "nan"
                } else {
                    "nv"
                }
                MediaPlayerHelper.getInstance().playSoundVoice("${sex}type${player.cardType}.mp3")
            }
            findViewById<ConstraintLayout>(R.id.clParent).qznnLeadCards(
                player.cardType,
                player.cards!!,
                cardTypeMultiples,
                playerIndex == 3
            ) {
                cardTypeViews.add(it)
                if (leadIndex < leadList.size - 1) {
                    leadIndex++
                    playerLeadCards()
                } else {
                    leadIndex = 0
                    leadList.clear()
                    // 开牌结束
                    App.post(1000) {
                        showResult()
                    }
                }
            }
        }
    }

    /**
     * 展示结算结果
     */
    fun showResult() {
        // Settles every player, sends coins to the winners and clears inGame so the player may
        // leave. Two seconds later it either starts the auto-match countdown from 3 or shows the
        // continue button.
        MediaPlayerHelper.getInstance().playSoundVoice("run_money.mp3")
        playerList.forEach { playerData ->
            settlement(playerData.uid, playerData.winOrLoseMoney)
        }

        getCoins() // 赢家分发筹码
        inGame = false
        App.post(2000) {
            if (isFinishing) return@post
            if (autoStart) {
                findViewById<View>(R.id.flCancel).setGone(true)
                findViewById<View>(R.id.tvAutoStart).setGone(true)
                autoStartTime = 3
                setAutoStartTime()
            } else {
                showGoOnGame()
            }
        }
    }

    private fun setAutoStartTime() {
        // Counts down once a second while tvAutoStart is visible. Example: starting at 3, the
        // label shows 3, 2 and 1 one second apart and the next round starts at 0. Hiding the
        // label, as the cancel button does, ends the chain.
        if (autoStartTime == 0) {
            startNextGame()
            return
        }
        if (findViewById<View>(R.id.tvAutoStart).visibility == View.GONE) {
            return
        }
        findViewById<TextView>(R.id.tvAutoStart).text = "即将开始自动匹配($autoStartTime)"
        App.post(1000) {
            // Checks visibility again after the delay, so a cancel within the second stops the
            // countdown.
            if (!isFinishing && findViewById<View>(R.id.tvAutoStart).visibility == View.VISIBLE) {
                autoStartTime--
                setAutoStartTime()
            }
        }
    }

    /**
     * Shows the continue button and the auto-match toggle, with the toggle's icon set from the
     * stored choice.
     */
    private fun showGoOnGame() {
        findViewById<View>(R.id.ivGoOn).setGone(true)
        findViewById<View>(R.id.tvAutoStartSelect).setGone(true)
        findViewById<TextView>(R.id.tvAutoStartSelect).setCompoundDrawablesWithIntrinsicBounds(
            if (autoStart) {
                R.mipmap.ic_auto_game_select
            } else {
                R.mipmap.ic_auto_game_unselect
            },
            0,
            0,
            0
        )
    }

    /**
     * Removes every view added at run time for a round and empties the lists that tracked them,
     * cancelling the winner pulses first. Player data stays, except that each player's card list
     * is emptied. Coins are left to getCoins, which removes them.
     */
    override fun clearUI() {
        myCardAdapter?.setList(ArrayList())
        playerList.forEach { playerData ->
            // 删除用户牌
            playerData.cards?.forEach {
                findViewById<ConstraintLayout>(R.id.clParent).removeView(it.cardView)
            }
            playerData.cards?.clear()
        }
        playerViews.clear()
        bettingViews.run {
            for (i in 0 until size()) {
                val view = valueAt(i)
                findViewById<ConstraintLayout>(R.id.clParent).removeView(view)
            }
            clear()
        }
        settlementViews.run {
            for (i in 0 until size()) {
                val view = valueAt(i)
                findViewById<ConstraintLayout>(R.id.clParent).removeView(view)
            }
            clear()
        }
        winPlayerMaskViews.forEach {
            it.clearAnimation()
            (it.tag as? ValueAnimator)?.cancel()
            findViewById<ConstraintLayout>(R.id.clParent).removeView(it)
        }
        winPlayerMaskViews.clear()
        cardTypeViews.forEach {
            findViewById<ConstraintLayout>(R.id.clParent).removeView(it)
        }
        cardTypeViews.clear()
        okViews.forEach {
            findViewById<ConstraintLayout>(R.id.clParent).removeView(it)
        }
        okViews.clear()
        findViewById<View>(R.id.flTanpai).setGone(false)
        findViewById<View>(R.id.flCancel).setGone(false)
        findViewById<View>(R.id.tvAutoStart).setGone(false)
        findViewById<View>(R.id.ivGoOn).setGone(false)
    }

    /**
     * Resets round state and goes back to waiting: the player list is emptied, the other seats are
     * hidden, the desk number is cleared, and changedesk is called with the same arguments as in
     * re-entry.
     */
    private fun startNextGame() {
        clearUI()
        playerList.clear()
        gameStatus = 0 // 0-开始 1-发牌 2-结算
        inGame = false
        isTanPai = false
        isReEntry = false
        findViewById<View>(R.id.clPlayer2).setVisible(false)
        findViewById<View>(R.id.clPlayer3).setVisible(false)
        findViewById<View>(R.id.clPlayer4).setVisible(false)
        findViewById<TextView>(R.id.tvNo).text = ""
        gameWaitingStartDialog?.show(supportFragmentManager, "GameWaitingStartDialog")
        GameApi.changedesk(0, -1)
    }

    /**
     * One hand-row item; id is a drawable resource id.
     */
    data class MyCardData(val id: Int) : HolderData

    class MyCardHolder(viewGroup: ViewGroup) :
        BaseHolder<MyCardData>(viewGroup, R.layout.item_qznn_card) {
        /**
         * Sets each card image to 48 × 65 dp, the width that the 255dp row margin in initView is
         * based on.
         */
        override fun convert(data: MyCardData) {
            itemView.findViewById<AppCompatImageView>(R.id.ivCard).layoutParams.apply {
                width = 48.dp
                height = 65.dp
            }.also {
                itemView.findViewById<AppCompatImageView>(R.id.ivCard).layoutParams = it
            }
            itemView.findViewById<AppCompatImageView>(R.id.ivCard).setImageResource(data.id)
        }
    }

}
