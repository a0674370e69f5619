/*
 * Drives the two 牛牛 table screens end to end under Robolectric. Each test logs a user in through
 * the splash, opens a room screen and taps its first room. It then plays a round by clicking views
 * and checks the table against what the GameServer recorded and the balances on AppDriver.server.
 * The @Before hook touches the lazy game server, and its address is written into the account
 * config before any splash reads it, so startLoggedIn always runs after that. Hands queued with
 * nextHands make the card types, badges and payouts predictable. Every Activity built is kept in
 * opened so @After can unregister it from the default EventBus.
 */
package com.sd02.dobhallv

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.sd02.common.adapter.BaseAdapter
import com.sd02.dobhallv.config.Constants
import com.sd02.dobhallv.localgame.NN_TYPE_NAMES
import com.sd02.dobhallv.localgame.models.LateBean
import com.sd02.dobhallv.localgame.models.LateEvent
import com.sd02.dobhallv.localgame.ui.BaseNNGameActivity
import com.sd02.dobhallv.localgame.ui.kpqznn.KPQZNNActivity
import com.sd02.dobhallv.localgame.ui.kpqznn.KPQZNNSelectRoomActivity
import com.sd02.dobhallv.localgame.ui.qznn.QZNNActivity
import com.sd02.dobhallv.localgame.ui.qznn.QZNNSelectRoomActivity
import com.sd02.dobhallv.localgame.widgets.NNPoolView
import com.sd02.dobhallv.localgame.widgets.NNTypesPopupWindow
import com.sd02.dobhallv.localgame.widgets.RunNumberView
import com.sd02.dobhallv.models.BaseBean
import com.sd02.dobhallv.net.SocketHelper
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.account.AccountServer
import stubs.game.GameServer
import kotlin.math.abs

/** The 抢庄牛牛 and 看牌抢庄牛牛 tables, from their room screens, against the game-server stand-in. */
@RunWith(RobolectricTestRunner::class)
class QznnTest {

    companion object {
        /** The game server on loopback; the account service's config names it (game_localhosts). */
        val game: GameServer by lazy {
            GameServer(AppDriver.server).also {
                AppDriver.server.setConfig("game_localhosts", AccountServer.encrypt("127.0.0.1:" + it.start(0)))
            }
        }

        /**
         * One password for every user the tests add; startLoggedIn both registers it and remembers
         * it for the splash, so the two always match.
         */
        const val PWD = "nn123456"

        /** The multiples the server sends for card types 0..17. */
        val MULTIPLES = listOf(1, 1, 1, 1, 1, 1, 1, 2, 2, 3, 4, 5, 5, 6, 7, 8, 8, 10)

        // Card ids: rank id % 13 (A = 0), suit id / 13.
        /** A A 2 2 3: five cards under 5 points, 9 in all: 五小牛 (16). */
        val FIVE_SMALL = listOf(0, 13, 1, 14, 2)

        /** K Q J 10 K: 30 and 20: 牛牛 (10). */
        val NIU_NIU = listOf(12, 11, 10, 22, 25)

        /** 2 3 4 6 9: no three make ten: 没牛 (0). */
        val NO_NIU = listOf(27, 41, 29, 44, 34)

        /** K Q 10 3 4: 30 and 7: 牛七 (7). */
        val NIU_SEVEN = listOf(38, 50, 9, 15, 42)
    }

    /**
     * A getter, so each use reads AppDriver.server at that moment instead of capturing it when the
     * test instance is built.
     */
    private val server get() = AppDriver.server
    /**
     * Activities built by this test; JUnit makes a new instance per test method, so the list
     * starts empty each time and is never cleared.
     */
    private val opened = mutableListOf<Activity>()

    @Before
    fun standIns() {
        AppDriver.pointAtStandIn()
        // Evaluated only for its side effect: the first access starts the game server and writes
        // its address into the config.
        game
    }

    @After
    fun leaveTheBus() {
        // An Activity left registered stays reachable from the process-wide EventBus and could
        // receive later posts; isRegistered skips those that never registered or have already
        // unregistered.
        opened.forEach { if (EventBus.getDefault().isRegistered(it)) EventBus.getDefault().unregister(it) }
    }

    // ------------------------------------------------------------------ helpers

    /** A start with [name] logged in again by the splash; the config has named the game server by then. */
    private fun startLoggedIn(name: String, balance: Double) {
        // The account's starting balance is what paidOut later compares against.
        server.addUser(name, PWD, balance)
        // Clearing the cached user makes the final assertion prove that this splash's login set
        // it, not an earlier test.
        Constants.userBean = null
        AppDriver.rememberLogin(name, PWD)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get().also { opened.add(it) }
        var main: Activity? = null
        // runUntil keeps stepping until the block is true or 120000 ms pass. The latest non-null
        // result of AppDriver.follow() is kept in main, so the loop ends once that is a
        // MainActivity.
        val started = AppDriver.runUntil(120000) {
            AppDriver.follow()?.let { main = it }
            main is MainActivity
        }
        // On a timeout the message dumps the splash's flags, the socket state and the cached user,
        // which shows where start-up stalled.
        assertTrue(
            "splash: needLogin=${splash.isNeedLogin} data=${splash.insertDBSuccess} update=${Constants.updateGameData} " +
                "socket=${SocketHelper.isConnect()} user=${Constants.userBean?.username}",
            started
        )
        // The !! holds here: started can only be true once main is a MainActivity.
        opened.add(main!!)
        assertEquals(name, Constants.userBean?.username)
    }

    /** Opens [roomScreen] with starLevel as the game list does, taps its first room and starts the table it opens. */
    private fun <T : BaseNNGameActivity> sitDown(roomScreen: Class<out Activity>, table: Class<T>): ActivityController<T> {
        // starLevel 3 is checked below to reach the table's Intent unchanged; the rules test's
        // help title shows three stars for it.
        val intent = Intent(RuntimeEnvironment.getApplication(), roomScreen).putExtra("starLevel", 3)
        val rooms = Robolectric.buildActivity(roomScreen, intent).setup().get().also { opened.add(it) }
        val list = rooms.findViewById<RecyclerView>(R.id.rvRooms)
        // Waiting for position 2 to bind means at least three rooms arrived and were laid out
        // before the first one is read.
        assertTrue("rooms", AppDriver.runUntil(30000) { list.findViewHolderForAdapterPosition(2) != null })
        val first = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("初级场", first.findViewById<TextView>(R.id.tvRoomName).text.toString())
        assertEquals("底注 1", first.findViewById<TextView>(R.id.tvRoomAnte).text.toString())
        first.performClick()
        // The room click only starts an Intent, which Robolectric's shadow application records.
        // The table is built from that same Intent, so its extras are exactly what the app passed.
        val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(table.name, next.component?.className)
        assertEquals(3, next.getIntExtra("starLevel", 0))
        return Robolectric.buildActivity(table, next).setup().also { opened.add(it.get()) }
    }

    /**
     * True only for VISIBLE; INVISIBLE and GONE both count as not shown.
     */
    private fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** During a round Back is refused with the cannot-leave dialog. */
    private fun refusesToLeave(table: BaseNNGameActivity) {
        // The dialog appears asynchronously, so the fragment is polled by tag until its view
        // exists.
        table.findViewById<View>(R.id.ivBack).performClick()
        var dialog: DialogFragment? = null
        assertTrue(AppDriver.runUntil(10000) {
            dialog = table.supportFragmentManager.findFragmentByTag("GameCannotBackDialog") as DialogFragment?
            dialog?.view != null
        })
        // Refusal means the table is still open after Back.
        assertFalse(table.isFinishing)
        // After tvOk, the wait for the tag to disappear ensures later lookups under the same tag
        // don't find this dialog.
        dialog!!.requireView().findViewById<View>(R.id.tvOk).performClick()
        assertTrue(AppDriver.runUntil(10000) { table.supportFragmentManager.findFragmentByTag("GameCannotBackDialog") == null })
    }

    /** The player's part of a round: bid the highest multiple, bet the second chip unless banker, show the hand. */
    private fun playRound(table: BaseNNGameActivity) {
        // The bid panel is the first sign of a round, so Back is tried here, once the round is
        // under way.
        assertTrue("bidding", AppDriver.runUntil(60000) { table.shown(R.id.llQiangZhuang) })
        refusesToLeave(table)
        // The panel must hide right after the click, before any reply from the server.
        table.findViewById<View>(R.id.llQiang3).performClick()
        assertFalse(table.shown(R.id.llQiangZhuang))
        val chips = table.findViewById<RecyclerView>(R.id.rvChips)
        // One wait covers both roles. A non-banker gets a chip list with at least two chips bound.
        // A banker gets the waiting text for the other players' bets.
        assertTrue("bets", AppDriver.runUntil(60000) {
            chips.visibility == View.VISIBLE && chips.findViewHolderForAdapterPosition(1) != null ||
                table.shown(R.id.tvLoadingOther) && table.text(R.id.tvLoadingOther) == "请等待闲家下注..."
        })
        // Branches on whichever state ended the wait; position 1 is the second chip.
        if (chips.visibility == View.VISIBLE) {
            chips.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
            assertFalse(chips.visibility == View.VISIBLE)
        }
        // The show-hand button comes with the dealt hand. Clicking it must empty the player's own
        // five-card list.
        assertTrue("deal", AppDriver.runUntil(60000) { table.shown(R.id.flTanpai) })
        assertEquals(5, table.findViewById<RecyclerView>(R.id.rvMyCards).adapter!!.itemCount)
        table.findViewById<View>(R.id.flTanpai).performClick()
        assertEquals(0, table.findViewById<RecyclerView>(R.id.rvMyCards).adapter!!.itemCount)
    }

    /**
     * Direct children only; nested views are not searched.
     */
    private fun ViewGroup.children() = (0 until childCount).map { getChildAt(it) }

    /** Waits for the settlement: a counted-up amount by each seat. */
    private fun settlement(table: BaseNNGameActivity): List<RunNumberView> {
        val parent = table.findViewById<ConstraintLayout>(R.id.clParent)
        // Result views are added as direct children of clParent, one per seat, so four of them
        // mark the end. The list is read again after the wait to return the views present then.
        assertTrue("settlement", AppDriver.runUntil(90000) { parent.children().filterIsInstance<RunNumberView>().size == 4 })
        return parent.children().filterIsInstance<RunNumberView>()
    }

    /** The server's result row of the player: [uid, cards, type, win]. */
    private fun endRow(name: String, uid: Int): List<*> =
        game.lastEnd(name)!!.map { it as List<*> }.first { (it[0] as Number).toInt() == uid }

    /** The shown amount by the player's seat matches the server's result, and the seat's money the account's balance. */
    private fun paidOut(table: BaseNNGameActivity, name: String, before: Double, results: List<RunNumberView>): Double {
        // Index 3 of the row is the signed win. The seat shows only its magnitude, with two
        // decimals: a win of -2.5 must read 2.50.
        val win = (endRow(name, table.myId)[3] as Number).toDouble()
        // The player's own result view is the one constrained above clPlayer1.
        val mine = results.first { (it.layoutParams as ConstraintLayout.LayoutParams).bottomToTop == R.id.clPlayer1 }
        val shown = String.format("%.2f", abs(win))
        // The amount counts up, so this wait gives it time; its result is ignored, and the
        // assertion after reports the actual text.
        AppDriver.runUntil(10000) { mine.tv.text.toString() == shown }
        assertEquals(shown, mine.tv.text.toString())
        // The balance must have moved by exactly win, within 0.001, and the seat's money label
        // must show that new balance.
        assertEquals(before + win, server.balance(name)!!, 0.001)
        assertEquals(server.balance(name)!!, table.text(R.id.tvPlayer1Money).toDouble(), 0.001)
        return win
    }

    /** The card faces of [seat]'s hand from left to right on the table. */
    private fun faces(table: BaseNNGameActivity, seat: Int): List<String> =
        table.playerList[seat].cards!!.sortedBy { it.cardView.x }.map {
            // A card's face is identified by the resource its drawable came from, such as
            // ic_card_38. Sorting by x gives left-to-right order whichever way the seat lays its
            // cards.
            table.resources.getResourceEntryName(shadowOf(it.cardView.drawable).createdFromResId)
        }

    /** The card-type badges on the table: name and multiple. */
    private fun badges(table: BaseNNGameActivity): List<Pair<String, String>> =
        table.findViewById<ConstraintLayout>(R.id.clParent).children()
            .filterIsInstance<LinearLayoutCompat>()
            .filter { it.childCount == 2 && it.getChildAt(0) is TextView && it.getChildAt(1) is TextView }
            .map { (it.getChildAt(0) as TextView).text.toString() to (it.getChildAt(1) as TextView).text.toString() }
            .filter { it.first in NN_TYPE_NAMES }

    // ------------------------------------------------------------------ tests

    @Test
    fun qznnRoundFromTheRoomScreenSettlesAndTheNextRoundStarts() {
        startLoggedIn("qz_round", 500.0)
        val table = sitDown(QZNNSelectRoomActivity::class.java, QZNNActivity::class.java).get()
        // Waits for the ante and a desk number; the desk number is kept to tell the next round
        // apart.
        assertTrue(AppDriver.runUntil(30000) { table.text(R.id.tvAnte) == "底注：1" && table.text(R.id.tvNo).isNotEmpty() })
        val desk = table.text(R.id.tvNo)
        // Four seats, with the player's own always at index 0.
        assertEquals(4, table.playerList.size)
        assertEquals(table.myId, table.playerList[0].uid)

        playRound(table)
        val results = settlement(table)
        paidOut(table, "qz_round", 500.0, results)
        // After settlement the table is between rounds.
        assertFalse(table.inGame)

        // linkedSetOf keeps each distinct countdown text once, in first-seen order, so many polls
        // per second still give one entry per step.
        val seen = linkedSetOf<String>()
        assertTrue("next round", AppDriver.runUntil(60000) {
            if (table.shown(R.id.tvAutoStart)) seen.add(table.text(R.id.tvAutoStart))
            // The next round is recognised by a new desk number together with the bid panel.
            table.text(R.id.tvNo).let { it.isNotEmpty() && it != desk } && table.shown(R.id.llQiangZhuang)
        })
        // All three steps 3, 2, 1 must have been seen in order; a skipped step fails here.
        assertEquals(listOf("即将开始自动匹配(3)", "即将开始自动匹配(2)", "即将开始自动匹配(1)"), seen.toList())
        assertTrue(table.inGame)
    }

    /** Opens the settings panel's [button] and returns the dialog it shows under [tag]. */
    private fun dialog(table: BaseNNGameActivity, button: Int, tag: String): View {
        // ivSetting is clicked only while the panel is hidden, so repeated calls don't click it
        // again while it is open.
        if (!table.shown(R.id.llSetting)) table.findViewById<View>(R.id.ivSetting).performClick()
        assertTrue(table.shown(R.id.llSetting))
        table.findViewById<View>(button).performClick()
        var dialog: DialogFragment? = null
        assertTrue(tag, AppDriver.runUntil(10000) {
            dialog = table.supportFragmentManager.findFragmentByTag(tag) as DialogFragment?
            dialog?.view != null
        })
        return dialog!!.requireView()
    }

    private fun close(table: BaseNNGameActivity, tag: String, view: View) {
        view.findViewById<View>(R.id.ivClose).performClick()
        assertTrue(AppDriver.runUntil(10000) { table.supportFragmentManager.findFragmentByTag(tag) == null })
    }

    @Test
    fun qznnHandTypesMultiplesAndPayoutFollowTheCardsThenRecordsHelpAndLeaving() {
        startLoggedIn("qz_rules", 500.0)
        // Queues the player's hand and then the three others' hands for this user's next round. It
        // must run before sitDown so the first round uses them.
        game.nextHands("qz_rules", FIVE_SMALL, listOf(NIU_NIU, NO_NIU, NIU_SEVEN))
        val controller = sitDown(QZNNSelectRoomActivity::class.java, QZNNActivity::class.java)
        val table = controller.get()
        playRound(table)
        val results = settlement(table)

        // Types by seat follow the queued hands: FIVE_SMALL 16, NIU_NIU 10, NO_NIU 0, NIU_SEVEN 7.
        assertEquals(listOf(16, 10, 0, 7), table.playerList.map { it.cardType })
        // Each badge's multiple is MULTIPLES at that type: 16→8, 10→4, 0→1 and 7→2.
        assertEquals(
            setOf("五小牛" to "×8", "牛牛" to "×4", "没牛" to "×1", "牛七" to "×2"),
            badges(table).toSet()
        )
        // seat 3 lays its cards from the right; left to right they read as dealt
        assertEquals(NIU_SEVEN.map { "ic_card_$it" }, faces(table, 3))
        // The player's own hand reads as queued.
        assertEquals(FIVE_SMALL.map { "ic_card_$it" }, faces(table, 0))
        // FIVE_SMALL is the strongest of the four hands, so the player's win must be positive.
        assertTrue(paidOut(table, "qz_rules", 500.0, results) > 0)

        assertTrue(AppDriver.runUntil(30000) { table.shown(R.id.flCancel) })
        // Cancelling the auto-start leaves the go-on button in its place.
        table.findViewById<View>(R.id.flCancel).performClick()
        assertTrue(table.shown(R.id.ivGoOn))

        // the round is in the game's records, with its desk and result
        val win = (endRow("qz_rules", table.myId)[3] as Number).toDouble()
        val records = dialog(table, R.id.ivRecord, "GameRecordDialog")
        val rows = records.findViewById<RecyclerView>(R.id.rvRecords)
        assertTrue("records", AppDriver.runUntil(15000) { rows.findViewHolderForAdapterPosition(0) != null })
        // Only this one round is recorded for the new user.
        assertEquals(1, rows.adapter!!.itemCount)
        val row = rows.findViewHolderForAdapterPosition(0)!!.itemView
        // The record's desk is the table's desk text with -1 appended.
        assertEquals(table.text(R.id.tvNo) + "-1", row.findViewById<TextView>(R.id.tvDesk).text.toString())
        // Signed with two decimals, unlike the seat's unsigned amount: a win of 3 reads +3.00.
        assertEquals(String.format("%+.2f", win), row.findViewById<TextView>(R.id.tvWin).text.toString())
        close(table, "GameRecordDialog", records)

        // the help shows the room's level and the table's multiples; a note reaches the customer service
        val help = dialog(table, R.id.ivHelp, "QZNNHelpDialog")
        assertEquals("抢庄牛牛  ★★★", help.findViewById<TextView>(R.id.tvTitle).text.toString())
        // The multiples text starts with the two strongest types, in the same strongest-first
        // order as the types popup.
        assertTrue(help.findViewById<TextView>(R.id.tvMultiples).text.startsWith("同花顺牛 ×10\n五小牛 ×8"))
        close(table, "QZNNHelpDialog", help)
        val feedback = dialog(table, R.id.ivFeedback, "GameFeedbackDialog")
        feedback.findViewById<android.widget.EditText>(R.id.etFeedback).setText("发牌动画很流畅")
        feedback.findViewById<View>(R.id.tvSubmit).performClick()
        assertTrue("feedback", AppDriver.runUntil(15000) {
            // The mail is matched on sender, text and the title carrying the game code srnn.
            server.serviceMails().any { it["from"] == "qz_rules" && it["content"] == "发牌动画很流畅" && it["title"] == "游戏反馈(srnn)" }
        })
        // The server still holds the round's result before the player leaves.
        assertNotNull(game.lastEnd("qz_rules"))
        // Back between rounds is accepted at once, with no cannot-leave dialog.
        table.findViewById<View>(R.id.ivBack).performClick()
        assertTrue(table.isFinishing)
        // The clock view is taken before destroy, so it can still be read afterwards.
        val time = table.findViewById<NNPoolView>(R.id.nnPoolView).findViewById<TextView>(R.id.tvTime)
        assertTrue(time.text.matches(Regex("\\d\\d:\\d\\d")))
        controller.destroy()
        // lastEnd turning null is how the test sees that the server dropped the player after
        // destroy.
        assertTrue("left the table", AppDriver.runUntil(15000) { game.lastEnd("qz_rules") == null })
        // the jackpot's countdown ends with the table
        val left = time.text.toString()
        // Idles for 2.5 s with a condition that is never true, long enough for an mm:ss clock
        // still running to change.
        AppDriver.runUntil(2500) { false }
        assertEquals(left, time.text.toString())
    }

    /** Back at a table that is not full, the re-entry ends, so the table hears the round's events again. */
    @Test
    fun reEntryAtATableNotFullEnds() {
        startLoggedIn("qz_back", 500.0)
        // Run once for each table type, with a late message that lists only the player's own seat.
        fun backAlone(controller: ActivityController<out BaseNNGameActivity>) {
            val table = controller.get()
            assertTrue(AppDriver.runUntil(30000) { table.playerList.size == 4 })
            val alone = listOf(table.playerList[0])
            val typeMultiples = table.cardTypeMultiples.toList()
            // Posted straight to the default EventBus with step 1 and the table's own multiples,
            // so only the player list differs from the table's state.
            EventBus.getDefault().post(LateEvent(BaseBean(LateBean().apply { step = 1; ante = "1"; players = alone; multiples = typeMultiples }, "late", "srnn")))
            assertEquals(1, table.playerList.size)
            // The class name in the message tells which table failed.
            assertFalse(table.javaClass.simpleName, table.isReEntry)
            // Destroying the first table leaves the second as the only one of the two that the
            // check looks at.
            controller.destroy()
        }
        backAlone(sitDown(QZNNSelectRoomActivity::class.java, QZNNActivity::class.java))
        backAlone(sitDown(KPQZNNSelectRoomActivity::class.java, KPQZNNActivity::class.java))
    }

    @Test
    fun kpqznnRoundShowsTypesSeatFourInOrderSettlesAndGoesOn() {
        startLoggedIn("kp_round", 800.0)
        game.nextHands("kp_round", FIVE_SMALL, listOf(NIU_NIU, NO_NIU, NIU_SEVEN))
        val table = sitDown(KPQZNNSelectRoomActivity::class.java, KPQZNNActivity::class.java).get()
        // Desk numbers at this table carry the djnn prefix.
        assertTrue(AppDriver.runUntil(30000) { table.text(R.id.tvNo).startsWith("牌局编号：djnn") })
        val desk = table.text(R.id.tvNo)

        // the card types popup lists the table's multiples, strongest first; the jackpot shows its amount
        table.findViewById<View>(R.id.ivSetting).performClick()
        table.findViewById<View>(R.id.ivPaixing).performClick()
        // The popup is never returned by the app, so Robolectric's shadow application supplies the
        // latest one shown.
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        assertNotNull(popup)
        assertTrue(popup.isShowing)
        val types = (popup.contentView.findViewById<RecyclerView>(R.id.rvTypes).adapter as BaseAdapter)
        assertEquals(18, types.itemCount)
        val rows = (0 until 18).map { types.getItem(it) as NNTypesPopupWindow.NNTypeData }
        // 18 rows, strongest first: the type names and MULTIPLES read backwards.
        assertEquals(NN_TYPE_NAMES.reversed(), rows.map { it.type })
        assertEquals(MULTIPLES.reversed(), rows.map { it.multiple })
        popup.dismiss()
        val pool = table.findViewById<NNPoolView>(R.id.nnPoolView)
        assertTrue(AppDriver.runUntil(15000) { pool.findViewById<TextView>(R.id.tvTime).text.matches(Regex("\\d\\d:\\d\\d")) })
        val digits = pool.findViewById<LinearLayoutCompat>(R.id.llNumbers).children()
            .joinToString("") { table.resources.getResourceEntryName(shadowOf((it as ImageView).drawable).createdFromResId).last().toString() }
        assertTrue(digits, digits.toInt() >= 8888)

        // the first four cards come before the bidding
        assertTrue(AppDriver.runUntil(60000) { table.findViewById<RecyclerView>(R.id.rvMyCards).adapter!!.itemCount == 4 })
        playRound(table)
        val results = settlement(table)
        assertEquals(listOf(16, 10, 0, 7), table.playerList.map { it.cardType })
        assertEquals(
            setOf("五小牛" to "×8", "牛牛" to "×4", "没牛" to "×1", "牛七" to "×2"),
            badges(table).toSet()
        )
        assertEquals(NIU_SEVEN.map { "ic_card_$it" }, faces(table, 3))
        assertTrue(paidOut(table, "kp_round", 800.0, results) > 0)

        // The next round shows as a new desk number with four cards dealt again.
        assertTrue("next round", AppDriver.runUntil(60000) {
            table.text(R.id.tvNo).let { it.isNotEmpty() && it != desk } && table.findViewById<RecyclerView>(R.id.rvMyCards).adapter!!.itemCount == 4
        })
    }
}
