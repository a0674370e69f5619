/*
 * Plays the NN card tables under Robolectric: a user logs in through SplashActivity until
 * MainActivity comes up, a room screen opens with a star level, its first room is tapped and the
 * table activity is built from the intent that tap started. The tables talk to a GameServer
 * started once for the class, whose address is stored encrypted in the account server's
 * game_localhosts setting. Results are checked three ways: the amount on the player's
 * RunNumberView, the player's row from GameServer.lastEnd and the account server's balance. Some
 * tests post game events straight onto the default EventBus to reach states a normal round does
 * not, and every opened activity is tracked so it leaves the bus after the test.
 */
package com.sd02.dobhallv

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.sd02.dobhallv.config.Constants
import com.sd02.dobhallv.localgame.ui.BaseNNGameActivity
import com.sd02.dobhallv.localgame.models.ChipListBean
import com.sd02.dobhallv.localgame.models.GameOverBean
import com.sd02.dobhallv.localgame.models.GameOverEvent
import com.sd02.dobhallv.localgame.models.GameOverInfo
import com.sd02.dobhallv.localgame.models.LateBean
import com.sd02.dobhallv.localgame.models.LateEvent
import com.sd02.dobhallv.localgame.models.ReEnterBean
import com.sd02.dobhallv.localgame.models.ReEnterEvent
import com.sd02.dobhallv.localgame.models.TBNNChipListEvent
import com.sd02.dobhallv.localgame.ui.tbnn.TBNNActivity
import com.sd02.dobhallv.localgame.ui.tbnn.TBNNSelectRoomActivity
import com.sd02.dobhallv.localgame.ui.brnn.BRNNSelectRoomActivity
import com.sd02.dobhallv.localgame.ui.dznn.DZNNActivity
import com.sd02.dobhallv.localgame.ui.dznn.DZNNSelectRoomActivity
import com.sd02.dobhallv.localgame.ui.tsnn.TSNNActivity
import com.sd02.dobhallv.localgame.ui.yqnn.YQNNActivity
import com.sd02.dobhallv.localgame.ui.yqnn.YQNNSelectRoomActivity
import com.sd02.dobhallv.localgame.ui.tsnn.TSNNSelectRoomActivity
import com.sd02.dobhallv.localgame.widgets.RunNumberView
import com.sd02.dobhallv.models.BaseBean
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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

/** The 四人牛牛 (and further) tables, from their room screens, against the game-server stand-in. */
@RunWith(RobolectricTestRunner::class)
class NnGamesTest {

    companion object {
        val game: GameServer by lazy {
            GameServer(AppDriver.server).also {
                AppDriver.server.setConfig("game_localhosts", AccountServer.encrypt("127.0.0.1:" + it.start(0)))
            }
        }
        /**
         * One password for every user these tests add.
         */
        const val PWD = "nn123456"
    }

    private val server get() = AppDriver.server
    /**
     * Every activity these tests open, so leaveTheBus can unregister the ones still on the bus.
     */
    private val opened = mutableListOf<Activity>()

    @Before
    fun standIns() {
        AppDriver.pointAtStandIn()
        // Reading game forces its start here, after the app is pointed at AppDriver's server and
        // before any test needs it.
        game
    }

    @After
    fun leaveTheBus() {
        // The default EventBus outlives the test; an activity left registered would keep receiving
        // events posted in later tests. The isRegistered check skips the ones that already left.
        opened.forEach { if (EventBus.getDefault().isRegistered(it)) EventBus.getDefault().unregister(it) }
    }

    private fun startLoggedIn(name: String, balance: Double) {
        server.addUser(name, PWD, balance)
        // Cleared so the splash screen logs in afresh with the remembered name and password.
        Constants.userBean = null
        AppDriver.rememberLogin(name, PWD)
        Robolectric.buildActivity(SplashActivity::class.java).setup().get().also { opened.add(it) }
        var main: Activity? = null
        // Follows each started screen for up to 120 s; the last one followed must be MainActivity.
        assertTrue(AppDriver.runUntil(120000) {
            AppDriver.follow()?.let { main = it }
            main is MainActivity
        })
        opened.add(main!!)
    }

    /** Opens [roomScreen] with starLevel, taps its first room and starts the table it opens. */
    private fun <T : BaseNNGameActivity> sitDown(roomScreen: Class<out Activity>, table: Class<T>): ActivityController<T> {
        // starLevel 3 is the room level the help dialogs later show as three stars.
        val intent = Intent(RuntimeEnvironment.getApplication(), roomScreen).putExtra("starLevel", 3)
        val rooms = Robolectric.buildActivity(roomScreen, intent).setup().get().also { opened.add(it) }
        val list = rooms.findViewById<RecyclerView>(R.id.rvRooms)
        // Waits until the third row is laid out, so the room list has loaded, before tapping the
        // first room.
        assertTrue("rooms", AppDriver.runUntil(30000) { list.findViewHolderForAdapterPosition(2) != null })
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // The table is built from the very intent the tap started, so its extras reach the table.
        val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(table.name, next.component?.className)
        return Robolectric.buildActivity(table, next).setup().also { opened.add(it.get()) }
    }

    private fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun ViewGroup.children() = (0 until childCount).map { getChildAt(it) }

    /**
     * Polls for up to 10 s until a dialog with that tag has a view; on timeout it returns whatever
     * was last found, possibly null, and callers fail at their !! or assertion.
     */
    private fun dialog(table: Activity, tag: String): DialogFragment? {
        var dialog: DialogFragment? = null
        AppDriver.runUntil(10000) {
            dialog = (table as BaseNNGameActivity).supportFragmentManager.findFragmentByTag(tag) as DialogFragment?
            dialog?.view != null
        }
        return dialog
    }

    /** During a round Back is refused with the cannot-leave dialog. */
    private fun refusesToLeave(table: BaseNNGameActivity) {
        table.findViewById<View>(R.id.ivBack).performClick()
        val dialog = dialog(table, "GameCannotBackDialog")
        assertTrue(dialog?.view != null)
        assertFalse(table.isFinishing)
        dialog!!.requireView().findViewById<View>(R.id.tvOk).performClick()
        // OK must remove the dialog, while the table stays open.
        assertTrue(AppDriver.runUntil(10000) { table.supportFragmentManager.findFragmentByTag("GameCannotBackDialog") == null })
    }

    /** The help dialog opens from the settings panel and names the room's level. */
    private fun helpOpens(table: BaseNNGameActivity, tag: String, title: String) {
        // ivSetting is tapped only when llSetting is hidden, so an open panel is left as it is.
        if (!table.shown(R.id.llSetting)) table.findViewById<View>(R.id.ivSetting).performClick()
        table.findViewById<View>(R.id.ivHelp).performClick()
        val help = dialog(table, tag)!!.requireView()
        // The title is followed by two spaces and one star per level: starLevel 3 from sitDown
        // gives "  ★★★".
        assertEquals("$title  ★★★", help.findViewById<TextView>(R.id.tvTitle).text.toString())
        help.findViewById<View>(R.id.ivClose).performClick()
        assertTrue(AppDriver.runUntil(10000) { table.supportFragmentManager.findFragmentByTag(tag) == null })
    }

    /** The server's result row of the player: [uid, cards, type, win]. */
    private fun myWin(name: String, uid: Int): Double =
        (game.lastEnd(name)!!.map { it as List<*> }.first { (it[0] as Number).toInt() == uid }[3] as Number).toDouble()

    /** The amount shown by the player's seat (anchored above [anchor]) matches the server's result and the account's balance. */
    private fun paidOut(
        table: BaseNNGameActivity,
        name: String,
        before: Double,
        seats: Int,
        isMine: (ConstraintLayout.LayoutParams) -> Boolean = { it.bottomToTop == R.id.clPlayer1 }
    ): Double {
        // Waits up to 90 s for one RunNumberView per seat, takes the player's by its constraint
        // and compares it with the server's win. The view shows the absolute value, so a win of
        // -3.5 must show "3.50", and the balance must read before + win, 500 - 3.5 = 496.5. The
        // win is returned so a following round can chain its starting balance.
        val parent = table.findViewById<ConstraintLayout>(R.id.clParent)
        assertTrue("settlement", AppDriver.runUntil(90000) { parent.children().filterIsInstance<RunNumberView>().size == seats })
        val mine = parent.children().filterIsInstance<RunNumberView>()
            .first { isMine(it.layoutParams as ConstraintLayout.LayoutParams) }
        val win = myWin(name, table.myId)
        val shown = String.format("%.2f", abs(win))
        AppDriver.runUntil(10000) { mine.tv.text.toString() == shown }
        assertEquals(shown, mine.tv.text.toString())
        assertEquals(before + win, server.balance(name)!!, 0.001)
        return win
    }

    // ------------------------------------------------------------------ 四人牛牛

    @Test
    fun tsnnRoundSettlesAndTheNextRoundStartsByItself() {
        startLoggedIn("ts_round", 500.0)
        val table = sitDown(TSNNSelectRoomActivity::class.java, TSNNActivity::class.java).get()
        // The ante label and the desk number appear once the table has joined.
        assertTrue(AppDriver.runUntil(30000) { table.text(R.id.tvAnte) == "底注：1" && table.text(R.id.tvNo).isNotEmpty() })
        // Kept to recognise the next round, which brings a different desk number.
        val desk = table.text(R.id.tvNo)
        // The player is always seat 0 of playerList.
        assertEquals(table.myId, table.playerList[0].uid)
        helpOpens(table, "TSNNHelpDialog", "四人牛牛")

        assertTrue("deal", AppDriver.runUntil(60000) { table.shown(R.id.flTanpai) })
        assertEquals(5, table.findViewById<RecyclerView>(R.id.rvMyCards).adapter!!.itemCount)
        refusesToLeave(table)
        // Tapping flTanpai shows the hand; settlement follows for all four seats.
        table.findViewById<View>(R.id.flTanpai).performClick()
        paidOut(table, "ts_round", 500.0, 4)
        assertFalse(table.inGame)

        // No tap is needed: the next round reaches the deal on its own, at a new desk.
        assertTrue("next round", AppDriver.runUntil(60000) {
            table.text(R.id.tvNo).let { it.isNotEmpty() && it != desk } && table.shown(R.id.flTanpai)
        })
    }

    /** Coming back to the table before any card is dealt (late, step 0) crashed on the empty hand. */
    @Test
    fun tsnnRejoinBeforeTheDealKeepsPlaying() {
        startLoggedIn("ts_late", 500.0)
        val table = sitDown(TSNNSelectRoomActivity::class.java, TSNNActivity::class.java).get()
        assertTrue(AppDriver.runUntil(30000) { table.text(R.id.tvNo).isNotEmpty() })
        // initData runs the join again on the open table, before any card is dealt.
        table.initData()
        assertTrue("deal after the rejoin", AppDriver.runUntil(60000) {
            table.shown(R.id.flTanpai) && table.findViewById<RecyclerView>(R.id.rvMyCards).adapter!!.itemCount == 5
        })
    }

    // ------------------------------------------------------------------ 通比牛牛

    @Test
    fun tbnnRoundSettlesThenTrusteeshipPlaysTheNextAlone() {
        startLoggedIn("tb_round", 800.0)
        val table = sitDown(TBNNSelectRoomActivity::class.java, TBNNActivity::class.java).get()
        // All six seats must be filled, the player at 0.
        assertTrue(AppDriver.runUntil(30000) { table.text(R.id.tvNo).isNotEmpty() && table.playerList.size == 6 })
        val desk = table.text(R.id.tvNo)
        assertEquals(table.myId, table.playerList[0].uid)
        helpOpens(table, "TBNNHelpDialog", "通比牛牛")

        val chips = table.findViewById<RecyclerView>(R.id.rvChips)
        // Waits for the chip row with at least two chips laid out; chip 1 is the bet placed below.
        assertTrue("bets", AppDriver.runUntil(60000) { chips.visibility == View.VISIBLE && chips.findViewHolderForAdapterPosition(1) != null })
        refusesToLeave(table)
        chips.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // One bet a round: the chip row hides as soon as the bet is placed.
        assertFalse(chips.visibility == View.VISIBLE)
        assertTrue("deal", AppDriver.runUntil(60000) { table.shown(R.id.flTanpai) })
        assertEquals(5, table.findViewById<RecyclerView>(R.id.rvMyCards).adapter!!.itemCount)
        table.findViewById<View>(R.id.flTanpai).performClick()
        // At this table the player's amount is anchored left of clPlayer1 (endToStart), not above
        // it.
        val first = paidOut(table, "tb_round", 800.0, 6) { it.endToStart == R.id.clPlayer1 }

        // trusteeship at 3 times the ante: the next round bets and shows by itself
        table.findViewById<View>(R.id.ivTrusteeship).performClick()
        val trusteeship = dialog(table, "TrusteeshipDialog")!!.requireView()
        (trusteeship.findViewById<ViewGroup>(R.id.llChips)).getChildAt(2).performClick()
        // ivGoOn shows once trusteeship is set; tapping it sits the player at a new desk.
        assertTrue(AppDriver.runUntil(30000) { table.shown(R.id.ivGoOn) })
        table.findViewById<View>(R.id.ivGoOn).performClick()
        assertTrue("next table", AppDriver.runUntil(30000) { table.text(R.id.tvNo).let { it.isNotEmpty() && it != desk } })
        val parent = table.findViewById<ConstraintLayout>(R.id.clParent)
        assertTrue("round alone", AppDriver.runUntil(90000) {
            // playerList[0].chip == 3 shows that trusteeship bet three times the ante by itself.
            table.playerList.size == 6 && table.playerList[0].chip == 3 && parent.children().filterIsInstance<RunNumberView>().size == 6
        })
        // The chip row stays hidden: no manual bet is asked for under trusteeship.
        assertFalse(table.shown(R.id.rvChips))
        // The second round starts from 800 plus the first round's win.
        paidOut(table, "tb_round", 800.0 + first, 6) { it.endToStart == R.id.clPlayer1 }

        // the automatic bet counts at once, so the countdown's end does not bet a second time
        table.playerList[0].chip = 0
        // Posted after the chip is reset to 0, and checked at once with no waiting, so the chip
        // must be 3 again while the event is handled.
        EventBus.getDefault().post(TBNNChipListEvent(BaseBean(ChipListBean().apply { chip = listOf(1, 2, 3, 5); timeout = 5 }, "chiplist", "tbnn")))
        assertEquals(3, table.playerList[0].chip)
    }

    // ------------------------------------------------------------------ 对战牛牛

    /** The account info the lobby keeps (Constants.curUserInfo), which the two-player tables draw the player from. */
    private fun lobbyUserInfo(name: String, money: Double) {
        // avatar_no 3, the nickname and bag_money are parsed by Gson into a UserInfoBean and
        // stored in Constants.curUserInfo.
        Constants.curUserInfo = com.google.gson.Gson().fromJson(
            """{"avatar_no":3,"nickname":"$name","bag_money":$money}""", com.sd02.dobhallv.models.UserInfoBean::class.java
        )
    }

    /** A two-player round: matched, bid, bet unless banker, open, settled as the server computed. */
    private fun duelRound(table: BaseNNGameActivity, name: String, before: Double) {
        assertTrue(AppDriver.runUntil(30000) { table.text(R.id.tvDeskNo).isNotEmpty() })
        // matched: both seats shown, the bid buttons wait for the server's ask, the dots stop
        assertTrue("matched", AppDriver.runUntil(30000) { table.shown(R.id.clPlayer2) && table.playerList.size == 2 })
        // The bid buttons must not show before the server asks for bids.
        assertFalse("bids before the ask", table.shown(R.id.llQiangZhuang))
        val dots = table.text(R.id.tvWaitingSelectRival)
        // Compared after 1.2 s: unchanged dots show the waiting animation stopped once matched.
        AppDriver.runUntil(1200) { false }
        assertEquals(dots, table.text(R.id.tvWaitingSelectRival))

        assertTrue("bidding", AppDriver.runUntil(30000) { table.shown(R.id.llQiangZhuang) })
        refusesToLeave(table)
        // llQiang3 is the bid this round places.
        table.findViewById<View>(R.id.llQiang3).performClick()
        val chips = table.findViewById<RecyclerView>(R.id.rvChips)
        // && binds tighter than ||: either the chip row shows with two chips laid out, so the
        // player bets, or the open-card button already shows and no bet is asked for.
        assertTrue("bets or deal", AppDriver.runUntil(30000) {
            chips.visibility == View.VISIBLE && chips.findViewHolderForAdapterPosition(1) != null || table.shown(R.id.ivOpenCard)
        })
        if (chips.visibility == View.VISIBLE) {
            chips.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
            assertFalse("one bet a round", chips.visibility == View.VISIBLE)
        }
        assertTrue("deal", AppDriver.runUntil(30000) { table.shown(R.id.ivOpenCard) })
        table.findViewById<View>(R.id.ivOpenCard).performClick()

        val rnv1 = table.findViewById<RunNumberView>(R.id.rnv1)
        assertTrue("settlement", AppDriver.runUntil(30000) { table.shown(R.id.ivGoOn) })
        val win = myWin(name, table.myId)
        // Parsing to Double lets "2" and "2.00" both match a win of -2.0 or 2.0.
        assertTrue(AppDriver.runUntil(10000) { rnv1.tv.text.toString().toDoubleOrNull() == abs(win) })
        assertEquals(before + win, server.balance(name)!!, 0.001)
        assertFalse(table.inGame)
    }

    /**
     * Reads RecyclerView's private mScrollListeners by reflection; null, when no listener was ever
     * added, counts as 0.
     */
    private fun scrollListeners(list: RecyclerView): Int =
        (RecyclerView::class.java.getDeclaredField("mScrollListeners").apply { isAccessible = true }.get(list) as List<*>?)?.size ?: 0

    /** Another match after the round leaves no more listeners on the rivals' strip than the first one did. */
    private fun nextMatchListensOnce(table: BaseNNGameActivity) {
        val strip = table.findViewById<RecyclerView>(R.id.rvSelectRival)
        val listeners = scrollListeners(strip)
        // ivGoOn starts matching again: the rival's seat hides at once and shows again when a new
        // rival is matched.
        table.findViewById<View>(R.id.ivGoOn).performClick()
        assertFalse(table.shown(R.id.clPlayer2))
        assertTrue("matched again", AppDriver.runUntil(30000) { table.shown(R.id.clPlayer2) && table.playerList.size == 2 })
        // The count must equal the one before the new match, so the new match adds no scroll
        // listener.
        assertEquals(listeners, scrollListeners(strip))
    }

    @Test
    fun dznnMatchesAnOpponentPlaysARoundAndSettles() {
        startLoggedIn("dz_round", 600.0)
        lobbyUserInfo("dz_round", 600.0)
        val table = sitDown(DZNNSelectRoomActivity::class.java, DZNNActivity::class.java).get()
        helpOpens(table, "DZNNHelpDialog", "对战牛牛")
        duelRound(table, "dz_round", 600.0)
        nextMatchListensOnce(table)
    }

    /** The round ends before my cards are dealt: the table still stops the round, settles and offers the next. */
    @Test
    fun duelGameOverBeforeTheDealStillSettles() {
        startLoggedIn("duel_over", 600.0)
        lobbyUserInfo("duel_over", 600.0)
        // Both two-player tables run in turn, each with the type string its events carry.
        for ((rooms, screen, type) in listOf(
            Triple(DZNNSelectRoomActivity::class.java, DZNNActivity::class.java, "niu2p"),
            Triple(YQNNSelectRoomActivity::class.java, YQNNActivity::class.java, "bbnn")
        )) {
            val controller = sitDown(rooms, screen)
            val table = controller.get()
            assertTrue("$type bidding", AppDriver.runUntil(30000) { table.shown(R.id.llQiangZhuang) })
            assertTrue(table.inGame)
            val rival = table.playerList.first { it.uid != table.myId }
            // the rival's bid comes first: one after the game over would send the table back to the server's snapshot
            assertTrue("$type rival bid", AppDriver.runUntil(10000) { rival.zhuangRate != -1 })
            val opponent = rival.uid
            // A made-up result: the player wins 2 and the rival loses 2.
            val infos = listOf(
                GameOverInfo().apply { uid = table.myId; `final` = 2.0 },
                GameOverInfo().apply { uid = opponent; `final` = -2.0 }
            )
            // Posted directly, before any card is dealt, instead of waiting for the server.
            EventBus.getDefault().post(GameOverEvent(BaseBean(GameOverBean().also { it.infos = infos }, "gameover", type)))
            // Checked without waiting, so the game over must end the round while it is handled.
            assertFalse("$type round over", table.inGame)
            assertTrue("$type settled", AppDriver.runUntil(10000) { table.shown(R.id.ivGoOn) })
            // Destroying the table before the next pass keeps it from hearing the next table's
            // events.
            controller.pause().stop().destroy()
        }
    }

    /** Back at a table that is not full, the re-entry ends, so the table hears the round's events again. */
    @Test
    fun reEntryAtATableNotFullEnds() {
        startLoggedIn("nn_back", 800.0)
        lobbyUserInfo("nn_back", 800.0)
        // Types still re-entering are collected, so one run names every table that fails.
        val stuck = mutableListOf<String>()
        for ((rooms, screen, type) in listOf(
            Triple(TSNNSelectRoomActivity::class.java, TSNNActivity::class.java, "niu4p"),
            Triple(TBNNSelectRoomActivity::class.java, TBNNActivity::class.java, "tbnn"),
            Triple(DZNNSelectRoomActivity::class.java, DZNNActivity::class.java, "niu2p"),
            Triple(YQNNSelectRoomActivity::class.java, YQNNActivity::class.java, "bbnn")
        )) {
            val controller = sitDown(rooms, screen)
            val table = controller.get()
            assertTrue("$type seated", AppDriver.runUntil(30000) { table.playerList.any { it.uid == table.myId } })
            // The event lists only the player, so the table is not full.
            val alone = listOf(table.playerList.first { it.uid == table.myId })
            // Copied from the table so the event carries the multiples the table already has.
            val typeMultiples = table.cardTypeMultiples.toList()
            EventBus.getDefault().post(
                if (type == "niu2p" || type == "bbnn") {
                    ReEnterEvent(BaseBean(ReEnterBean().apply { step = 1; ante = "1"; players = alone; multiples = typeMultiples }, "reenter", type))
                } else {
                    LateEvent(BaseBean(LateBean().apply { step = 1; ante = "1"; players = alone; multiples = typeMultiples }, "late", type))
                }
            )
            // The table must take its player list from the event.
            assertEquals(1, table.playerList.size)
            if (table.isReEntry) stuck.add(type)
            controller.pause().stop().destroy()
        }
        assertEquals("still re-entering", emptyList<String>(), stuck)
    }

    /** The lobby opens 百人牛牛's rooms too; the app has no table for it, so they are only listed. */
    @Test
    fun brnnRoomsAreListedOnly() {
        startLoggedIn("br_rooms", 100.0)
        // starLevel 5 here, unlike the level 3 used by sitDown.
        val intent = Intent(RuntimeEnvironment.getApplication(), BRNNSelectRoomActivity::class.java).putExtra("starLevel", 5)
        val rooms = Robolectric.buildActivity(BRNNSelectRoomActivity::class.java, intent).setup().get().also { opened.add(it) }
        val list = rooms.findViewById<RecyclerView>(R.id.rvRooms)
        assertTrue(AppDriver.runUntil(30000) { list.findViewHolderForAdapterPosition(2) != null })
        // Exactly three rooms are listed.
        assertEquals(3, list.adapter!!.itemCount)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // Tapping a room starts no activity.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
    }

    // ------------------------------------------------------------------ 一起牛牛

    @Test
    fun yqnnShowsTheMultipleCardAndSettles() {
        startLoggedIn("yq_round", 600.0)
        lobbyUserInfo("yq_round", 600.0)
        val table = sitDown(YQNNSelectRoomActivity::class.java, YQNNActivity::class.java).get()
        helpOpens(table, "YQNNHelpDialog", "一起牛牛")
        duelRound(table, "yq_round", 600.0)
        // After this round the multiple card is shown, which the 对战牛牛 round does not check.
        assertTrue(table.shown(R.id.flMultipleCard))
        nextMatchListensOnce(table)
    }
}
