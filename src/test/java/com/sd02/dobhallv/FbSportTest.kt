package com.sd02.dobhallv

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sd02.dobhallv.config.Constants
import com.sd02.dobhallv.xj.HomeSportEvent
import com.sd02.dobhallv.xj.fb.activity.FBGameFilterActivity
import com.sd02.dobhallv.xj.fb.activity.FBMatchDetailActivity
import com.sd02.dobhallv.xj.fb.adapter.FBSportHomeProAdapter
import com.sd02.dobhallv.xj.fb.adapter.FBSportSameGroupMatchAdapter
import com.sd02.dobhallv.xj.fb.adapter.FBSportSeriesPopItemAdapter
import com.sd02.dobhallv.xj.fb.adapter.HomeFBNormalMatchChildNode
import com.sd02.dobhallv.xj.fb.adapter.HomeFBNormalMatchChildProvider.NormalListChildViewHolder
import com.sd02.dobhallv.xj.fb.adapter.HomeFbMenuAdapter
import com.sd02.dobhallv.xj.LiveDataBus
import com.sd02.dobhallv.xj.fb.data.FBHomeListBean.RecordsBean.MgBean.MksBean.OpBean
import com.sd02.dobhallv.xj.fb.data.FBLeagueBean
import com.sd02.dobhallv.xj.fb.fragment.HomeFBFragment
import com.sd02.dobhallv.xj.fb.view.FBSportSeriesPopup
import com.sd02.dobhallv.xj.fb.view.FBSportSingleBetPopup
import com.sd02.dobhallv.xj.fb.view.FBSportSingleBetStatePopup
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.gson.Gson
import com.chad.library.adapter.base.BaseNodeAdapter
import com.sd02.dobhallv.models.LoginEvent
import com.sd02.dobhallv.net.Api
import com.sd02.dobhallv.net.SocketHelper
import com.tencent.mmkv.MMKV
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import stubs.fb.FbServer

/** The FB sports page hosted in MainActivity, on the account and FB stand-ins. */
@RunWith(RobolectricTestRunner::class)
class FbSportTest {
    private val server get() = AppDriver.server
    private lateinit var fb: FbServer
    private lateinit var main: ActivityController<MainActivity>
    private lateinit var page: HomeFBFragment

    @Before
    fun setUp() {
        AppDriver.pointAtStandIn()
        fb = FbServer().start(0)
    }

    @After
    fun tearDown() {
        // the page goes with its host, so it stops handling the platform logins of the next test
        if (::main.isInitialized) main.pause().stop().destroy()
        fb.stop()
    }

    /** [name] with [balance] logged in (as the login screen does it); then the FB page in MainActivity, its first list loaded. */
    private fun openPage(name: String, balance: Double) {
        server.addUser(name, "pass1234", balance)
        MMKV.defaultMMKV().putString("last_login_username", null)
        MMKV.mmkvWithID("data_cache").putString(USER_BEAN_KEY, null)
        Constants.userBean = null
        val login = KeepsUser()
        EventBus.getDefault().register(login)
        // The app's connection stays up from one test to the next, as in one run of the app. The
        // login is sent again until the socket is up, as the splash's auto-login does; a start
        // whose connection does not come up is started again.
        var loggedIn = false
        for (start in 1..3) {
            if (start > 1 || !SocketHelper.isConnect()) AppDriver.startUntil(MainActivity::class.java)
            var next = 0L
            loggedIn = AppDriver.runUntil(20000) {
                if (SocketHelper.isConnect() && System.currentTimeMillis() > next) {
                    next = System.currentTimeMillis() + 3000
                    Api.accountLogin(name, "pass1234", "", "", 0, 1, 0, "", 0, BuildConfig.mainAgentId, "")
                }
                Constants.userBean != null
            }
            if (loggedIn) break
        }
        assertTrue(loggedIn)
        EventBus.getDefault().unregister(login)
        // The FB category on the account service; the page asks for it over the socket
        server.addSportPlatform(1219, "fbtiyuyuansheng", "4001", "FB体育", fb)
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        page = HomeFBFragment.newInstance()
        main.get().supportFragmentManager.beginTransaction().add(R.id.flContent, page).commitNow()
        assertTrue(AppDriver.runUntil(30000) { rows().isNotEmpty() })
    }

    /** Keeps the logged-in user, as the login screen does. */
    class KeepsUser {
        @Subscribe
        fun onLogin(event: LoginEvent) {
            Constants.userBean = event.userBean.body
        }
    }

    private fun view(id: Int): View = page.requireView().findViewById(id)

    private fun list(id: Int): RecyclerView = page.requireView().findViewById(id)

    /** The match ids the list shows, in order. */
    private fun rows(): List<Int> = ((list(R.id.revMatch).adapter as? BaseNodeAdapter)?.data ?: emptyList())
        .filterIsInstance<HomeFBNormalMatchChildNode>().map { it.childData!!.id }

    private fun showsUntil(ids: List<Int>) = AppDriver.runUntil(15000) { rows() == ids }

    private fun clickItem(recycler: RecyclerView, position: Int) {
        AppDriver.runUntil(3000) { recycler.findViewHolderForAdapterPosition(position) != null }
        recycler.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    /** The row of match [id], scrolled into view. */
    private fun row(id: Int): NormalListChildViewHolder {
        val recycler = list(R.id.revMatch)
        val position = (recycler.adapter as BaseNodeAdapter).data.indexOfFirst { (it as? HomeFBNormalMatchChildNode)?.childData?.id == id }
        recycler.scrollToPosition(position)
        var holder: NormalListChildViewHolder? = null
        assertTrue(AppDriver.runUntil(5000) {
            holder = recycler.findViewHolderForAdapterPosition(position) as? NormalListChildViewHolder
            holder?.itemData?.childData?.id == id
        })
        return holder!!
    }

    /** Taps option [index] of market column [column] (0 or 1) of match [id]'s row. */
    private fun tapOdds(id: Int, column: Int = 0, index: Int = 0) {
        val holder = row(id)
        val cells = if (column == 0) holder.llOddsFirst else holder.llOddsSecond
        cells.getChildAt(index).findViewById<View>(R.id.flHomeWinOdds).performClick()
    }

    private inline fun <reified T : View> popup(): T? {
        val content = main.get().findViewById<ViewGroup>(android.R.id.content)
        return (0 until content.childCount).map { content.getChildAt(it) }.filterIsInstance<T>().lastOrNull()
    }

    /** Today's matches of sport [sid] as the page lists them: under league headers in first-seen order (stand-in match ids are league id * 100 + n). */
    private fun today(sid: Int = 1, orderBy: Int = 1, leagues: List<Int> = listOf()) =
        fb.matchIds(3, sid, orderBy, leagues).groupBy { it / 100 }.values.flatten()

    @Test
    fun tabsShowTheStandInsCountsAndTheListPagesThroughTodaysFootball() {
        openPage("fb01", 500.0)
        val tabs = (list(R.id.recTopMenu).adapter as HomeFbMenuAdapter).data
        assertEquals(listOf("今日", "滚球", "早盘", "串关"), tabs.map { it.name })
        val totals = listOf(3, 1, 4, 2).map { ty -> (1..3).sumOf { fb.matchIds(ty, it, 1, listOf()).size }.toString() }
        assertTrue(AppDriver.runUntil { tabs.map { it.number } == totals })
        // 网球 has matches on the stand-in but is not a sport the page lists
        assertEquals(listOf("足球", "篮球"), (list(R.id.rcvPro).adapter as FBSportHomeProAdapter).data.map { it.na })

        assertEquals(24, today().size)
        assertTrue(showsUntil(today().take(20)))
        list(R.id.revMatch).scrollBy(0, 1_000_000)
        assertTrue(showsUntil(today()))
    }

    @Test
    fun switchingTabSportSortAndLeaguesReloadsTheList() {
        openPage("fb02", 500.0)
        clickItem(list(R.id.recTopMenu), 1)
        assertTrue(showsUntil(fb.matchIds(1, 1, 1, listOf())))

        clickItem(list(R.id.recTopMenu), 0)
        assertTrue(showsUntil(today().take(20)))
        view(R.id.tvTime).performClick()
        assertTrue(showsUntil(fb.matchIds(3, 1, 2, listOf()).take(20).groupBy { it / 100 }.values.flatten()))

        view(R.id.llFilter).performClick()
        val filter = AppDriver.follow() as FBGameFilterActivity
        val leagues = filter.findViewById<RecyclerView>(R.id.recLeague)
        assertTrue(AppDriver.runUntil { (leagues.adapter as BaseQuickAdapter<*, *>).data.isNotEmpty() })
        val position = (leagues.adapter as BaseQuickAdapter<*, *>).data.indexOfFirst { (it as FBLeagueBean).na == "西甲" }
        clickItem(leagues, position)
        filter.findViewById<View>(R.id.tvConfirm).performClick()
        assertTrue(filter.isFinishing)
        assertTrue(showsUntil(today(orderBy = 2, leagues = listOf(102))))
    }

    @Test
    fun aSportTapKeepsThatSportForTheSortThatFollows() {
        openPage("fb03", 500.0)
        clickItem(list(R.id.rcvPro), 1)
        assertTrue(showsUntil(today(sid = 2)))
        view(R.id.tvTime).performClick()
        assertTrue(showsUntil(today(sid = 2, orderBy = 2)))
    }

    @Test
    fun collapseAllAndExpandAll() {
        openPage("fb04", 500.0)
        view(R.id.llExpand).performClick()
        assertTrue(AppDriver.runUntil { rows().isEmpty() })
        assertEquals("展开", (view(R.id.tvExpand) as TextView).text.toString())
        AppDriver.runUntil(700) { false }
        view(R.id.llExpand).performClick()
        assertTrue(showsUntil(today().take(20)))
        assertEquals("收起", (view(R.id.tvExpand) as TextView).text.toString())
    }

    @Test
    fun theRefreshKeepsTheChosenSortAndTheCollapsedLeagues() {
        openPage("fb10", 500.0)
        view(R.id.tvTime).performClick()
        val byTime = fb.matchIds(3, 1, 2, listOf()).take(20).groupBy { it / 100 }.values.flatten()
        assertTrue(showsUntil(byTime))
        // a market closed on the stand-in shows once the refresh has come
        fb.closeOption(fb.marketOf(byTime[0], 1), 2)
        main.pause().resume()
        assertTrue(AppDriver.runUntil(10000) { row(byTime[0]).llOddsSecond.childCount == 1 })
        assertEquals(byTime, rows())

        AppDriver.runUntil(700) { false }
        view(R.id.llExpand).performClick()
        assertTrue(AppDriver.runUntil { rows().isEmpty() })
        val adapter = list(R.id.revMatch).adapter as BaseNodeAdapter
        val before = adapter.data.first()
        main.pause().resume()
        assertTrue(AppDriver.runUntil(10000) { adapter.data.firstOrNull() !== before })
        assertEquals(listOf<Int>(), rows())
        assertEquals("展开", (view(R.id.tvExpand) as TextView).text.toString())
    }

    @Test
    fun aSingleBetOfTenLowersTheFbBalanceByTen() {
        openPage("fb05", 500.0)
        tapOdds(today()[0])
        assertTrue(AppDriver.runUntil { popup<FBSportSingleBetPopup>() != null })
        val slip = popup<FBSportSingleBetPopup>()!!
        slip.findViewById<EditText>(R.id.etStake).setText("10")
        slip.findViewById<View>(R.id.tvBet).performClick()
        assertTrue(AppDriver.runUntil { fb.balance("fb05") == 490.0 })
        assertEquals(490.0, server.balance("fb05"), 0.0)
        assertTrue(AppDriver.runUntil { HomeSportEvent.fbBalanceEvent.value == 490.0 })
        assertTrue(AppDriver.runUntil { popup<FBSportSingleBetStatePopup>() != null })
        assertEquals("投注成功", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aStakeAboveTheBalanceShowsTheStandInsMessage() {
        openPage("fb06", 15.0)
        tapOdds(today()[0])
        assertTrue(AppDriver.runUntil { popup<FBSportSingleBetPopup>() != null })
        val slip = popup<FBSportSingleBetPopup>()!!
        slip.findViewById<EditText>(R.id.etStake).setText("20")
        slip.findViewById<View>(R.id.tvBet).performClick()
        assertTrue(AppDriver.runUntil { ShadowToast.getTextOfLatestToast() == "余额不足" })
        assertEquals(15.0, fb.balance("fb06"), 0.0)
    }

    @Test
    fun aTwoLegParlayIsPlaced() {
        openPage("fb07", 500.0)
        clickItem(list(R.id.recTopMenu), 3)
        val parlay = fb.matchIds(2, 1, 1, listOf())
        assertTrue(showsUntil(parlay.take(20)))
        tapOdds(parlay[0])
        tapOdds(parlay[1], column = 1)
        assertEquals(View.VISIBLE, view(R.id.layout_series).visibility)
        assertEquals("2", (view(R.id.tvSeriesNum) as TextView).text.toString())
        // a second tap on a pick takes it back
        tapOdds(parlay[1], column = 1)
        assertEquals("1", (view(R.id.tvSeriesNum) as TextView).text.toString())
        tapOdds(parlay[1], column = 1)

        view(R.id.layout_series).performClick()
        assertTrue(AppDriver.runUntil { popup<FBSportSeriesPopup>() != null })
        // the legs, then the stake of 2串1 at the end of the slip
        val rec = popup<FBSportSeriesPopup>()!!.findViewById<RecyclerView>(R.id.recSeries)
        assertTrue(AppDriver.runUntil { rec.adapter?.itemCount == 3 })
        rec.scrollToPosition(2)
        assertTrue(AppDriver.runUntil { popup<FBSportSeriesPopup>()?.findViewById<EditText>(R.id.etSeries) != null })
        val slip = popup<FBSportSeriesPopup>()!!
        slip.findViewById<EditText>(R.id.etSeries).setText("10")
        slip.findViewById<View>(R.id.tvBet).performClick()
        assertTrue(AppDriver.runUntil { fb.balance("fb07") == 490.0 })
        val order = fb.orders("fb07").single()
        assertEquals("2串1", order["kind"])
        assertEquals(2, order["legs"])
    }

    @Test
    fun aMatchOpensItsDetailScreen() {
        openPage("fb08", 500.0)
        val id = today()[0]
        row(id).llTeams.performClick()
        val detail = AppDriver.follow() as FBMatchDetailActivity
        val plays = detail.findViewById<RecyclerView>(R.id.recPlay)
        assertTrue(AppDriver.runUntil { (plays.adapter?.itemCount ?: 0) == 4 })
        assertEquals(row(id).tvHome.text.toString(), detail.findViewById<TextView>(R.id.tvHome).text.toString())
        val same = detail.findViewById<RecyclerView>(R.id.recSameGroup)
        assertTrue(AppDriver.runUntil { (same.adapter?.itemCount ?: 0) == 12 })
    }

    @Test
    fun aMarketLeftWithOneOptionDoesNotBreakTheRefresh() {
        openPage("fb09", 500.0)
        val id = today()[0]
        fb.closeOption(fb.marketOf(id, 1), 2)
        // back on the page: an immediate refresh
        main.pause().resume()
        assertTrue(AppDriver.runUntil(10000) { row(id).llOddsSecond.childCount == 1 })
        assertEquals(today().take(20), rows())
    }

    /** 收起 then 展开 after a second page has loaded shows the rows of both pages. */
    @Test
    fun expandAllAfterASecondPageKeepsBothPages() {
        openPage("fb11", 500.0)
        list(R.id.revMatch).scrollBy(0, 1_000_000)
        assertTrue(showsUntil(today()))
        view(R.id.llExpand).performClick()
        assertTrue(AppDriver.runUntil { rows().isEmpty() })
        AppDriver.runUntil(700) { false }
        view(R.id.llExpand).performClick()
        assertEquals(today(), rows())
    }

    /** Scrolled through, each same-league row shows VS for a match without a score, also on a row that showed a score before. */
    @Test
    fun sameLeagueRowsShowVsForAMatchWithoutAScore() {
        openPage("fb12", 500.0)
        row(today()[0]).llTeams.performClick()
        val same = (AppDriver.follow() as FBMatchDetailActivity).findViewById<RecyclerView>(R.id.recSameGroup)
        assertTrue(AppDriver.runUntil { (same.adapter?.itemCount ?: 0) == 12 })
        val matches = (same.adapter as FBSportSameGroupMatchAdapter).data
        val wrong = mutableListOf<Int>()
        repeat(12) {
            same.scrollBy(200, 0)
            for (v in (0 until same.childCount).map { same.getChildAt(it) }) {
                val match = matches.getOrNull(same.getChildAdapterPosition(v)) ?: continue
                val score = v.findViewById<TextView>(com.sd02.ydgjv.R.id.tvMatchScore).text.toString()
                if (match.nsg.isNullOrEmpty() && score != "VS") wrong.add(match.id)
            }
        }
        assertEquals(listOf<Int>(), wrong)
    }

    /** The parlay slip, opened on picks of [legs] parlay matches from the [from]th on. */
    private fun openParlaySlip(legs: Int, from: Int = 0): RecyclerView {
        clickItem(list(R.id.recTopMenu), 3)
        val parlay = fb.matchIds(2, 1, 1, listOf())
        assertTrue(showsUntil(parlay.take(20)))
        parlay.drop(from).take(legs).forEach { tapOdds(it) }
        view(R.id.layout_series).performClick()
        assertTrue(AppDriver.runUntil { popup<FBSportSeriesPopup>() != null })
        val rec = popup<FBSportSeriesPopup>()!!.findViewById<RecyclerView>(R.id.recSeries)
        // the legs, then one stake row per parlay kind (2串1; or 2串3 and 3串1)
        assertTrue(AppDriver.runUntil { rec.adapter?.itemCount == if (legs == 2) 3 else 5 })
        return rec
    }

    private fun RecyclerView.holder(position: Int): BaseViewHolder {
        scrollToPosition(position)
        assertTrue(AppDriver.runUntil { findViewHolderForAdapterPosition(position) != null })
        return findViewHolderForAdapterPosition(position) as BaseViewHolder
    }

    /** A stake above the kind's maximum is cut to it, and the cut stake is the one bet. */
    @Test
    fun aParlayStakeAboveTheMaximumIsBetAtTheMaximum() {
        openPage("fb13", 20000.0)
        val stake = openParlaySlip(2).holder(2).itemView.findViewById<EditText>(R.id.etSeries)
        stake.setText("20000")
        assertEquals("10000", stake.text.toString())
        popup<FBSportSeriesPopup>()!!.findViewById<View>(R.id.tvBet).performClick()
        assertTrue(AppDriver.runUntil { fb.orders("fb13").isNotEmpty() })
        assertEquals(10000, fb.orders("fb13").single()["stake"])
        assertEquals(10000.0, fb.balance("fb13"), 0.0)
    }

    /** Slip rows bound again for another entry (as when recycled) follow that entry alone: its odds and its stake. */
    @Test
    fun aParlaySlipRowBoundAgainFollowsOnlyItsNewEntry() {
        openPage("fb14", 500.0)
        val rec = openParlaySlip(3, from = 2)
        val adapter = rec.adapter as FBSportSeriesPopItemAdapter
        // the first leg's row shows the second leg; new odds of the first leg leave it as it is
        val legRow = rec.holder(0)
        adapter.bindViewHolder(legRow, 1)
        val odds = legRow.itemView.findViewById<TextView>(com.sd02.ydgjv.R.id.tvOdds)
        val shown = odds.text.toString()
        val first = adapter.data[0].bms
        val channel = LiveDataBus.get().with("" + first.fbBetMatchInfoBean.opId + first.op.ty, OpBean::class.java)
        val push = { od: Double -> Gson().fromJson("""{"ty":${first.op.ty},"od":$od,"nm":"${first.op.nm}"}""", OpBean::class.java) }
        channel.value = push(9.0)
        AppDriver.runUntil(300) { false }
        assertEquals(shown, odds.text.toString())
        // the bus outlives the test: its odds go back to the stand-in's
        channel.value = push(first.op.od)
        // the 2串3 row shows 3串1; a stake typed there is 3串1's alone
        val stakeRow = rec.holder(3)
        adapter.bindViewHolder(stakeRow, 4)
        stakeRow.itemView.findViewById<EditText>(R.id.etSeries).setText("10")
        assertEquals(0.0, adapter.data[3].sos.betPrice, 0.0)
        assertEquals(10.0, adapter.data[4].sos.betPrice, 0.0)
    }
}
