/*
 * Drives one four-seat table round by round from bus events, with gameStatus as the phase counter.
 * AskBankerEvent sets it to 1, StartChipEvent to 2, DealEvent to 3, EndEvent to 4 and
 * startNextGame back to 0, and any phase event that arrives out of order makes processMessageEvent
 * call initData instead. Each phase creates views at run time, adds them to clParent and records
 * them in the SparseArrays and lists keyed by uid, so clearUI can remove them before the next
 * round or a re-entry rebuild. The order of playerList fixes seat index 0..3, which maps to
 * clPlayer1..clPlayer4 in every layout helper. At the end of a round, EndEvent fills leadList,
 * playerLeadCards reveals each hand in turn, and showResult runs the coin flights and settlement
 * before the auto-start countdown or the continue button leads to startNextGame.
 */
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
import `in`.xiandan.countdowntimer.OnCountDownTimerListener
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.core.graphics.toColorInt
import androidx.core.util.forEach
import androidx.core.view.isGone
import androidx.core.view.isVisible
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
import com.sd02.dobhallv.localgame.models.Card
import com.sd02.dobhallv.localgame.models.ChipData
import com.sd02.dobhallv.localgame.models.LateBean
import com.sd02.dobhallv.localgame.net.GameApi
import com.sd02.dobhallv.localgame.qznnLeadCards
import com.sd02.dobhallv.localgame.qznnSendCards
import com.sd02.dobhallv.localgame.settlementCoin
import com.sd02.dobhallv.localgame.showResultView
import com.sd02.dobhallv.localgame.startCommonGameView
import com.sd02.dobhallv.localgame.ui.qznn.widgets.GameCannotBackDialog
import com.sd02.dobhallv.localgame.ui.qznn.widgets.GameFeedbackDialog
import com.sd02.dobhallv.localgame.ui.qznn.widgets.GameRecordDialog
import com.sd02.dobhallv.localgame.ui.qznn.widgets.QZNNHelpDialog
import com.sd02.dobhallv.localgame.ui.qznn.widgets.VoiceSettingDialog
import com.sd02.dobhallv.localgame.widgets.NNTypesPopupWindow
import com.tencent.mmkv.MMKV
import kotlin.math.abs

// Handles incoming game messages and updates the player, banker, chip, card and settlement views.
@Suppress("DEPRECATION")
class QZNNActivity : BaseNNGameActivity() {

    companion object {

        /**
         * Passed to setGameType, to every GameApi call that carries a game type (reBanker, chipIn,
         * tanpai) and to GameFeedbackDialog.
         */
        const val TYPE = "srnn"
    }

    /**
     * Read only when QZNNHelpDialog is built from ivHelp; it stays 0 unless the annotated field is
     * filled from outside this class.
     */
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

    /**
     * Holds the views that qznnLeadCards hands back for each revealed hand; clearUI removes them
     * from clParent.
     */
    private val cardTypeViews = mutableListOf<View>()

    /**
     * Holds the "完成" labels added by setOK. They are removed both when EndEvent arrives and in
     * clearUI, so a label never outlives its round.
     */
    private val okViews = mutableListOf<TextView>()

    /**
     * Seconds left on the current countdown. onTick shows this value and then decrements it, and
     * the chip click handler ignores taps once it is 1 or less.
     */
    private var countdownNum = 0

    /**
     * At most one timer is live: startCountdown stops and drops the previous one before creating
     * its replacement, and several events stop it early.
     */
    private var timer: CountDownTimerSupport? = null

    // 抢庄滚动遮罩
    private var vSelectZhuang: AppCompatImageView? = null

    // 庄家Marquee
    private var vZhuangMarquee: AppCompatImageView? = null

    // 庄家标识
    private var vZhuangFlag: AppCompatImageView? = null

    /**
     * Becomes true when the local player's OkEvent arrives or when re-entry finds the ok flag set.
     * It stops onFinish from clicking flTanpai a second time and decides whether re-entry shows
     * the reveal panel.
     */
    private var isTanPai = false

    /**
     * Backs rvMyCards with one MyCardData per local card. It is emptied when flTanpai is tapped,
     * when setOK runs for seat 0, when EndEvent finds the panel still open, and in clearUI.
     */
    private var myCardAdapter: BaseAdapter? = null

    /**
     * Phase counter: 0 waiting, 1 grabbing, 2 betting, 3 dealt and waiting for reveals, 4 ended.
     * Re-entry copies it straight from LateBean.step.
     */
    private var gameStatus = 0

    /**
     * Serves rvChips with one ChipData per allowed chip value. Built once in initView and
     * re-attached by showChip each round.
     */
    private var chipAdapter: BaseAdapter? = null

    /**
     * Maps uid to that seat's clPlayerN layout. Filled by setPlayer and emptied by clearUI, so
     * setPlayersUI must run again before any banker or selection view can find a seat.
     */
    private val playerViews = SparseArray<ConstraintLayout>()

    /**
     * Shown while no round is running. Its callback leaves the screen through back2Pre.
     */
    private var gameWaitingStartDialog: GameWaitingStartDialog? = null

    /**
     * Loaded from the MMKV key "auto_start" in initData and written back on each toggle. After a
     * round it chooses between the countdown and the continue button.
     */
    private var autoStart = true

    /**
     * Copy of the multiples from the last AskBankerEvent or re-entry. Index 0 is sent by llBuQiang
     * and by a grab timeout, and indexes 1..3 are sent by llQiang1..llQiang3.
     */
    private val multiples = mutableListOf<Int>()

    /**
     * Set from the first chip value in showChip, falling back to 1 for an empty list.
     */
    private var minChip = 1

    /**
     * Latest GameActiveEvent body. At EndEvent each info entry whose uid matches a player adds its
     * third element to that player's winOrLoseMoney.
     */
    private var gameActive: GameActiveBean? = null

    /**
     * uid of the chosen banker; 0 means none yet. StartChipEvent and ChipEvent are accepted only
     * while it is non-zero, and it decides seat highlights, label removal and coin directions.
     */
    private var zhuangID = 0

    //选庄动画选中序号
    private var selectZhuangAnimationIndex = 0

    /**
     * Loop guard for randomZhuangAnimation. Set to false just before the draw starts and back to
     * true 1000 ms later, and each posted step checks it before moving on.
     */
    private var stopRandomZhuangAnimation = true

    /**
     * Milliseconds of marquee flashing left. setZhuang resets it to 2000, and startMarquee
     * subtracts 100 per frame, so it reaches exactly 0 after 20 frames.
     */
    private var totalTime = 2000

    /**
     * Players in reveal order for the current EndEvent. Once four are in, the banker is moved to
     * the end so that hand is revealed last.
     */
    private val leadList = mutableListOf<Memberinfo>()

    /**
     * Position in leadList of the hand being revealed. It goes back to 0 when the last hand is
     * done.
     */
    private var leadIndex = 0

    /**
     * Frame that startMarquee shows next. It alternates between marqueeId1 and marqueeId2.
     */
    private var marqueeId = 0

    /**
     * First marquee frame; setZhuang picks a vertical or horizontal pair from the banker's seat
     * index.
     */
    private var marqueeId1 = 0

    /**
     * Second marquee frame of the pair.
     */
    private var marqueeId2 = 0

    /**
     * Seconds shown in tvAutoStart. showResultFollowUp resets it to 3, and setAutoStartTime counts
     * it down.
     */
    var autoStartTime = 3

    /**
     * Calls super first and then handles one event type per branch. The phase events return at
     * once while isReEntry is set, so a LateEvent rebuild is not overwritten, and an event that
     * does not fit gameStatus calls initData to resynchronise. A missing body makes most branches
     * return without doing anything.
     */
    @Suppress("UNCHECKED_CAST")
    override fun processMessageEvent(event: BusEvent) {
        super.processMessageEvent(event)
        if (event is LateEvent) {
            // The table is rebuilt from the late-join snapshot; a null body drops the event.
            reEntry(event.bean.body ?: return)
        } else if (event is GameStartEvent) {
            startGame()
        } else if (event is AskBankerEvent) {
            if (isReEntry) return
            // Grabbing only starts at a full table. With fewer than four players, initData runs
            // and gameStatus stays where it was.
            if (playerList.size == 4) {
                gameStatus = 1
                // The countdown starts before the multiples are checked, so a body without
                // multiples still leaves the timer running but shows no grab buttons.
                startCountdown((event.bean.body ?: return).timeout)
                showAskBanker((event.bean.body ?: return).multiple ?: return)
            } else {
                initData()
            }
        } else if (event is GrabBankerInfoEvent) {
            if (isReEntry) return
            // A grab result is only meaningful while grabbing (status 1).
            if (gameStatus != 1) {
                initData()
                return
            }
            val uid = (event.bean.body ?: return).uid
            val multiple = (event.bean.body ?: return).multiple
            // The local player's own grab goes through myQiangZhuang, which ignores a second call
            // after a tap has already added the label for myId.
            if (uid == myId) {
                myQiangZhuang(multiple)
                return
            }
            val player = playerList.find { it.uid == uid } ?: return
            // Another player's multiple is stored on the seat and shown next to it; unknown uids
            // are dropped.
            player.zhuangRate = multiple
            addQiangzhuangUI(multiple, uid)
        } else if (event is GrabBankerResultEvent) {
            if (isReEntry) return
            if (gameStatus != 1) {
                initData()
                return
            }
            // In this class setGone(true) shows a view and setGone(false) hides it; onTick, for
            // example, calls setGone(true) on llCountdown only when it is not VISIBLE. Here the
            // waiting text is hidden and the grab timer stopped.
            findViewById<TextView>(R.id.tvLoadingOther).setGone(false)
            timer?.stop()
            val body = event.bean.body ?: return
            zhuangID = body.bid
            // Shows the selection frame, which either the random draw or setZhuang then positions.
            vSelectZhuang?.setGone(true)
            // With zero or one candidate there is no draw, and the banker seat is highlighted at
            // once. If bid matches no player or has no seat view, the branch returns with no
            // highlight.
            if (body.random_uid_list.isEmpty() || body.random_uid_list.size <= 1) {
                stopRandomZhuangAnimation = true
                setZhuang(
                    playerViews[(playerList.find { it.uid == body.bid }
                        ?: return).uid] ?: return
                )
                return
            } else {
                // Candidate uids not found in playerList are dropped, so the draw cycles only over
                // seated players.
                val randomPlayerList = mutableListOf<Memberinfo>()
                body.random_uid_list.forEach {
                    playerList.find { player -> player.uid == it }?.let { candidate ->
                        randomPlayerList.add(candidate)
                    }
                }
                MediaPlayerHelper.getInstance()
                    .playSoundVoice("qznn_xuanzhuang_start.mp3", 7, 2f)
                // The flag must be cleared before the first call, because randomZhuangAnimation
                // returns at once while it is true.
                stopRandomZhuangAnimation = false
                randomZhuangAnimation(randomPlayerList)
                // The draw runs for about 1000 ms. The extra 100 ms lets any step already posted
                // see the flag and stop before setZhuang moves vSelectZhuang onto the banker.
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
            // Betting only follows a grab phase that produced a banker; anything else
            // resynchronises.
            if (gameStatus == 1 && zhuangID != 0) {
                gameStatus = 2
            } else {
                initData()
                return
            }
            val chips = (event.bean.body ?: return).chip
            // With an empty chip list, gameStatus is already 2 but no countdown or chip chooser
            // appears.
            if (chips.isEmpty()) return
            startCountdown((event.bean.body ?: return).timeout)
            showChip(chips)
        } else if (event is ChipEvent) {
            if (isReEntry) return
            if (gameStatus != 2 || zhuangID == 0) {
                initData()
            } else {
                // The body is read as a pair, [uid, chip]; a list shorter than two entries is
                // ignored.
                val list = event.bean.body ?: return
                val uid = list.safeGet(0) ?: return
                val chip = list.safeGet(1) ?: return
                // The amount is stored before chipIn so later re-entry or settlement sees it.
                // chipIn itself draws at most one label per uid.
                playerList.find { it.uid == uid }?.chip = chip
                chipIn(chip, uid)
            }
        } else if (event is DealEvent) {
            if (isReEntry) return
            // Dealing is accepted only after betting (status 2), and moves the round to status 3.
            if (gameStatus != 2) {
                initData()
                return
            }
            gameStatus = 3
            val body = event.bean.body ?: return
            // Only the local player's type is known at deal time; the others get theirs from
            // EndEvent.
            playerList.find { it.uid == myId }?.cardType = body.type
            // body.t is the reveal timeout that sendAllCards starts once the deal animation ends.
            sendAllCards(body.cards, body.t)
        } else if (event is GameActiveEvent) {
            // Stored in any phase, including during re-entry; it is read only when EndEvent
            // computes results.
            gameActive = event.bean.body ?: return
        } else if (event is OkEvent) {
            if (isReEntry) return
            if (gameStatus != 3) {
                initData()
                return
            }
            val body = event.bean.body ?: return
            // Marking the local reveal stops the timeout from clicking flTanpai again.
            if (body.uid == myId) {
                isTanPai = true
            }
            // Every reveal, local or remote, puts a "完成" label next to that seat.
            setOK(body.uid)
        } else if (event is EndEvent) {
            if (isReEntry) return
            // If the reveal panel is still open when the round ends, its cards are cleared, it is
            // hidden and the player's own card views are shown again.
            if (findViewById<FrameLayout>(R.id.flTanpai).visibility == View.VISIBLE) {
                myCardAdapter?.setList(arrayListOf())
                findViewById<FrameLayout>(R.id.flTanpai).setGone(false)
                playerList.find { it.uid == myId }?.cards?.forEach {
                    it.cardView.setGone(true)
                }
            }
            // The countdown and all "完成" labels are cleared before results are drawn.
            gameStatus = 4
            timer?.stop()
            okViews.forEach {
                findViewById<ConstraintLayout>(R.id.clParent).removeView(it)
            }
            okViews.clear()
            // Each info entry is read as [uid, card id list, card type, amount]. Entries whose uid
            // is not seated are skipped.
            val infos = event.bean.body?.infos ?: return
            infos.forEach {
                val uid = it.safeGet(0).toString().toInt()
                val player = playerList.find { seat -> seat.uid == uid } ?: return@forEach
                player.winOrLoseMoney = it.safeGet(3)?.toString()?.toDouble() ?: 0.0
                // Adds any matching active-info result to the round amount; for example 30.0 from
                // infos plus 5.0 from a matching entry gives 35.0.
                gameActive?.info?.forEach { active ->
                    val activeUid = active.safeGet(0).toString().toInt()
                    if (player.uid == activeUid) {
                        val result = active.safeGet(2).toString().toDouble()
                        player.winOrLoseMoney += result
                    }
                }
                player.cardType = it.safeGet(2)?.toString()?.toInt() ?: 0
                // Seat 3's cards run right to left, so its card views read the id list backwards:
                // card 0 takes position 4 and card 4 takes position 0.
                val reversed = playerList.indexOf(player) == 3
                player.cards?.forEachIndexed { index, card ->
                    val cardId = it.safeGet(1)?.let { list ->
                        (list as List<Long>).safeGet(if (reversed) 4 - index else index)
                    }
                    // A card id with no "ic_card_<id>" resource gives 0 from getIdentifier.
                    card.imgId =
                        resources.getIdentifier("ic_card_${cardId}", "mipmap", packageName)
                }
                // Revealing starts only when the fourth hand arrives. If the banker is not already
                // last, it is moved to the end so its hand is shown last.
                leadList.add(player)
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

    /**
     * Registers TYPE as this screen's game type with the base class.
     */
    override fun setGameType() {
        setGameType(TYPE)
    }

    /**
     * Rebuilds the table from a LateBean: step becomes gameStatus and bankid becomes zhuangID.
     * Infos are read as [uid, _, ok flag, card ids, card type, chip] with numbers arriving as
     * Long, and grab_multiple as [uid, rate] pairs. chip holds grab multiples in status 0/1 and
     * chip values in status 2. A remaining time t greater than 0 restarts the countdown, and
     * reEntry is cleared on every path.
     */
    private fun reEntry(bean: LateBean) {
        clearUI()
        gameWaitingStartDialog?.dismissAllowingStateLoss()
        findViewById<View>(R.id.vMask).setGone(false)
        gameStatus = bean.step
        zhuangID = bean.bankid

        // Only a four-player table is restored. Otherwise this returns after clearing the UI and
        // recording step and banker, and the re-entry ends.
        if (playerList.size != 4) {
            // Leaving here still clears the flag, so later phase events are handled normally.
            reEntry = false
            return
        }
        // Seats must be bound before anything else, since every later helper finds views through
        // playerViews.
        setPlayersUI()
        // zhuangRate -1 means "has not grabbed" and chip 0 means "has not bet", so only values in
        // the snapshot count as actions.
        playerList.forEach {
            it.zhuangRate = -1
            it.chip = 0
        }

        bean.infos?.forEach {
            // Values that are not Long give a null uid and match no player, or fall back to 0 for
            // type and chip.
            val id = (it.safeGet(0) as? Long)?.toInt()
            playerList.find { it.uid == id }?.cardType = (it.safeGet(4) as? Long)?.toInt() ?: 0
            playerList.find { it.uid == id }?.chip = (it.safeGet(5) as? Long)?.toInt() ?: 0
        }

        bean.grab_multiple?.forEach {
            val id = it.safeGet(0) ?: 0
            val rate = it.safeGet(1) ?: 0
            playerList.find {
                it.uid == id
            }?.zhuangRate = rate
        }
        val me = playerList.find { it.uid == myId }
        when (gameStatus) {
            // Status 0 or 1 is still the grab phase. With a banker already chosen, only the
            // banker's highlight and multiple are restored.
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

                    // The grab buttons come back only if the local player has not grabbed and time
                    // remains.
                    if (me != null && me.zhuangRate == -1 && bean.t > 0) {
                        bean.chip?.let { showAskBanker(it) }
                    }
                    // Puts the grab label back for every player who already grabbed.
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


                // Only the local player's card ids and ok flag are taken from infos; the other
                // seats use the back image that initCards chooses.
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
                // The cards are placed directly at their final x/y with full alpha instead of
                // being animated; only the local player's card views are also made visible.
                val dealtCards = initCards(cards)

                dealtCards.forEach {
                    it.cardView.alpha = 1f
                    if (it.playerId == myId) {
                        it.cardView.setGone(false)
                    }
                    it.cardView.x = it.endX
                    it.cardView.y = it.endY
                }
                // The reveal panel shows only if the local player has not revealed yet. In that
                // case the strip is filled with its card faces; otherwise the strip is emptied and
                // the card views hidden.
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
                // Restores a "完成" label for every player whose ok flag is 1.
                bean.infos?.forEach {
                    val id = (it.safeGet(0) as? Long)?.toInt()
                    val ok = (it.safeGet(2) as? Long)?.toInt()
                    if (ok == 1) {
                        id?.let { uid -> setOK(uid) }
                    }
                }
            }
            else -> {
                // 等待游戏开始
                findViewById<ConstraintLayout>(R.id.clPlayer2).setVisible(false)
                // Other seats are hidden while waiting, and a desk change is requested with the
                // arguments startNextGame also uses.
                findViewById<ConstraintLayout>(R.id.clPlayer3).setVisible(false)
                findViewById<ConstraintLayout>(R.id.clPlayer4).setVisible(false)
                gameWaitingStartDialog?.show(supportFragmentManager, "GameWaitingStartDialog")
                GameApi.changedesk(0, -1)
            }
        }
        // The countdown resumes from the remaining seconds in the snapshot.
        if (bean.t > 0) {
            startCountdown(bean.t)
        }
        reEntry = false
    }

    /**
     * Stores the offered multiples and sets ivQ1..ivQ3 from multiples[1..3], falling back to 1, 2
     * and 3 when the list is shorter. For example [0, 1, 2, 4] loads ic_text_rate_1_1,
     * ic_text_rate_1_2 and ic_text_rate_1_4. Index 0 has no image here; its value is only sent by
     * llBuQiang.
     */
    private fun showAskBanker(multiples: List<Int>) {
        val llQiangZhuang = findViewById<LinearLayoutCompat>(R.id.llQiangZhuang)
        llQiangZhuang.setGone(true)
        this.multiples.clear()
        this.multiples.addAll(multiples)

        val multiple1 = this.multiples.safeGet(1) ?: 1
        val multiple2 = this.multiples.safeGet(2) ?: 2
        val multiple3 = this.multiples.safeGet(3) ?: 3
        // Image lookup failures are caught and printed, so a bad multiple leaves the earlier image
        // in place.
        try {
            val id1 =
                resources.getIdentifier("ic_text_rate_1_" + multiple1, "mipmap", packageName)
            findViewById<AppCompatImageView>(R.id.ivQ1).setImageResource(id1)
            val id2 =
                resources.getIdentifier("ic_text_rate_1_" + multiple2, "mipmap", packageName)
            findViewById<AppCompatImageView>(R.id.ivQ2).setImageResource(id2)
            val id3 =
                resources.getIdentifier("ic_text_rate_1_" + multiple3, "mipmap", packageName)
            findViewById<AppCompatImageView>(R.id.ivQ3).setImageResource(id3)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Starts the betting UI. The grab labels of non-bankers are removed from clParent but kept in
     * qiangZhuangViews until clearUI; when only one label exists nothing is removed.
     */
    private fun showChip(chips: List<Int>) {
        // 移除非庄家的抢庄倍数UI
        if (qiangZhuangViews.size() > 1) {
            for (i in 0 until qiangZhuangViews.size()) {
                if (qiangZhuangViews.keyAt(i) != zhuangID) {
                    findViewById<ConstraintLayout>(R.id.clParent).removeView(qiangZhuangViews.valueAt(i))
                }
            }
        }

        minChip = chips.safeGet(0) ?: 1
        // A non-banker gets the chip chooser with one grid column per chip value; the banker gets
        // the text "请等待闲家下注..." instead.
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

    /**
     * Hides the continue button and the auto-start toggle and writes the ante into tvAnte.
     */
    override fun setAnte(ante: String) {
        findViewById<AppCompatImageView>(R.id.ivGoOn).setGone(false)
        findViewById<TextView>(R.id.tvAutoStartSelect).setGone(false)
        findViewById<TextView>(R.id.tvAnte).text = "底注：$ante"
    }

    /**
     * Writes the desk id into tvNo; startNextGame clears it again.
     */
    override fun setDeskId(deskId: String) {
        findViewById<TextView>(R.id.tvNo).text = deskId
    }

    /**
     * Closes the waiting dialog, plays the start sound and the common start animation, then binds
     * the four seats.
     */
    private fun startGame() {
        gameWaitingStartDialog?.dismissAllowingStateLoss()
        findViewById<View>(R.id.vMask).setGone(false)
        MediaPlayerHelper.getInstance().playSoundVoice("game_start.mp3")
        val parent = findViewById<ConstraintLayout>(R.id.clParent)
        parent.startCommonGameView { }
        setPlayersUI()
    }

    /**
     * Builds the views that live for the whole screen: the pool view, the waiting dialog, the chip
     * adapter and the card strip.
     */
    override fun initView() {

        vPool = findViewById(R.id.nnPoolView)

        gameWaitingStartDialog = GameWaitingStartDialog {
            it.dismissAllowingStateLoss()
            back2Pre()
        }
        gameWaitingStartDialog?.show(supportFragmentManager, "GameWaitingStartDialog")

        chipAdapter = BaseAdapter(this).apply {
            // register the chip holder under the hash of its data type name
            ReflectUtils.getTypeClass(ChipHolder::class.java, HolderData::class.java)?.let {
                holderManager.mItemType2Holder[it.name.hashCode()] = ChipHolder::class.java
            }
            // A chip tap counts only during betting and with more than one second left. It records
            // the chip, sends it, then draws the label; chipIn for myId also hides rvChips.
            setOnItemClickListener { _, _, position ->
                (this@apply.getItem(position) as? ChipData)?.let {
                    if (gameStatus != 2) {
                        return@setOnItemClickListener
                    }
                    if (countdownNum <= 1) {
                        return@setOnItemClickListener
                    }
                    playerList.firstOrNull { player ->
                        player.uid == myId
                    }?.chip = it.chip
                    GameApi.chipIn(it.chip, TYPE)
                    chipIn(chip = it.chip, uid = myId)
                }
            }
        }

        // Centres a 255 dp wide strip; for example, if screenWidth() is 1080 and getDp(255) is
        // 765, marginStart is (1080 - 765) / 2 = 157.
        findViewById<RecyclerView>(R.id.rvMyCards).apply {
            (layoutParams as? ConstraintLayout.LayoutParams)?.marginStart =
                (screenWidth() - getDp(255)) / 2
            layoutManager = LinearLayoutManager(this@QZNNActivity, LinearLayoutManager.HORIZONTAL, false)
            addItemDecoration(object : RecyclerView.ItemDecoration() {})
        }

        myCardAdapter = BaseAdapter(this).apply {
            // register the card holder under the hash of its data type name
            ReflectUtils.getTypeClass(MyCardHolder::class.java, HolderData::class.java)?.let {
                holderManager.mItemType2Holder[it.name.hashCode()] = MyCardHolder::class.java
            }
        }
        findViewById<RecyclerView>(R.id.rvMyCards).adapter = myCardAdapter
    }

    /**
     * The auto-start preference is read before the base initData runs.
     */
    override fun initData() {
        autoStart = MMKV.defaultMMKV().getBoolean("auto_start", true)
        super.initData()
    }

    /**
     * Wires every button once. The flTanpai handler is also run by performClick from the countdown
     * timeout.
     */
    override fun initListener() {
        // Revealing clears the strip, hides the panel and the local card views, then sends the
        // reveal; the OkEvent that follows sets isTanPai.
        delayClickWithSound(findViewById<FrameLayout>(R.id.flTanpai)) {
            myCardAdapter?.setList(arrayListOf())
            setGone(findViewById<FrameLayout>(R.id.flTanpai), false)
            playerList.find { it.uid == myId }?.cards?.forEach {
                setGone(it.cardView, true)
            }
            GameApi.tanpai(TYPE)
        }
        clickWithSound(findViewById<AppCompatImageView>(R.id.ivSetting)) {
            if (findViewById<LinearLayoutCompat>(R.id.llSetting).visibility == View.VISIBLE) {
                setGone(findViewById<LinearLayoutCompat>(R.id.llSetting), false)
            } else {
                setGone(findViewById<LinearLayoutCompat>(R.id.llSetting), true)
            }
        }
        delayClickWithSound(findViewById<AppCompatImageView>(R.id.ivBack)) {
            // While a round is in progress leaving is blocked with a dialog; otherwise the screen
            // goes back.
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
            GameRecordDialog("1042").show(supportFragmentManager, "GameRecordDialog")
        }
        delayClickWithSound(findViewById<AppCompatImageView>(R.id.ivPaixing)) {
            setGone(findViewById<LinearLayoutCompat>(R.id.llSetting), false)
            NNTypesPopupWindow(this, cardTypeMultiples).showAsDropDown(findViewById<AppCompatImageView>(R.id.ivSetting))
        }
        delayClickWithSound(findViewById<AppCompatImageView>(R.id.ivHelp)) {
            QZNNHelpDialog(starLevel, cardTypeMultiples).show(supportFragmentManager, "QZNNHelpDialog")
        }
        delayClickWithSound(findViewById<AppCompatImageView>(R.id.ivFeedback)) {
            GameFeedbackDialog(TYPE).show(supportFragmentManager, "GameFeedbackDialog")
        }
        // Each grab button sends the multiple at its own index; before any AskBankerEvent,
        // multiples is empty and the taps do nothing.
        delayClickWithSound(findViewById<LinearLayoutCompat>(R.id.llBuQiang)) {
            multiples.safeGet(0)?.let {
                myQiangZhuang(it)
                GameApi.reBanker(it, TYPE)
            }
        }
        delayClickWithSound(findViewById<LinearLayoutCompat>(R.id.llQiang1)) {
            multiples.safeGet(1)?.let {
                myQiangZhuang(it)
                GameApi.reBanker(it, TYPE)
            }
        }
        delayClickWithSound(findViewById<LinearLayoutCompat>(R.id.llQiang2)) {
            multiples.safeGet(2)?.let {
                myQiangZhuang(it)
                GameApi.reBanker(it, TYPE)
            }
        }
        delayClickWithSound(findViewById<LinearLayoutCompat>(R.id.llQiang3)) {
            multiples.safeGet(3)?.let {
                myQiangZhuang(it)
                GameApi.reBanker(it, TYPE)
            }
        }
        // Hiding tvAutoStart stops setAutoStartTime, which checks that view's visibility each
        // second, and the continue button is offered instead.
        delayClickWithSound(findViewById<FrameLayout>(R.id.flCancel)) {
            setGone(findViewById<FrameLayout>(R.id.flCancel), false)
            setGone(findViewById<TextView>(R.id.tvAutoStart), false)
            showGoOnGame()
        }
        delayClickWithSound(findViewById<AppCompatImageView>(R.id.ivGoOn)) {
            startNextGame()
        }
        // Flips and stores the preference, then swaps the toggle's left drawable to match.
        clickWithSound(findViewById<TextView>(R.id.tvAutoStartSelect)) {
            autoStart = !autoStart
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
     * Closes the dialog and quits the game connection before the activity is destroyed.
     */
    override fun onDestroy() {
        gameWaitingStartDialog?.dismissAllowingStateLoss()
        GameApi.quit()
        super.onDestroy()
    }

    /**
     * Always hides the grab panel. The label, stored rate and timer stop happen only once per
     * round, because the first call puts myId in qiangZhuangViews.
     */
    private fun myQiangZhuang(multiple: Int) {
        findViewById<LinearLayoutCompat>(R.id.llQiangZhuang).setGone(false)

        if (qiangZhuangViews[myId] != null) {
            return
        }

        timer?.stop()
        findViewById<TextView>(R.id.tvLoadingOther).setGone(true)
        findViewById<TextView>(R.id.tvLoadingOther).text = "请等待其他玩家抢庄..."

        val player = playerList.find { player -> player.uid == myId }
        player?.zhuangRate = multiple
        addQiangzhuangUI(multiple, myId)

    }


    /**
     * Adds one multiple label per call and records it by uid. Seat 0 puts it below the seat, seats
     * 1 and 2 to the right, seat 3 to the left; an unknown uid gets index -1 and no constraints.
     */
    private fun addQiangzhuangUI(rate: Int, uid: Int) {
        val textView = createQiangZhuangRateTextView(this, rate)
        val player = playerList.find { player -> player.uid == uid }
        val index = playerList.indexOf(player)
        val layoutParams = ConstraintLayout.LayoutParams(
            ConstraintLayout.LayoutParams.WRAP_CONTENT,
            ConstraintLayout.LayoutParams.WRAP_CONTENT
        )
        when (index) {
            0 -> {
                layoutParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
                layoutParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
                layoutParams.topToBottom = com.sd02.ydgjv.R.id.clPlayer1
                layoutParams.topMargin = getDp(3)
            }
            1 -> {
                layoutParams.startToEnd = com.sd02.ydgjv.R.id.clPlayer2
                layoutParams.bottomToBottom = com.sd02.ydgjv.R.id.clPlayer2
                layoutParams.leftMargin = getDp(8)
            }
            2 -> {
                layoutParams.startToEnd = com.sd02.ydgjv.R.id.clPlayer3
                layoutParams.topToTop = com.sd02.ydgjv.R.id.clPlayer3
                layoutParams.leftMargin = getDp(8)
            }
            3 -> {
                layoutParams.endToStart = com.sd02.ydgjv.R.id.clPlayer4
                layoutParams.topToTop = com.sd02.ydgjv.R.id.clPlayer4
                layoutParams.rightMargin = getDp(8)
            }
        }
        findViewById<ConstraintLayout>(R.id.clParent).addView(textView, layoutParams)
        qiangZhuangViews.put(uid, textView)
    }

    /**
     * 设置玩家
     */
    private fun setPlayersUI() {
        // Marks the round as in progress and binds up to four seats in playerList order; missing
        // seats are skipped, then all four seat layouts are shown.
        inGame = true
        playerList.safeGet(0)?.run {
            setPlayer(
                this,
                findViewById<ConstraintLayout>(R.id.clPlayer1),
                findViewById<FrameLayout>(R.id.flPlayer1PhotoFrame),
                findViewById<AppCompatImageView>(R.id.ivPlayer1Avatar),
                findViewById<TextView>(R.id.tvPlayer1ID),
                findViewById<TextView>(R.id.tvPlayer1Money)
            )

        }
        playerList.safeGet(1)?.run {
            setPlayer(
                this,
                findViewById<ConstraintLayout>(R.id.clPlayer2),
                findViewById<FrameLayout>(R.id.flPlayer2PhotoFrame),
                findViewById<AppCompatImageView>(R.id.ivPlayer2Avatar),
                findViewById<TextView>(R.id.tvPlayer2ID),
                findViewById<TextView>(R.id.tvPlayer2Money)
            )
        }
        playerList.safeGet(2)?.run {
            setPlayer(
                this,
                findViewById<ConstraintLayout>(R.id.clPlayer3),
                findViewById<FrameLayout>(R.id.flPlayer3PhotoFrame),
                findViewById<AppCompatImageView>(R.id.ivPlayer3Avatar),
                findViewById<TextView>(R.id.tvPlayer3ID),
                findViewById<TextView>(R.id.tvPlayer3Money)
            )
        }
        playerList.safeGet(3)?.run {
            setPlayer(
                this,
                findViewById<ConstraintLayout>(R.id.clPlayer4),
                findViewById<FrameLayout>(R.id.flPlayer4PhotoFrame),
                findViewById<AppCompatImageView>(R.id.ivPlayer4Avatar),
                findViewById<TextView>(R.id.tvPlayer4ID),
                findViewById<TextView>(R.id.tvPlayer4Money)
            )
        }
        findViewById<ConstraintLayout>(R.id.clPlayer1).setGone(true)
        findViewById<ConstraintLayout>(R.id.clPlayer2).setGone(true)
        findViewById<ConstraintLayout>(R.id.clPlayer3).setGone(true)
        findViewById<ConstraintLayout>(R.id.clPlayer4).setGone(true)
    }

    /**
     * Binds one seat: registers the layout under the uid, sets the avatar, name and money.
     */
    private fun setPlayer(
        player: Memberinfo,
        view: ConstraintLayout,
        playerAvatarFrame: FrameLayout,
        playerAvatar: ImageView,
        playerNickName: TextView,
        playerMoney: TextView
    ) {
        playerAvatarFrame.setBackgroundResource(R.mipmap.bg_player_level1)
        playerViews.put(player.uid, view)
        try {
            // Avatar numbers outside 1..20 fall back to 1. The photo_sex_20 fallback applies only
            // when resources is null.
            val avatar = if (player.avatar_no in 1..20) player.avatar_no else 1
            playerAvatar.setImageResource(
                resources?.getIdentifier(
                    "photo_sex_$avatar",
                    "mipmap",
                    packageName
                ) ?: R.mipmap.photo_sex_20
            )
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
        if (myId == player.uid) {
            playerNickName.text = player.nickname
        } else {
            // Other players are shown as "****" plus their last three name characters; "abcdef"
            // becomes "****def", and names of three or fewer characters are shown whole after the
            // stars.
            playerNickName.text =
                "****${if (player.nickname.length > 3) player.nickname.substring(player.nickname.length - 3) else player.nickname}"
        }
        playerMoney.text = player.into_money.toString()
    }

    /**
     * Replaces any running timer with one of count seconds that ticks every second. Each tick
     * shows countdownNum and then decrements it, so the first tick shows count itself.
     */
    private fun startCountdown(count: Int) {
        timer?.stop()
        timer = null
        countdownNum = count
        timer = CountDownTimerSupport(countdownNum * 1000L, 1000)

        timer?.setOnCountDownTimerListener(object : OnCountDownTimerListener {
            override fun onTick(millisUntilFinished: Long) {
                if (findViewById<LinearLayoutCompat>(R.id.llCountdown).visibility != View.VISIBLE)
                    findViewById<LinearLayoutCompat>(R.id.llCountdown).setGone(true)
                // Ten is the only two-image value (ic_text_countdown_1 then _0). Any other value
                // uses one image named by the number, with the second image hidden.
                if (countdownNum == 10) {
                    findViewById<AppCompatImageView>(R.id.ivCountdown1).setImageResource(R.mipmap.ic_text_countdown_1)
                    findViewById<AppCompatImageView>(R.id.ivCountdown2).setGone(true)
                    findViewById<AppCompatImageView>(R.id.ivCountdown2).setImageResource(R.mipmap.ic_text_countdown_0)
                } else {
                    val id =
                        resources?.getIdentifier(
                            "ic_text_countdown_" + countdownNum,
                            "mipmap",
                            packageName
                        )
                    id?.run {
                        findViewById<AppCompatImageView>(R.id.ivCountdown1).setImageResource(id)
                    }
                    findViewById<AppCompatImageView>(R.id.ivCountdown2).setGone(false)
                }
                countdownNum--
            }

            // At timeout in status 1 with the grab panel still visible, multiples[0] is sent. In
            // status 3 without a reveal, flTanpai is clicked; status 2 does nothing beyond hiding
            // the countdown.
            override fun onFinish() {
                findViewById<LinearLayoutCompat>(R.id.llCountdown).setGone(false)
                if (gameStatus == 1 && findViewById<LinearLayoutCompat>(R.id.llQiangZhuang).visibility == View.VISIBLE) {
                    multiples.safeGet(0)?.let {
                        GameApi.reBanker(
                            it,
                            TYPE
                        )
                    }
                    return
                }
                if (gameStatus == 2 && zhuangID != myId) return
                if (gameStatus == 3) {
                    if (!isTanPai) {
                        findViewById<FrameLayout>(R.id.flTanpai).performClick()
                    }
                    return
                }
            }

            override fun onCancel() {
                findViewById<LinearLayoutCompat>(R.id.llCountdown).setGone(false)

            }
        })
        timer?.start()
    }


    /**
     * Draws at most one bet label per uid, made of the xia and zhu images, one image per decimal
     * digit and the times image. A chip of 15 adds ic_text_betting2_1 then ic_text_betting2_5, and
     * non-digit characters are skipped. Placement by seat index mirrors addQiangzhuangUI.
     */
    private fun chipIn(chip: Int, uid: Int) {
        if (bettingViews[uid] != null) return
        if (uid == myId) {
            findViewById<RecyclerView>(R.id.rvChips).setGone(false)
        }

        val prefix = "ic_text_betting2_"
        val player = playerList.find { player -> player.uid == uid }
        val index = playerList.indexOf(player)
        val llBetting = LinearLayoutCompat(this)

        llBetting.orientation = LinearLayoutCompat.HORIZONTAL
        llBetting.gravity = Gravity.CENTER
        val imageView = ImageView(this)
        imageView.setImageResource(R.mipmap.ic_text_betting2_xia)
        llBetting.addView(imageView)

        val imageViewZhu = ImageView(this)
        imageViewZhu.setImageResource(R.mipmap.ic_text_betting2_zhu)
        llBetting.addView(imageViewZhu)
        chip.toString().toCharArray().forEach {
            it.toString().toIntOrNull()?.let { digit ->
                val ivChip = ImageView(this)
                ivChip.setPadding(getDp(3), 0, 0, 0)
                ivChip.setImageResource(resources.getIdentifier(prefix + digit, "mipmap", packageName))
                llBetting.addView(ivChip)
            }
        }

        val imageViewTimes = ImageView(this)
        imageViewTimes.setImageResource(R.mipmap.ic_text_betting2_times)
        llBetting.addView(imageViewTimes)
        val layoutParams = ConstraintLayout.LayoutParams(
            ConstraintLayout.LayoutParams.WRAP_CONTENT,
            ConstraintLayout.LayoutParams.WRAP_CONTENT
        )
        when (index) {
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
            2 -> {
                layoutParams.startToEnd = com.sd02.ydgjv.R.id.clPlayer3
                layoutParams.topToTop = com.sd02.ydgjv.R.id.clPlayer3
                layoutParams.leftMargin = getDp(8)
            }
            3 -> {
                layoutParams.endToStart = com.sd02.ydgjv.R.id.clPlayer4
                layoutParams.topToTop = com.sd02.ydgjv.R.id.clPlayer4
                layoutParams.rightMargin = getDp(8)
            }
        }
        findViewById<ConstraintLayout>(R.id.clParent).addView(llBetting, layoutParams)
        bettingViews.put(uid, llBetting)
    }

    /**
     * Adds money to the player's into_money, updates the seat's money text and shows the amount in
     * a RunNumberView above or beside the seat. Winners also get a mask that fades in and out.
     */
    private fun settlement(playerId: Int, money: Double) {
        val player = playerList.firstOrNull { it.uid == playerId }
        if (player != null) {
            player.into_money += money
        }
        // A uid not in playerList gives -1, so no seat branch runs, no money text is updated and
        // the mask gets no constraints. Inside the seat branches player is never null.
        val playerIndex = playerList.indexOf(player)
        val runNumberView = RunNumberView(this)
        when {
            // Zero and losses share the same colours; zero is the only case with no win or lose
            // icon.
            money == 0.0 -> {
                runNumberView.tv.setGradientStrokeColors(intArrayOf("#4955AA".toColorInt()))
                runNumberView.tv.setGradientColors(
                    intArrayOf(
                        "#F3FDFF".toColorInt(),
                        "#A0D4E6".toColorInt()
                    )
                )
            }

            money > 0 -> {
                runNumberView.iv.setImageResource(R.mipmap.ic_text_win)
                runNumberView.tv.setGradientStrokeColors(intArrayOf("#BD795D".toColorInt()))
                runNumberView.tv.setGradientColors(
                    intArrayOf(
                        "#F1E6D0".toColorInt(),
                        "#EDD789".toColorInt()
                    )
                )
            }

            else -> {
                runNumberView.iv.setImageResource(R.mipmap.ic_text_lose)
                runNumberView.tv.setGradientStrokeColors(intArrayOf("#4955AA".toColorInt()))
                runNumberView.tv.setGradientColors(
                    intArrayOf(
                        "#F3FDFF".toColorInt(),
                        "#A0D4E6".toColorInt()
                    )
                )
            }
        }

        // Only the magnitude is shown, and the sign comes from the icon; -12.5 displays 12.5 with
        // ic_text_lose.
        runNumberView.setWin(abs(money))
        runNumberView.setShowNum(abs(money).toString(), 2)
        settlementViews.put(playerId, runNumberView)
        val layoutParams = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT)
        var maskLayoutParams: ConstraintLayout.LayoutParams? = null
        val maskView = if (money > 0) {
            // Match constraints with constraints on all four sides, so the mask stretches to cover
            // clPlayer exactly.
            maskLayoutParams = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_CONSTRAINT, ConstraintLayout.LayoutParams.MATCH_CONSTRAINT)
            AppCompatImageView(this).apply {
                setBackgroundResource(R.mipmap.bg_win_player_mask)
                val dp = 3.getDp()
                setPadding(dp, dp, dp, dp)
            }
        } else {
            null
        }
        var clPlayer: ConstraintLayout? = null
        when (playerIndex) {
            0 -> {
                layoutParams.startToStart = findViewById<ConstraintLayout>(R.id.clPlayer1).id
                layoutParams.endToEnd = findViewById<ConstraintLayout>(R.id.clPlayer1).id
                layoutParams.bottomToTop = findViewById<ConstraintLayout>(R.id.clPlayer1).id
                layoutParams.bottomMargin = 2.getDp()
                clPlayer = findViewById(R.id.clPlayer1)
                findViewById<TextView>(R.id.tvPlayer1Money).text = player?.into_money.toString()
            }

            1 -> {
                layoutParams.startToEnd = findViewById<ConstraintLayout>(R.id.clPlayer2).id
                layoutParams.topToTop = findViewById<ConstraintLayout>(R.id.clPlayer2).id
                layoutParams.topMargin = 6.getDp()
                layoutParams.leftMargin = 9.getDp()
                clPlayer = findViewById(R.id.clPlayer2)
                findViewById<TextView>(R.id.tvPlayer2Money).text = player?.into_money.toString()
            }

            2 -> {
                layoutParams.startToStart = findViewById<ConstraintLayout>(R.id.clPlayer3).id
                layoutParams.endToEnd = findViewById<ConstraintLayout>(R.id.clPlayer3).id
                layoutParams.bottomToTop = findViewById<ConstraintLayout>(R.id.clPlayer3).id
                layoutParams.bottomMargin = 4.getDp()
                clPlayer = findViewById(R.id.clPlayer3)
                findViewById<TextView>(R.id.tvPlayer3Money).text = player?.into_money.toString()
            }

            3 -> {
                layoutParams.startToStart = findViewById<ConstraintLayout>(R.id.clPlayer4).id
                layoutParams.endToEnd = findViewById<ConstraintLayout>(R.id.clPlayer4).id
                layoutParams.bottomToTop = findViewById<ConstraintLayout>(R.id.clPlayer4).id
                layoutParams.bottomMargin = 4.getDp()
                clPlayer = findViewById(R.id.clPlayer4)
                findViewById<TextView>(R.id.tvPlayer4Money).text = player?.into_money.toString()
            }
        }

        findViewById<ConstraintLayout>(R.id.clParent).addView(runNumberView, layoutParams)
        if (maskView != null) {
            if (clPlayer != null) {
                maskLayoutParams?.topToTop = clPlayer.id
                maskLayoutParams?.bottomToBottom = clPlayer.id
                maskLayoutParams?.startToStart = clPlayer.id
                maskLayoutParams?.endToEnd = clPlayer.id
            }

            findViewById<ConstraintLayout>(R.id.clParent).addView(maskView, maskLayoutParams)
            winPlayerMaskViews.add(maskView)
            // Pulses the winner mask from invisible to visible and back every 600 ms, repeating
            // without end.
            val winAnimator = ObjectAnimator.ofFloat(maskView, "alpha", 0f, 1f, 0f).apply {
                repeatCount = ValueAnimator.INFINITE
                duration = 600L
            }
            winAnimator.start()
        }

        runNumberView.startRun()
    }


    /**
     * Moves vSelectZhuang onto the next candidate every 100 ms and wraps the index at the end of
     * the list. Over the 1000 ms draw that is about ten steps. The index is kept between calls, so
     * each draw starts where the last one left off.
     */
    private fun randomZhuangAnimation(candidates: List<Memberinfo>) {
        if (stopRandomZhuangAnimation) return
        val player = candidates.safeGet(selectZhuangAnimationIndex) ?: return
        val view = playerViews.get(player.uid) ?: return
        if (vSelectZhuang == null) {
            vSelectZhuang = AppCompatImageView(this)
                .apply {
                    layoutParams = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT)
                }
            findViewById<ConstraintLayout>(R.id.clParent).addView(vSelectZhuang)
        }
        val layoutParams: ConstraintLayout.LayoutParams? =
            vSelectZhuang?.layoutParams as? ConstraintLayout.LayoutParams
        layoutParams?.topToTop = view.id
        layoutParams?.bottomToBottom = view.id
        layoutParams?.startToStart = view.id
        layoutParams?.endToEnd = view.id
        vSelectZhuang?.layoutParams = layoutParams
        // A wide seat layout gets bg_select_zhuang1 and a tall one bg_select_zhuang2.
        if (view.width > view.height) {
            vSelectZhuang?.setBackgroundResource(R.mipmap.bg_select_zhuang1)
        } else {
            vSelectZhuang?.setBackgroundResource(R.mipmap.bg_select_zhuang2)
        }
        App.post(100L) {
            if (!isFinishing && !stopRandomZhuangAnimation) {
                selectZhuangAnimationIndex++
                if (selectZhuangAnimationIndex >= candidates.size) selectZhuangAnimationIndex = 0
                randomZhuangAnimation(candidates)
            }
        }
    }


    /**
     * Highlights the banker seat, then flashes the marquee over it and pops the flag from 1.2x to
     * 1x scale in 200 ms. Seats 0 and 1 use the v frames and every other index, including -1, uses
     * the h frames.
     */
    internal fun setZhuang(clPlayer: ConstraintLayout) {
        MediaPlayerHelper.instance.playSoundVoice("qznn_xuanzhuang_end.mp3")
        setZhuangUI(clPlayer)

        if (vZhuangMarquee == null) {
            vZhuangMarquee = AppCompatImageView(this)
                .apply {
                    layoutParams = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT)
                }
            findViewById<ConstraintLayout>(R.id.clParent).addView(vZhuangMarquee)
        }
        val layoutParams = vZhuangMarquee?.layoutParams as? ConstraintLayout.LayoutParams
        layoutParams?.startToStart = clPlayer.id
        layoutParams?.endToEnd = clPlayer.id
        layoutParams?.topToTop = clPlayer.id
        layoutParams?.bottomToBottom = clPlayer.id
        vZhuangMarquee?.layoutParams = layoutParams
        vZhuangMarquee?.setGone(true)
        val player = playerList.firstOrNull { it.uid == zhuangID }
        val playerIndex = playerList.indexOf(player)
        when (playerIndex) {
            0, 1 -> {
                marqueeId1 = R.mipmap.bg_qznn_zhuang_v1
                marqueeId2 = R.mipmap.bg_qznn_zhuang_v2
            }

            else -> {
                marqueeId1 = R.mipmap.bg_qznn_zhuang_h1
                marqueeId2 = R.mipmap.bg_qznn_zhuang_h2
            }
        }
        marqueeId = marqueeId1
        // 2000 ms at 100 ms per frame gives 20 alternating frames before startMarquee hides the
        // marquee.
        totalTime = 2000
        startMarquee()

        vZhuangFlag?.scaleX = 1.2f
        vZhuangFlag?.scaleY = 1.2f
        val animatorSet = AnimatorSet()
        animatorSet.duration = 200L
        val scaleX = ObjectAnimator.ofFloat(vZhuangFlag, "scaleX", 1.2f, 1f)
        val scaleY = ObjectAnimator.ofFloat(vZhuangFlag, "scaleY", 1.2f, 1f)
        animatorSet.playTogether(scaleX, scaleY)
        animatorSet.start()
    }


    /**
     * Hides the grab panel and every non-banker grab label, then moves vSelectZhuang and
     * vZhuangFlag onto clPlayer, creating each once.
     */
    private fun setZhuangUI(clPlayer: ConstraintLayout) {
        val qiangZhuangLayout = findViewById<LinearLayoutCompat>(R.id.llQiangZhuang)
        qiangZhuangLayout.setGone(false)

        val qiangNum = qiangZhuangViews.size()
        if (qiangNum > 0) {
            for (i in 0 until qiangNum) {
                val playerId = qiangZhuangViews.keyAt(i)
                val qiangZhuang = qiangZhuangViews.valueAt(i)
                if (playerId != zhuangID) {
                    qiangZhuang.setGone(false)
                }
            }
        }
        if (vSelectZhuang == null) {
            vSelectZhuang = AppCompatImageView(this)
                .apply {
                    layoutParams = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT)
                }
            findViewById<ConstraintLayout>(R.id.clParent).addView(vSelectZhuang)
        }
        if (clPlayer.width > clPlayer.height) {
            vSelectZhuang?.setBackgroundResource(R.mipmap.bg_select_zhuang1)
        } else {
            vSelectZhuang?.setBackgroundResource(R.mipmap.bg_select_zhuang2)
        }
        val layoutParams = vSelectZhuang?.layoutParams as? ConstraintLayout.LayoutParams
        layoutParams?.topToTop = clPlayer.id
        layoutParams?.bottomToBottom = clPlayer.id
        layoutParams?.startToStart = clPlayer.id
        layoutParams?.endToEnd = clPlayer.id
        vSelectZhuang?.layoutParams = layoutParams

        if (vZhuangFlag == null) {
            vZhuangFlag = AppCompatImageView(this)
                .apply {
                    setImageResource(R.mipmap.ic_zhuang_flag)
                }
            findViewById<ConstraintLayout>(R.id.clParent).addView(vZhuangFlag)
        }
        // Start-to-start plus end-to-start centres the flag on the seat's left edge, and
        // top-to-top plus bottom-to-top centres it on the top edge, so it sits on the top-left
        // corner.
        val layoutParamsZhuang = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT)
        layoutParamsZhuang.startToStart = clPlayer.id
        layoutParamsZhuang.endToStart = clPlayer.id
        layoutParamsZhuang.topToTop = clPlayer.id
        layoutParamsZhuang.bottomToTop = clPlayer.id
        vZhuangFlag?.layoutParams = layoutParamsZhuang
        vZhuangFlag?.setGone(true)
    }

    /**
     * Each 100 ms step shows the current frame, swaps to the other one and subtracts 100. When
     * totalTime is exactly 0, the marquee is hidden and the loop ends.
     */
    private fun startMarquee() {
        if (totalTime == 0) {
            vZhuangMarquee?.setGone(false)
            return
        }

        // Alternate between the two marquee frames every 100 ms until totalTime runs out
        App.post(100) {
            if (isFinishing) return@post
            totalTime -= 100
            vZhuangMarquee?.setImageResource(marqueeId)
            marqueeId = if (marqueeId == marqueeId1) marqueeId2 else marqueeId1

            startMarquee()
        }
    }

    /**
     * Creates 20 face-down card views dealt round robin: card i goes to player i % size, so with
     * four players card k of seat p is i = 4k + p. Each starts at the screen centre, offset by 18
     * dp and 25 dp for the 36 x 49 dp card, with alpha 0 and a target spaced 13 dp per card. Only
     * seat 0 gets faces from cardIdList in order; other seats use ic_card_0.
     */
    private fun initCards(cardIdList: List<Int>): ArrayList<Card> {
        val cardList = arrayListOf<Card>()
        for (i in 0 until 5 * 4) {
            val playerPosition = i % playerList.size
            val player = playerList[playerPosition]

            if (player.cards == null) {
                player.cards = arrayListOf()
            }

            val cardView = AppCompatImageView(this)
            cardView.setImageResource(R.mipmap.ic_card_back)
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
                    // Seat 0's third card (size 2) targets clPlayer1.x + 14 dp + 26 dp, above the
                    // seat by 26 dp plus a card height.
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
                    // Seat 3 lays out leftwards from the seat's left edge, one card width plus 13
                    // dp per earlier card.
                    tX = findViewById<ConstraintLayout>(R.id.clPlayer4).x - getDp(14) - getDp(36) - getDp(13) * player.cards!!.size
                    tY = findViewById<ConstraintLayout>(R.id.clPlayer4).y + getDp(22)
                }
            }
            val card = Card(player.uid, imgId, cardView, cardView.x, cardView.y, tX, tY, 1f)
            card.cardView.alpha = 0f
            player.cards!!.add(card)
            cardList.add(card)
        }

        // Views are added only after every seat has its five cards. Seat 3 is added from card 4
        // down to 0, so card 0, the rightmost, is drawn on top.
        playerList.forEachIndexed { index, player ->
            if (index != 3) {
                player.cards!!.forEach {
                    findViewById<ConstraintLayout>(R.id.clParent).addView(it.cardView)
                }
            } else {
                // The fourth player's cards overlap leftwards, so add them in reverse order
                for (i in 4 downTo 0) {
                    player.cards?.safeGet(i)?.cardView?.let {
                        findViewById<ConstraintLayout>(R.id.clParent).addView(it)
                    }
                }
            }
        }

        return cardList
    }

    /**
     * Deals with qznnSendCards after hiding the waiting text and stopping the timer. When the deal
     * ends, it starts the reveal countdown, shows the reveal panel and the local card views, and
     * fills the strip with one entry per dealt id.
     */
    private fun sendAllCards(cardIdList: List<Int>, t: Int) {
        val tvLoadingOther = findViewById<TextView>(R.id.tvLoadingOther)
        tvLoadingOther.setGone(false)
        timer?.stop()

        qznnSendCards(cards = initCards(cardIdList), seats = 4, delay = 1000, duration = 100) {
            // The callback runs after the deal animation, so the activity may already be
            // finishing.
            if (isFinishing) return@qznnSendCards
            startCountdown(t)

            val flTanpai = findViewById<FrameLayout>(R.id.flTanpai)
            flTanpai.setGone(true)
            val self = playerList.firstOrNull { it.uid == myId } ?: return@qznnSendCards
            val selfCards = self.cards ?: return@qznnSendCards
            val size = cardIdList.size

            for (card in selfCards) {
                card.cardView.setGone(false)
            }

            for (i in 0 until size) {
                myCardAdapter?.addData(MyCardData(selfCards[i].imgId))
            }
        }
    }

    /**
     * Adds a 72 x 19 dp "完成" label beside a revealed seat. For seat 0 it also empties the strip
     * and hides the card views.
     */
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

    /**
     * Reveals leadList[leadIndex] and recurses from qznnLeadCards' callback until every hand is
     * shown, then resets leadIndex and leadList and calls showResult 1000 ms later.
     */
    private fun playerLeadCards() {
        val player = leadList.safeGet(leadIndex) ?: return
        val position = playerList.indexOf(player)

        App.post(100) {
            if (isFinishing) return@post
            // Voice is chosen by avatar number and card type; avatar 12 with cardType 7 plays
            // "nvtype7.mp3".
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
                if (leadIndex < leadList.size - 1) {
                    leadIndex += 1
                    playerLeadCards()
                } else {
                    leadIndex = 0
                    leadList.clear()
                    App.post(1000) {
                        showResult()
                    }
                }
            })
    }

    /**
     * 展示结果
     */
    private fun showResult() {
        // Counts winners to pick a special banner. With one winner and the local player as a
        // winning banker it plays tongsha; with three winners and the local player as a losing
        // banker it plays tongpei; in every other case a local win shows bg_win. Then 500 ms
        // later, or at once, it runs coins, settlement and the follow-up after 2000 ms.
        var showSpecialResult = false
        when (playerList.count { it.winOrLoseMoney > 0 }) {
            1 -> {
                //一赢三输的情况下获取庄家
                val player = playerList.firstOrNull { it.uid == zhuangID }
                if (player != null && player.uid == myId && player.winOrLoseMoney > 0) {
                    //在自己是庄家的情况下赢了
                    showSpecialResult = true
                    MediaPlayerHelper.getInstance()
                        .playSoundVoice("tongsha.mp3")
                    showResultView(
                        findViewById<ConstraintLayout>(R.id.clParent),
                        R.mipmap.bg_tongsha,
                        {}
                    )
                }
            }

            3 -> {
                //三赢一输的情况下获取庄家
                val player = playerList.firstOrNull { it.uid == zhuangID }
                if (player != null && player.uid == myId && player.winOrLoseMoney < 0) {
                    showSpecialResult = true
                    //在自己是庄家的情况下输了
                    MediaPlayerHelper.getInstance()
                        .playSoundVoice("tongpei.mp3")
                    showResultView(
                        findViewById<ConstraintLayout>(R.id.clParent),
                        R.mipmap.bg_tongpei,
                        {}
                    )
                }
            }

            else -> {
                val me = playerList.firstOrNull { it.uid == myId }
                if (me != null && me.winOrLoseMoney > 0) {
                    showSpecialResult = true
                    showResultView(
                        findViewById<ConstraintLayout>(R.id.clParent),
                        R.mipmap.bg_win,
                        {}
                    )
                }
            }
        }
        App.post(if (showSpecialResult) 500L else 0L) {
            if (isFinishing) return@post

            //金币动画
            coinAnimation()
            MediaPlayerHelper.getInstance().playSoundVoice("run_money.mp3")


            // Settlement runs for every seat, including zero results, so each seat gets its number
            // view.
            playerList.forEach { settlement(it.uid, it.winOrLoseMoney) }
            setInGame(false)
            App.post(2000L) {
                showResultFollowUp()
            }

        }
    }

    /**
     * Flies coins between avatar centres, each offset by 16 dp and 17 dp. Losers send to the
     * banker first, and only when the last of those flights ends does the banker send to each
     * winner; with no losers it sends straight away. Delays are 500 ms when there are winners,
     * else 1000 ms.
     */
    private fun coinAnimation() {
        val loseList = playerList.filter { it.winOrLoseMoney < 0 && it.uid != zhuangID }
        val winList = playerList.filter { it.winOrLoseMoney > 0 && it.uid != zhuangID }
        val zhuangIndex = playerList.indexOf(playerList.firstOrNull { it.uid == zhuangID })
        // If no seat matches zhuangID, these stay 0 and the banker end of every flight is at 0, 0.
        var endX = 0f
        var endY = 0f
        when (zhuangIndex) {
            0 -> {
                endX =
                    findViewById<ConstraintLayout>(R.id.clPlayer1).x + findViewById<AppCompatImageView>(R.id.ivPlayer1Avatar).x +
                    findViewById<AppCompatImageView>(R.id.ivPlayer1Avatar).width / 2 - 16.dp
                endY =
                    findViewById<ConstraintLayout>(R.id.clPlayer1).y + findViewById<AppCompatImageView>(R.id.ivPlayer1Avatar).y +
                    findViewById<AppCompatImageView>(R.id.ivPlayer1Avatar).height / 2 - 17.dp
            }

            1 -> {
                endX =
                    findViewById<ConstraintLayout>(R.id.clPlayer2).x + findViewById<AppCompatImageView>(R.id.ivPlayer2Avatar).x +
                    findViewById<AppCompatImageView>(R.id.ivPlayer2Avatar).width / 2 - 16.dp
                endY =
                    findViewById<ConstraintLayout>(R.id.clPlayer2).y + findViewById<AppCompatImageView>(R.id.ivPlayer2Avatar).y +
                    findViewById<AppCompatImageView>(R.id.ivPlayer2Avatar).height / 2 - 17.dp
            }

            2 -> {
                endX =
                    findViewById<ConstraintLayout>(R.id.clPlayer3).x + findViewById<AppCompatImageView>(R.id.ivPlayer3Avatar).x +
                    findViewById<AppCompatImageView>(R.id.ivPlayer3Avatar).width / 2 - 16.dp
                endY =
                    findViewById<ConstraintLayout>(R.id.clPlayer3).y + findViewById<AppCompatImageView>(R.id.ivPlayer3Avatar).y +
                    findViewById<AppCompatImageView>(R.id.ivPlayer3Avatar).height / 2 - 17.dp
            }

            3 -> {
                endX =
                    findViewById<ConstraintLayout>(R.id.clPlayer4).x + findViewById<AppCompatImageView>(R.id.ivPlayer4Avatar).x +
                    findViewById<AppCompatImageView>(R.id.ivPlayer4Avatar).width / 2 - 16.dp
                endY =
                    findViewById<ConstraintLayout>(R.id.clPlayer4).y + findViewById<AppCompatImageView>(R.id.ivPlayer4Avatar).y +
                    findViewById<AppCompatImageView>(R.id.ivPlayer4Avatar).height / 2 - 17.dp
            }
        }
        // Counts finished loser flights; with two losers and one winner, the single
        // banker-to-winner flight starts after the second loser flight ends.
        var loseCount = loseList.size
        val winCount = winList.size

        //金币从庄家飞向赢家
        fun zhuangLose(x: Float, y: Float) {
            settlementCoin(
                targetLayout = findViewById<ConstraintLayout>(R.id.clParent),
                startX = endX,
                startY = endY,
                endX = x,
                endY = y,
                delayMillis = if (winCount > 0) 500L else 1000L,
                animationEndCallBackListener = {}
            )
        }

        //金币从输家飞向庄家，全部飞完后再由庄家飞向赢家
        fun zhuangWin(x: Float, y: Float) {
            settlementCoin(
                targetLayout = findViewById<ConstraintLayout>(R.id.clParent),
                startX = x,
                startY = y,
                endX = endX,
                endY = endY,
                delayMillis = if (winCount > 0) 500L else 1000L,
                animationEndCallBackListener = {
                    loseCount--
                    if (loseCount == 0 && winCount > 0) {
                        winList.forEach { winPlayer ->
                            when (playerList.indexOf(winPlayer)) {
                                0 -> zhuangLose(
                                    findViewById<ConstraintLayout>(R.id.clPlayer1).x + findViewById<AppCompatImageView>(R.id.ivPlayer1Avatar).x +
                                            findViewById<AppCompatImageView>(R.id.ivPlayer1Avatar).width / 2 - 16.dp,
                                    findViewById<ConstraintLayout>(R.id.clPlayer1).y + findViewById<AppCompatImageView>(R.id.ivPlayer1Avatar).y +
                                            findViewById<AppCompatImageView>(R.id.ivPlayer1Avatar).height / 2 - 17.dp
                                )

                                1 -> zhuangLose(
                                    findViewById<ConstraintLayout>(R.id.clPlayer2).x + findViewById<AppCompatImageView>(R.id.ivPlayer2Avatar).x +
                                            findViewById<AppCompatImageView>(R.id.ivPlayer2Avatar).width / 2 - 16.dp,
                                    findViewById<ConstraintLayout>(R.id.clPlayer2).y + findViewById<AppCompatImageView>(R.id.ivPlayer2Avatar).y +
                                            findViewById<AppCompatImageView>(R.id.ivPlayer2Avatar).height / 2 - 17.dp
                                )

                                2 -> zhuangLose(
                                    findViewById<ConstraintLayout>(R.id.clPlayer3).x + findViewById<AppCompatImageView>(R.id.ivPlayer3Avatar).x +
                                            findViewById<AppCompatImageView>(R.id.ivPlayer3Avatar).width / 2 - 16.dp,
                                    findViewById<ConstraintLayout>(R.id.clPlayer3).y + findViewById<AppCompatImageView>(R.id.ivPlayer3Avatar).y +
                                            findViewById<AppCompatImageView>(R.id.ivPlayer3Avatar).height / 2 - 17.dp
                                )

                                3 -> zhuangLose(
                                    findViewById<ConstraintLayout>(R.id.clPlayer4).x + findViewById<AppCompatImageView>(R.id.ivPlayer4Avatar).x +
                                            findViewById<AppCompatImageView>(R.id.ivPlayer4Avatar).width / 2 - 16.dp,
                                    findViewById<ConstraintLayout>(R.id.clPlayer4).y + findViewById<AppCompatImageView>(R.id.ivPlayer4Avatar).y +
                                            findViewById<AppCompatImageView>(R.id.ivPlayer4Avatar).height / 2 - 17.dp
                                )
                            }
                        }
                    }
                }
            )
        }

        // When no non-banker lost, nothing would ever bring loseCount to 0, so the
        // banker-to-winner flights start here directly.
        if (loseList.isEmpty()) {
            winList.forEach { winPlayer ->
                when (playerList.indexOf(winPlayer)) {
                    0 -> {
                        zhuangLose(
                            findViewById<ConstraintLayout>(R.id.clPlayer1).x + findViewById<AppCompatImageView>(R.id.ivPlayer1Avatar).x +
                                    findViewById<AppCompatImageView>(R.id.ivPlayer1Avatar).width / 2 - 16.dp,
                            findViewById<ConstraintLayout>(R.id.clPlayer1).y + findViewById<AppCompatImageView>(R.id.ivPlayer1Avatar).y +
                                    findViewById<AppCompatImageView>(R.id.ivPlayer1Avatar).height / 2 - 17.dp
                        )
                    }

                    1 -> {
                        zhuangLose(
                            findViewById<ConstraintLayout>(R.id.clPlayer2).x + findViewById<AppCompatImageView>(R.id.ivPlayer2Avatar).x +
                                    findViewById<AppCompatImageView>(R.id.ivPlayer2Avatar).width / 2 - 16.dp,
                            findViewById<ConstraintLayout>(R.id.clPlayer2).y + findViewById<AppCompatImageView>(R.id.ivPlayer2Avatar).y +
                                    findViewById<AppCompatImageView>(R.id.ivPlayer2Avatar).height / 2 - 17.dp
                        )
                    }

                    2 -> {
                        zhuangLose(
                            findViewById<ConstraintLayout>(R.id.clPlayer3).x + findViewById<AppCompatImageView>(R.id.ivPlayer3Avatar).x +
                                    findViewById<AppCompatImageView>(R.id.ivPlayer3Avatar).width / 2 - 16.dp,
                            findViewById<ConstraintLayout>(R.id.clPlayer3).y + findViewById<AppCompatImageView>(R.id.ivPlayer3Avatar).y +
                                    findViewById<AppCompatImageView>(R.id.ivPlayer3Avatar).height / 2 - 17.dp
                        )
                    }

                    3 -> {
                        zhuangLose(
                            findViewById<ConstraintLayout>(R.id.clPlayer4).x + findViewById<AppCompatImageView>(R.id.ivPlayer4Avatar).x +
                                    findViewById<AppCompatImageView>(R.id.ivPlayer4Avatar).width / 2 - 16.dp,
                            findViewById<ConstraintLayout>(R.id.clPlayer4).y + findViewById<AppCompatImageView>(R.id.ivPlayer4Avatar).y +
                                    findViewById<AppCompatImageView>(R.id.ivPlayer4Avatar).height / 2 - 17.dp
                        )
                    }
                }
            }
        } else loseList.forEach { losePlayer ->
            when (playerList.indexOf(losePlayer)) {
                0 -> {
                    zhuangWin(
                        findViewById<ConstraintLayout>(R.id.clPlayer1).x + findViewById<AppCompatImageView>(R.id.ivPlayer1Avatar).x +
                                findViewById<AppCompatImageView>(R.id.ivPlayer1Avatar).width / 2 - 16.dp,
                        findViewById<ConstraintLayout>(R.id.clPlayer1).y + findViewById<AppCompatImageView>(R.id.ivPlayer1Avatar).y +
                                findViewById<AppCompatImageView>(R.id.ivPlayer1Avatar).height / 2 - 17.dp
                    )
                }

                1 -> {
                    zhuangWin(
                        findViewById<ConstraintLayout>(R.id.clPlayer2).x + findViewById<AppCompatImageView>(R.id.ivPlayer2Avatar).x +
                                findViewById<AppCompatImageView>(R.id.ivPlayer2Avatar).width / 2 - 16.dp,
                        findViewById<ConstraintLayout>(R.id.clPlayer2).y + findViewById<AppCompatImageView>(R.id.ivPlayer2Avatar).y +
                                findViewById<AppCompatImageView>(R.id.ivPlayer2Avatar).height / 2 - 17.dp
                    )
                }

                2 -> {
                    zhuangWin(
                        findViewById<ConstraintLayout>(R.id.clPlayer3).x + findViewById<AppCompatImageView>(R.id.ivPlayer3Avatar).x +
                                findViewById<AppCompatImageView>(R.id.ivPlayer3Avatar).width / 2 - 16.dp,
                        findViewById<ConstraintLayout>(R.id.clPlayer3).y + findViewById<AppCompatImageView>(R.id.ivPlayer3Avatar).y +
                                findViewById<AppCompatImageView>(R.id.ivPlayer3Avatar).height / 2 - 17.dp
                    )
                }

                3 -> {
                    zhuangWin(
                        findViewById<ConstraintLayout>(R.id.clPlayer4).x + findViewById<AppCompatImageView>(R.id.ivPlayer4Avatar).x +
                                findViewById<AppCompatImageView>(R.id.ivPlayer4Avatar).width / 2 - 16.dp,
                        findViewById<ConstraintLayout>(R.id.clPlayer4).y + findViewById<AppCompatImageView>(R.id.ivPlayer4Avatar).y +
                                findViewById<AppCompatImageView>(R.id.ivPlayer4Avatar).height / 2 - 17.dp
                    )
                }
            }
        }

    }

    /**
     * Removes every view created during a round and empties its holder, including each player's
     * cards and the seat map. The banker flag and selection frame are only hidden so they can be
     * reused, and all panels and buttons go back to hidden.
     */
    override fun clearUI() {
        myCardAdapter?.setList(mutableListOf())

        playerList.forEach {
            it.cards?.forEach { card ->
                findViewById<ConstraintLayout>(R.id.clParent).removeView(card.cardView)
            }
            it.cards?.clear()
        }
        playerViews.clear()

        qiangZhuangViews.forEach { _, value ->
            findViewById<ConstraintLayout>(R.id.clParent).removeView(value)
        }
        qiangZhuangViews.clear()

        bettingViews.forEach { _, value ->
            findViewById<ConstraintLayout>(R.id.clParent).removeView(value)
        }
        bettingViews.clear()

        settlementViews.forEach { _, value ->
            findViewById<ConstraintLayout>(R.id.clParent).removeView(value)
        }
        settlementViews.clear()

        winPlayerMaskViews.forEach {
            it.clearAnimation()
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

        vZhuangFlag?.setGone(false)
        vSelectZhuang?.setGone(false)

        findViewById<FrameLayout>(R.id.flTanpai).setGone(false)
        findViewById<FrameLayout>(R.id.flCancel).setGone(false)
        findViewById<TextView>(R.id.tvAutoStart).setGone(false)
        findViewById<LinearLayoutCompat>(R.id.llQiangZhuang).setGone(false)
        findViewById<RecyclerView>(R.id.rvChips).setGone(false)
        findViewById<AppCompatImageView>(R.id.ivGoOn).setGone(false)
        findViewById<TextView>(R.id.tvAutoStartSelect).setGone(false)
    }



    // Counts down once per second and starts the next game when it reaches zero
    fun setAutoStartTime() {
        // At 0 the next game starts at once. Starting from 3, the text shows 3, 2 and 1 a second
        // apart before startNextGame runs.
        if (autoStartTime == 0) {
            startNextGame()
            return
        }
        // A hidden tvAutoStart means flCancel was tapped, which ends the loop.
        if (findViewById<TextView>(R.id.tvAutoStart).isGone) {
            return
        }
        findViewById<TextView>(R.id.tvAutoStart).text = "即将开始自动匹配(${autoStartTime})"
        App.post(1000) {
            if (!isFinishing && findViewById<TextView>(R.id.tvAutoStart).isVisible) {
                autoStartTime--
                setAutoStartTime()
            }
        }
    }

    /**
     * Offers the continue button and the auto-start toggle, with the toggle's icon matching
     * autoStart.
     */
    fun showGoOnGame() {
        findViewById<AppCompatImageView>(R.id.ivGoOn).setGone(true)
        findViewById<TextView>(R.id.tvAutoStartSelect).setGone(true)
        findViewById<TextView>(R.id.tvAutoStartSelect).setCompoundDrawablesWithIntrinsicBounds(
            if (autoStart) R.mipmap.ic_auto_game_select else R.mipmap.ic_auto_game_unselect,
            0,
            0,
            0
        )
    }

    /**
     * After the settlement: with auto start on, counts down to the next game; otherwise offers the
     * continue button.
     */
    private fun showResultFollowUp() {
        // Runs 2000 ms after settlement, so the activity may already be finishing.
        if (isFinishing) return
        if (autoStart) {
            findViewById<FrameLayout>(R.id.flCancel).setGone(true)
            findViewById<TextView>(R.id.tvAutoStart).setGone(true)
            autoStartTime = 3
            setAutoStartTime()
        } else {
            showGoOnGame()
        }
    }



    /**
     * clearUI must run while playerList still holds the card lists, or their views would stay in
     * clParent. Then the players and round state are reset, the other seats hidden, the waiting
     * dialog shown and a desk change requested.
     */
    private fun startNextGame() {
        clearUI()

        playerList.clear()
        gameStatus = 0
        zhuangID = 0
        inGame = false
        isTanPai = false
        reEntry = false

        findViewById<ConstraintLayout>(R.id.clPlayer2).setVisible(false)
        findViewById<ConstraintLayout>(R.id.clPlayer3).setVisible(false)
        findViewById<ConstraintLayout>(R.id.clPlayer4).setVisible(false)

        findViewById<TextView>(R.id.tvNo).text = ""

        gameWaitingStartDialog?.show(supportFragmentManager, "GameWaitingStartDialog")
        GameApi.changedesk(0, -1)
    }

    /**
     * Layout for this screen.
     */
    override fun getLayoutId(): Int = R.layout.act_qznn




    /**
     * Shows one local card face in the strip at a fixed 48 x 65 dp, whatever size the item layout
     * declares.
     */
    class MyCardHolder(viewGroup: ViewGroup) : BaseHolder<MyCardData>(viewGroup, R.layout.item_qznn_card) {
        override fun convert(data: MyCardData) {
            val ivCard = itemView.findViewById<AppCompatImageView>(R.id.ivCard)
            val layoutParam = ivCard.layoutParams
            layoutParam.width = 48.dp
            layoutParam.height = 65.dp
            ivCard.layoutParams = layoutParam
            ivCard.setImageResource(data.id)
        }
    }

    /**
     * id is the card's drawable resource id, taken from Card.imgId.
     */
    data class MyCardData(val id: Int) : HolderData
}
