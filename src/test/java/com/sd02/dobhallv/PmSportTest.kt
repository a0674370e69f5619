/*
 * Drives the sports page of MainActivity under Robolectric against the server AppDriver points at,
 * checking what the page lists and shows and what bets it sends. Each test opens a logged-in page
 * through openPmPage, which waits until the match list has rows. The row, marketPage and slip
 * helpers then run the main looper until views are attached before the test taps or reads them.
 * Odds, locks and scores are changed on the pm object, and the test waits for the page to show
 * them. EventBus, the looper and the Constants fields live on between tests, so setUp clears the
 * login state and tearDown takes every screen off the bus.
 */
package com.sd02.dobhallv

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.backends.pipeline.Fresco
import com.sd02.dobhallv.base.isLogin
import com.sd02.dobhallv.config.Constants
import com.sd02.dobhallv.models.LoginEvent
import com.sd02.dobhallv.net.Api
import com.sd02.dobhallv.xj.HomeSportEvent
import com.sd02.dobhallv.xj.LiveDataBus
import com.sd02.dobhallv.xj.pm.adapter.HomePmNormalListAdapter
import com.sd02.dobhallv.xj.pm.adapter.HomePmNormalMatchChildNode
import com.sd02.dobhallv.xj.pm.adapter.HomePmNormalMatchTitleNode
import com.sd02.dobhallv.xj.pm.data.SportOlBean
import com.sd02.dobhallv.xj.pm.fragment.HomePmFragment
import com.sd02.dobhallv.xj.pm.fragment.HomePmNormalMatchFragment
import com.tencent.mmkv.MMKV
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The PM sports page hosted in MainActivity, logged in, on the account and PM stand-ins. */
@RunWith(RobolectricTestRunner::class)
class PmSportTest {

    /**
     * Read again on each use, so the helpers always reach the server object AppDriver currently
     * holds.
     */
    private val server get() = AppDriver.server
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Set by openPmPage or a test that builds its own activity; tearDown checks isInitialized
     * because a test can fail before this is set.
     */
    private lateinit var main: MainActivity

    /** Screens of this test, taken off the bus afterwards. */
    private val opened = mutableListOf<Any>()

    /**
     * Rule numbers passed to pm.matchIds; the values must match the rule codes the server uses for
     * its lists.
     */
    companion object {
        private const val PWD = "secret123"
        private const val TODAY = 3
        private const val LIVE = 1
        private const val EARLY = 4
        private const val PARLAY = 2
        private const val CHAMPION = 100
        private const val COLLECT = 50

        // A getter that reads AppDriver.pm on every access rather than keeping the first instance.
        val pm get() = AppDriver.pm
    }

    @Before
    fun setUp() {
        // Each test starts logged out: no user bean, no remembered username and no cached user, so
        // the page shows only what this test's login brings.
        AppDriver.pointAtStandIn()
        Constants.userBean = null
        MMKV.defaultMMKV().putString("last_login_username", null)
        MMKV.mmkvWithID("data_cache").putString(USER_BEAN_KEY, null)
        // Fresco is set up at most once per JVM; the league logo test builds Fresco controllers,
        // and the page's images need it too.
        if (!Fresco.hasBeenInitialized()) Fresco.initialize(app)
    }

    /** The bus and the looper outlive a test: the page goes (its timer, receiver and binding with it), the screens leave the bus. */
    @After
    fun tearDown() {
        // Fragments are collected before the page is removed, including child fragments, because
        // they leave the managers' lists once it is gone and could no longer be found for
        // unregistering.
        if (::main.isInitialized) {
            val fragments = main.supportFragmentManager.fragments.flatMap { listOf(it) + it.childFragmentManager.fragments }
            main.supportFragmentManager.findFragmentByTag("pm")?.let {
                // Allows state loss because the activity may already be past a point where a
                // normal commit would throw.
                main.supportFragmentManager.beginTransaction().remove(it).commitNowAllowingStateLoss()
            }
            opened.addAll(fragments + main)
        }
        // Only screens still registered are unregistered, since EventBus throws if asked to
        // unregister an object it does not hold.
        opened.forEach { if (EventBus.getDefault().isRegistered(it)) EventBus.getDefault().unregister(it) }
        AppDriver.socketService?.onDestroy()
    }

    // ------------------------------------------------------------------ helpers

    /** [name] with [balance] logged in (as the login screen does it), then the PM page in MainActivity. */
    private fun openPmPage(name: String, balance: Double = 1000.0, waitForList: Boolean = true): HomePmFragment {
        // A user that already exists keeps its balance; only a missing user is created with the
        // given balance.
        if (server.balance(name) == null) server.addUser(name, PWD, balance)
        // The started activity is kept in opened so tearDown can take it off the bus, even though
        // the page itself is hosted in the activity built below.
        AppDriver.startUntil(MainActivity::class.java, 60000).also { opened.add(it) }
        val login = KeepsUser()
        // Registered before the login call so the LoginEvent is caught and its user stored in
        // Constants.userBean, which isLogin() presumably reads.
        EventBus.getDefault().register(login)
        // sent again until the socket is up (the first start of a test JVM is slow)
        var next = 0L
        // The login is sent again at most once every 3000 ms until isLogin() turns true or 60 s
        // pass.
        assertTrue(AppDriver.runUntil(60000) {
            if (System.currentTimeMillis() > next) {
                next = System.currentTimeMillis() + 3000
                Api.accountLogin(name, PWD, "", "", 0, 1, 0, "", 0, BuildConfig.mainAgentId, "")
            }
            isLogin()
        })
        EventBus.getDefault().unregister(login)
        // A fresh MainActivity is built after login, so it starts already logged in.
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        return hostPage(waitForList)
    }

    /** Keeps the logged-in user, as the login screen does. */
    class KeepsUser {
        /**
         * EventBus finds this method by its annotation on the public class, and a registered
         * subscriber needs at least one such method.
         */
        @Subscribe
        fun onLogin(event: LoginEvent) {
            // The user is taken from the event's body only; a LoginEvent whose userBean body is
            // null leaves Constants.userBean null.
            Constants.userBean = event.userBean.body
        }
    }

    /**
     * commitNow adds the page synchronously so requireView works at once, and the "pm" tag is what
     * tearDown looks up to remove it.
     */
    private fun hostPage(waitForList: Boolean = true): HomePmFragment {
        val page = HomePmFragment.newInstance()
        main.supportFragmentManager.beginTransaction().add(R.id.flContent, page, "pm").commitNow()
        // With waitForList false the page is returned at once, for tests that check buttons or
        // lifecycle before any list exists.
        if (waitForList) assertTrue("matches shown", AppDriver.runUntil { shownMids(page).isNotEmpty() })
        return page
    }

    /**
     * Returns null until the page has added its list fragment; the not-logged-in test relies on
     * that.
     */
    private fun child(page: HomePmFragment) =
        page.childFragmentManager.findFragmentByTag("HomePmNormalMatchFragment") as HomePmNormalMatchFragment?

    private fun matchList(page: HomePmFragment): RecyclerView? =
        child(page)?.view?.findViewById(R.id.rvMatch)

    /** The matches in the list, in order (collapsed leagues included). */
    private fun shownMids(page: HomePmFragment): List<String?> {
        // No adapter yet means an empty list, so waits on shownMids just keep polling.
        val adapter = matchList(page)?.adapter as? HomePmNormalListAdapter ?: return emptyList()
        // An expanded title node adds nothing because its children also appear in data as child
        // nodes; a collapsed one adds its children's mid values itself. For example, a collapsed
        // league of 1001 and 1004 followed by an open league yields 1001, 1004 and then the open
        // league's child rows.
        return adapter.data.flatMap { node ->
            when (node) {
                is HomePmNormalMatchTitleNode -> if (node.isExpanded) emptyList() else node.childNode.map { (it as HomePmNormalMatchChildNode).match.mid }
                is HomePmNormalMatchChildNode -> listOf(node.match.mid)
                else -> emptyList()
            }
        }
    }

    /**
     * Only views the RecyclerView has attached are returned, so entries scrolled out of view are
     * missing.
     */
    private fun items(page: HomePmFragment, list: Int): List<View> {
        val rv = page.requireView().findViewById<RecyclerView>(list)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    /**
     * Throws a NullPointerException if the view has no TextView with that id.
     */
    private fun View.text(id: Int): String = findViewById<TextView>(id).text.toString()

    /** Taps the rule [title] of the rule menu. */
    private fun tapRule(page: HomePmFragment, title: String) =
        items(page, R.id.recycler_rule_menu).first { it.text(R.id.tvTitle) == title }.performClick()

    /**
     * Taps the first attached sport entry whose tvName equals [name], throwing
     * NoSuchElementException if none is attached.
     */
    private fun tapSport(page: HomePmFragment, name: String) =
        items(page, R.id.recycler_sport_type).first { it.text(R.id.tvName) == name }.performClick()

    /** The row of the match whose home team is [home], scrolled into view. */
    private fun row(page: HomePmFragment, home: String): View? {
        // Null if the list fragment or its list does not exist yet, so callers can keep polling.
        val rv = matchList(page) ?: return null
        // Looks only at attached rows and compares the tvHomeName text.
        val find = {
            (0 until rv.childCount).map { rv.getChildAt(it) }
                .firstOrNull { it.findViewById<TextView?>(R.id.tvHomeName)?.text?.toString() == home }
        }
        find()?.let { return it }
        // The position is the index in adapter data of the child node whose mhn is [home]; a match
        // inside a collapsed league has no such node, so the result is -1 and null is returned.
        val position = (rv.adapter as? HomePmNormalListAdapter)?.data
            ?.indexOfFirst { it is HomePmNormalMatchChildNode && it.match.mhn == home } ?: -1
        if (position < 0) return null
        rv.scrollToPosition(position)
        // Scrolling lays the row out on a later frame, so the looper runs up to 2 s before a final
        // lookup, which may still return null.
        AppDriver.runUntil(2000) { find() != null }
        return find()
    }

    /** The page [index] of a row's markets, scrolled into view. */
    private fun marketPage(row: View, index: Int): View? {
        // The row's markets sit on pages of their own RecyclerView, so a market page exists as a
        // view only once scrolled into place.
        val pager = row.findViewById<RecyclerView>(R.id.rvPager)
        pager.scrollToPosition(index)
        var found: View? = null
        // The child is matched by adapter position, not by child index, because attached children
        // need not start at position 0. If it is not attached within 3 s, null is returned.
        AppDriver.runUntil(3000) {
            found = (0 until pager.childCount).map { pager.getChildAt(it) }
                .firstOrNull { pager.getChildAdapterPosition(it) == index }
            found != null
        }
        return found
    }

    /**
     * The wait is for the exact list and order; [rule] only names the failure message.
     */
    private fun waitForRule(page: HomePmFragment, rule: Int, mids: List<String>) =
        assertTrue("list of rule $rule", AppDriver.runUntil { shownMids(page) == mids })

    /**
     * A dialog that was shown and then dismissed is not returned, so an old slip cannot be
     * mistaken for the new one.
     */
    private fun latestDialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /**
     * Depth first, with each group listed before its children.
     */
    private fun allViews(v: View): List<View> =
        if (v is ViewGroup) listOf(v) + (0 until v.childCount).flatMap { allViews(v.getChildAt(it)) } else listOf(v)

    /** Types [amount] as the stake of the open bet slip and confirms it. */
    private fun stakeAndConfirm(amount: String) {
        // The slip can take a while to load its limits, so the stake field is searched for up to 8
        // s in the dialog's whole view tree.
        var et: EditText? = null
        assertTrue("bet slip", AppDriver.runUntil(8000) {
            et = latestDialog()?.window?.decorView?.let { allViews(it) }?.filterIsInstance<EditText>()?.firstOrNull()
            et != null
        })
        et!!.setText(amount)
        // Taps the confirm control of the latest dialog still showing; it throws if the slip has
        // closed in the meantime.
        latestDialog()!!.findViewById<View>(R.id.tvBetConfirm).performClick()
    }

    // ------------------------------------------------------------------ jobs

    @Test
    fun theRuleMenuShowsTheStandInsCountsAndItsSports() {
        val page = openPmPage("pm_menu")
        // Maps each rule title to its count text; a title shown twice would keep only the last
        // count.
        val numbers = items(page, R.id.recycler_rule_menu).associate { it.text(R.id.tvTitle) to it.text(R.id.tvNumber) }
        // The expected counts come from the server's own lists, so these checks hold whatever data
        // it is seeded with. The champion and collect counts are fixed, and a new user has nothing
        // collected, hence "0".
        assertEquals(pm.matchIds(TODAY, null).size.toString(), numbers["今日"])
        assertEquals(pm.matchIds(LIVE, null).size.toString(), numbers["滚球"])
        assertEquals(pm.matchIds(EARLY, null).size.toString(), numbers["早盘"])
        assertEquals(pm.matchIds(PARLAY, null).size.toString(), numbers["串关"])
        assertEquals("2", numbers["冠军"])
        assertEquals("0", numbers["收藏"])
        // the sports with matches that the page lists (not 电子竞技), 足球 chosen first
        val sports = items(page, R.id.recycler_sport_type).map { it.text(R.id.tvName) to it.text(R.id.tvCount) }
        // The order is the point: 足球 comes first and is chosen, so the default list is today's
        // football.
        assertEquals(
            listOf("足球" to pm.matchIds(TODAY, "1").size.toString(), "篮球" to "2", "网球" to "1"),
            sports
        )
    }

    @Test
    fun eachRuleAndSportListsItsMatches() {
        val page = openPmPage("pm_lists")
        // Without a tap, the page opens on the TODAY rule with sport "1".
        waitForRule(page, TODAY, pm.matchIds(TODAY, "1"))
        assertTrue(AppDriver.runUntil { row(page, "阿森纳") != null })
        assertEquals("利物浦", row(page, "阿森纳")!!.text(R.id.tvAwayName))

        tapSport(page, "篮球")
        waitForRule(page, TODAY, pm.matchIds(TODAY, "2"))

        tapRule(page, "滚球")
        waitForRule(page, LIVE, pm.matchIds(LIVE, "1"))
        // The live list is checked by score as well, because score text exists only for started
        // matches.
        assertTrue(AppDriver.runUntil { row(page, "曼联")?.text(R.id.tvHomeScore) == "1" })

        tapRule(page, "早盘")
        waitForRule(page, EARLY, pm.matchIds(EARLY, "1"))
    }

    @Test
    fun anOddsChangePushedOnTheSocketShowsOnItsRow() {
        val page = openPmPage("pm_odds")
        // Odds are pushed only after the server sees a subscription for match 1004; a push sent
        // earlier would reach no listener.
        assertTrue("subscribed", AppDriver.runUntil(15000) { pm.subscribed("1004") })
        assertTrue(AppDriver.runUntil { row(page, "阿森纳") != null })
        val oid = pm.optionOf("1004", 0, 0)
        // The test expects 123000 to show as "1.23" and 77000 below as "0.77".
        pm.changeOdds(oid, 123000)
        assertTrue("new odds on the row", AppDriver.runUntil(5000) {
            row(page, "阿森纳")?.let { marketPage(it, 0) }?.text(R.id.tvHomeWinOdds) == "1.23"
        })
        // a rise shows in red
        val odds = row(page, "阿森纳")!!.let { marketPage(it, 0) }!!.findViewById<TextView>(R.id.tvHomeWinOdds)
        // The color is read from the page that now shows the new value; the expected red marks a
        // rise.
        assertEquals(Color.parseColor("#CC3333"), odds.currentTextColor)
    }

    @Test
    fun aSingleBetLowersTheAmount() {
        val page = openPmPage("pm_single", 500.0)
        assertTrue(AppDriver.runUntil { row(page, "阿森纳") != null })
        // Index 0 is the first market page, and flHomeWinOdds is the home-win cell that opens the
        // single bet slip.
        marketPage(row(page, "阿森纳")!!, 0)!!.findViewById<View>(R.id.flHomeWinOdds).performClick()
        stakeAndConfirm("20")
        // 500 minus the stake of 20 gives 480, seen first in the pm record and then in the shared
        // server balance.
        assertTrue("bet placed", AppDriver.runUntil(8000) { pm.amount("pm_single") == 480.0 })
        assertEquals(480.0, server.balance("pm_single"), 0.0)
        assertTrue(AppDriver.runUntil { ShadowToast.getTextOfLatestToast() == "投注成功" })
        // HomeSportEvent.pmBalanceEvent must carry the new amount so other screens can show it.
        assertTrue("amount for the lobby", AppDriver.runUntil { HomeSportEvent.pmBalanceEvent.value == 480.0 })
        assertEquals("单关", pm.orders("pm_single").single()["kind"])
    }

    @Test
    fun aParlayOfTwoIsPlaced() {
        val page = openPmPage("pm_parlay", 500.0)
        tapRule(page, "串关")
        waitForRule(page, PARLAY, pm.matchIds(PARLAY, "1"))
        // Picks are made one by one with a second between them, so each tap is handled before the
        // next row is looked up.
        for (home in listOf("阿森纳", "皇家马德里")) {
            assertTrue(AppDriver.runUntil { row(page, home) != null })
            marketPage(row(page, home)!!, 0)!!.findViewById<View>(R.id.flHomeWinOdds).performClick()
            AppDriver.runUntil(1000) { false }
        }
        // layout_series is the parlay button; it stays hidden until the page holds more than one
        // pick, and tvSeriesNum shows how many.
        val series = page.requireView().findViewById<View>(R.id.layout_series)
        assertTrue(AppDriver.runUntil { series.visibility == View.VISIBLE })
        assertEquals("2", page.requireView().findViewById<TextView>(R.id.tvSeriesNum).text.toString())

        series.performClick()
        stakeAndConfirm("10")
        // A stake of 10 on the parlay takes 500 down to 490.
        assertTrue("parlay placed", AppDriver.runUntil(8000) { pm.amount("pm_parlay") == 490.0 })
        val order = pm.orders("pm_parlay").single()
        assertEquals("2串关", order["kind"])
        // Both lists are sorted, so the order in which the server stores the picks does not
        // matter.
        assertEquals(listOf(pm.optionOf("1004", 0, 0), pm.optionOf("1005", 0, 0)).sorted(), (order["oids"] as List<*>).map { it.toString() }.sorted())
        assertTrue(AppDriver.runUntil { series.visibility == View.GONE })
        // Constants.MSERIESLIST is shared state; after a placed parlay it must be empty again, or
        // the next test would start with picks.
        assertTrue(Constants.MSERIESLIST.isEmpty())
    }

    @Test
    fun theChampionRuleListsOutrights() {
        val page = openPmPage("pm_champion")
        tapRule(page, "冠军")
        assertTrue("outrights", AppDriver.runUntil {
            val rv = matchList(page)
            // The champion rule swaps the adapter, so a different adapter with children is the
            // sign the outright list has loaded.
            rv != null && rv.adapter !is HomePmNormalListAdapter && rv.childCount > 0
        })
        // The wait is for bound views with itemName, because the first row can be attached before
        // its options are inflated.
        assertTrue(AppDriver.runUntil { allViews(matchList(page)!!.getChildAt(0)).any { it.id == R.id.itemName } })
        val first = matchList(page)!!.getChildAt(0)
        assertEquals("英格兰超级联赛", first.text(R.id.tvParentName))
        assertEquals("英超 冠军", first.text(R.id.tvChildName))
        val shown = allViews(first)
        assertEquals(listOf("曼城", "阿森纳", "利物浦"), shown.filter { it.id == R.id.itemName }.map { (it as TextView).text.toString() })
        // tvOdds comes from the com.sd02.ydgjv resource class, not this module's R.
        assertEquals("1.50", (shown.first { it.id == com.sd02.ydgjv.R.id.tvOdds } as TextView).text.toString())
    }

    @Test
    fun expandAllAndCollapseAll() {
        val page = openPmPage("pm_expand")
        val all = pm.matchIds(TODAY, "1")
        // The first tap collapses every league, so only the two league headers remain as items and
        // the label becomes 展开.
        page.requireView().findViewById<View>(R.id.ll_expand).performClick()
        assertTrue(AppDriver.runUntil {
            (matchList(page)!!.adapter as RecyclerView.Adapter<*>).itemCount == 2 // two league headers
        })
        assertEquals("展开", page.requireView().findViewById<TextView>(R.id.tvExpand).text.toString())
        // shownMids counts collapsed leagues' children too, so the full match list is still
        // reported in order.
        assertEquals(all, shownMids(page))
        // a second tap within 500 ms (the looper's clock) is ignored
        AppDriver.runUntil(1500) { false }
        // The looper ran 1500 ms first, because a tap within 500 ms of the previous one is
        // ignored. Expanding then adds every match back: 2 headers plus all.size rows.
        page.requireView().findViewById<View>(R.id.ll_expand).performClick()
        assertTrue(AppDriver.runUntil { matchList(page)!!.adapter!!.itemCount == 2 + all.size })
        assertEquals("收起", page.requireView().findViewById<TextView>(R.id.tvExpand).text.toString())
    }

    @Test
    fun sortByTimeAndByLeague() {
        val page = openPmPage("pm_sort")
        // by league: 英超 1001 1004, then 西甲 1005
        assertEquals(listOf("1001", "1004", "1005"), shownMids(page))
        page.requireView().findViewById<View>(R.id.tvTime).performClick()
        assertTrue(AppDriver.runUntil { shownMids(page) == listOf("1001", "1005", "1004") })
        // by time the leagues alternate: three headers
        assertEquals(3, (matchList(page)!!.adapter as HomePmNormalListAdapter).data.count { it is HomePmNormalMatchTitleNode })
        page.requireView().findViewById<View>(R.id.tvLeague).performClick()
        assertTrue(AppDriver.runUntil { shownMids(page) == listOf("1001", "1004", "1005") })
    }

    @Test
    fun theLeagueFilterKeepsTheChosenLeagues() {
        val page = openPmPage("pm_filter")
        page.requireView().findViewById<View>(R.id.llFilter).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // The filter dialog lists the two leagues of today's football; its rows are waited for
        // because they may be laid out later.
        assertTrue(AppDriver.runUntil(3000) { dialog.listView.childCount == 2 })
        // uncheck 西甲 (the second league)
        dialog.listView.performItemClick(dialog.listView.getChildAt(1), 1, 1L)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(AppDriver.runUntil { shownMids(page) == listOf("1001", "1004") })
    }

    @Test
    fun theTimerRefreshBringsTheNewScore() {
        val page = openPmPage("pm_refresh")
        tapRule(page, "滚球")
        // Under 滚球 the row for 曼联 must first show 1, so the later change to 2 is known to come
        // from the refresh.
        assertTrue(AppDriver.runUntil { row(page, "曼联")?.text(R.id.tvHomeScore) == "1" })
        pm.score("1001", 2, 1)
        // The score is changed only on the server and no push is sent, so just the page's periodic
        // reload can bring it; the wait allows 15 s.
        assertTrue("refreshed within a period", AppDriver.runUntil(15000) {
            row(page, "曼联")?.let { it.text(R.id.tvHomeScore) == "2" && it.text(R.id.tvAwayScore) == "1" } == true
        })
    }

    @Test
    fun aLockedLineShowsItsLock() {
        val page = openPmPage("pm_lock")
        assertTrue("subscribed", AppDriver.runUntil(15000) { pm.subscribed("1004") })
        // Locks a line of match 1004 on the server; the page must show the home lock and hide the
        // home odds together.
        pm.lockLine("1004", 0, 1)
        assertTrue("locked", AppDriver.runUntil(5000) {
            row(page, "阿森纳")?.let { marketPage(it, 0) }?.findViewById<View>(R.id.tvHomeLock)?.visibility == View.VISIBLE
        })
        assertEquals(View.GONE, marketPage(row(page, "阿森纳")!!, 0)!!.findViewById<View>(R.id.tvHomeWinOdds).visibility)
    }

    // ------------------------------------------------------------------ slips mended

    /** S11: a parlay pick carries its own market, also a market alone on its page (it used to read hps[1] and throw). */
    @Test
    fun aParlayPickCarriesItsOwnMarket() {
        val page = openPmPage("pm_s11")
        tapRule(page, "串关")
        waitForRule(page, PARLAY, pm.matchIds(PARLAY, "1"))
        assertTrue(AppDriver.runUntil { row(page, "阿森纳") != null })
        // page 2 holds 大小 alone
        val second = marketPage(row(page, "阿森纳")!!, 1)!!
        assertEquals("大小", second.text(R.id.tvFirst))
        second.findViewById<View>(R.id.flHomeWinOdds).performClick()
        assertTrue(AppDriver.runUntil { Constants.MSERIESLIST.isNotEmpty() })
        // The pick is keyed by option id; optionOf("1004", 2, 0) is the first option of the third
        // market, so its hpn and hpid must come from that market.
        val pick = Constants.MSERIESLIST[pm.optionOf("1004", 2, 0)]!!
        assertEquals("大小", pick.hpn)
        assertEquals("2", pick.hpid)
    }

    /** S14: text that is not JSON on the socket is dropped; the page goes on with the next push. */
    @Test
    fun aSocketMessageThatIsNotJsonIsDropped() {
        val page = openPmPage("pm_s14")
        assertTrue("subscribed", AppDriver.runUntil(15000) { pm.subscribed("1004") })
        // Sends raw text through the socket; the half-second wait lets the page handle it before a
        // valid push follows.
        pm.pushText("not json")
        AppDriver.runUntil(500) { false }
        // Uses the away option of the first market, and its new value must reach the row, showing
        // that the page kept handling pushes.
        pm.changeOdds(pm.optionOf("1004", 0, 1), 77000)
        assertTrue(AppDriver.runUntil(5000) {
            row(page, "阿森纳")?.let { marketPage(it, 0) }?.text(R.id.tvAwayWinOdds) == "0.77"
        })
    }

    /** S14: the page's receiver and service binding go with its view. */
    @Test
    fun theReceiverAndTheBindingGoWithThePage() {
        // The list is not awaited because only the receiver and the binding are checked.
        val page = openPmPage("pm_s14b", waitForList = false)
        // Counts the page's ChatMessageReceiver among all receivers the application has
        // registered.
        val receivers = { shadowOf(app).registeredReceivers.count { it.broadcastReceiver is HomePmFragment.ChatMessageReceiver } }
        assertEquals(1, receivers())
        // Removing the page must unregister its receiver and unbind its service, with none left
        // bound.
        main.supportFragmentManager.beginTransaction().remove(page).commitNow()
        assertEquals(0, receivers())
        assertTrue(shadowOf(app).boundServiceConnections.isEmpty())
    }

    /** S16: 展开, the sorts and the parlay button before any list exists (not logged in) do not crash. */
    @Test
    fun theListButtonsBeforeTheListExist() {
        // No login here, so the page never gets match data and its list fragment is never added.
        AppDriver.startUntil(MainActivity::class.java).also { opened.add(it) }
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val page = hostPage(waitForList = false)
        val view = page.requireView()
        // Each button is tapped while the list is absent; the test passes if nothing throws and
        // the label keeps 展开.
        view.findViewById<View>(R.id.ll_expand).performClick()
        view.findViewById<View>(R.id.tvTime).performClick()
        view.findViewById<View>(R.id.tvLeague).performClick()
        view.findViewById<View>(R.id.layout_series).performClick()
        AppDriver.runUntil(1000) { false }
        assertEquals("展开", view.findViewById<TextView>(R.id.tvExpand).text.toString())
        assertFalse(child(page) != null)
    }

    // ------------------------------------------------------------------ issue 28 (xj/pm)

    /** The 串关 slip of three picks: three pick rows, then the 2串1 and 3串1 stakes. */
    private fun threePickSlip(page: HomePmFragment): RecyclerView {
        // Three picks from different matches give the slip five rows: three picks, then the 2串1
        // and 3串1 stakes.
        tapRule(page, "串关")
        waitForRule(page, PARLAY, pm.matchIds(PARLAY, "1"))
        for (home in listOf("阿森纳", "皇家马德里", "热刺")) {
            assertTrue(AppDriver.runUntil { row(page, home) != null })
            marketPage(row(page, home)!!, 0)!!.findViewById<View>(R.id.flHomeWinOdds).performClick()
            AppDriver.runUntil(1000) { false }
        }
        // The slip is opened only once Constants.MSERIESLIST holds all three picks, otherwise it
        // would show fewer rows.
        assertTrue(AppDriver.runUntil { Constants.MSERIESLIST.size == 3 })
        page.requireView().findViewById<View>(R.id.layout_series).performClick()
        var rv: RecyclerView? = null
        val shown = AppDriver.runUntil(8000) {
            rv = latestDialog()?.findViewById(R.id.rvBet)
            // Needs five items and at least one attached child, because the dialog can show before
            // its list is laid out.
            rv?.adapter?.itemCount == 5 && rv!!.childCount > 0
        }
        assertTrue("slip: ${rv?.adapter?.itemCount} rows", shown)
        return rv!!
    }

    /** The row at [position] of the slip, scrolled into view. */
    private fun slipRow(rv: RecyclerView, position: Int): com.chad.library.adapter.base.viewholder.BaseViewHolder {
        // Scrolls first because findViewHolderForAdapterPosition returns null for rows not laid
        // out.
        rv.scrollToPosition(position)
        assertTrue(AppDriver.runUntil(3000) { rv.findViewHolderForAdapterPosition(position) != null })
        return rv.findViewHolderForAdapterPosition(position) as com.chad.library.adapter.base.viewholder.BaseViewHolder
    }

    /** 30: a stake field bound again to another kind of bet (as a reused row is) sets only that kind's stake. */
    @Test
    fun aReusedStakeFieldSetsOnlyItsNewStake() {
        val rv = threePickSlip(openPmPage("pm_s30", 500.0))
        val adapter = rv.adapter as com.sd02.dobhallv.xj.pm.adapter.SportSeriesPopItemAdapter
        // Position 3 is the 2串1 stake row; binding its holder to position 4, the 3串1 row, mimics a
        // recycled row.
        val holder = slipRow(rv, 3)
        adapter.bindViewHolder(holder, 4)
        holder.itemView.findViewById<TextView>(R.id.etSeries).text = "10"
        // The stake of 10 must land only on the 3串1 entry: amounts for positions 3 and 4 read 0
        // and 10.
        assertEquals(listOf(0, 10), adapter.data.drop(3).map { it.sportBetMaxMinBean.amount })
    }

    /** 39: a pick row bound again to another pick no longer takes the odds pushed for the pick it showed. */
    @Test
    fun aReusedPickRowFollowsOnlyItsNewPick() {
        val rv = threePickSlip(openPmPage("pm_s39", 500.0))
        val adapter = rv.adapter as com.sd02.dobhallv.xj.pm.adapter.SportSeriesPopItemAdapter
        // Finds the pick row (itemType 1) for match 1004 and the id of its current market's first
        // option.
        val i = adapter.data.indexOfFirst { it.itemType == 1 && it.sportMatchLastBean.mid == "1004" }
        val oid = adapter.data[i].sportMatchLastBean.currentMarket.marketOddsList[0].id
        val holder = slipRow(rv, i)
        // Binds the holder to another pick row, 1 if the old one was 0, else 0, so it no longer
        // shows the 1004 pick.
        adapter.bindViewHolder(holder, if (i == 0) 1 else 0)
        val odds = holder.itemView.findViewById<TextView>(com.sd02.ydgjv.R.id.tvOdds)
        val shown = odds.text.toString()
        // new odds for the pick it showed, as the page posts a C105 push (it posts none under 串关)
        com.sd02.dobhallv.xj.LiveDataBus.get().with(oid).value =
            com.sd02.dobhallv.xj.pm.data.SportOlBean().apply { this.oid = oid; ov = pm.odds(oid) + 40000 }
        AppDriver.runUntil(500) { false }
        assertEquals(shown, odds.text.toString())
    }

    /** 31: after a menu refresh puts a sport before the chosen one, a tap on it leaves one sport chosen. */
    @Test
    fun aMenuRefreshKeepsTheChosenSportsPlace() {
        val page = openPmPage("pm_s31")
        // paused and resumed, the page asks for the menu again
        val refreshMenu = {
            for (state in listOf(androidx.lifecycle.Lifecycle.State.STARTED, androidx.lifecycle.Lifecycle.State.RESUMED))
                main.supportFragmentManager.beginTransaction().setMaxLifecycle(page, state).commitNow()
        }
        val sports = {
            (page.requireView().findViewById<RecyclerView>(R.id.recycler_sport_type).adapter as com.sd02.dobhallv.xj.pm.adapter.PmHomeTypeMenuAdapter).data
        }
        // Collects a basketball match, so the collect rule lists 篮球 only.
        pm.collect("pm_s31", "1006") // 篮球
        refreshMenu()
        assertTrue(AppDriver.runUntil { items(page, R.id.recycler_rule_menu).any { it.text(R.id.tvTitle) == "收藏" && it.text(R.id.tvNumber) == "1" } })
        tapRule(page, "收藏")
        assertTrue(AppDriver.runUntil { sports().map { it.menuName } == listOf("篮球") })
        pm.collect("pm_s31", "1004") // 足球, listed before 篮球
        refreshMenu()
        // Also waits for two attached sport views, since tapSport finds entries among attached
        // children only.
        assertTrue(AppDriver.runUntil { sports().map { it.menuName } == listOf("足球", "篮球") && items(page, R.id.recycler_sport_type).size == 2 })
        tapSport(page, "足球")
        // After the list gained an entry before the chosen one, the tap must leave exactly one
        // sport checked.
        assertEquals(listOf("足球"), sports().filter { it.check }.map { it.menuName })
    }

    /** 19: a league title bound again to a league without a logo drops the logo it showed. */
    @Test
    fun aReusedLeagueTitleDropsTheOldLogo() {
        val host = Robolectric.buildActivity(androidx.activity.ComponentActivity::class.java).setup().get()
        // The adapter is tested on a bare activity, with no page or server involved.
        val adapter = HomePmNormalListAdapter(host)
        adapter.setList(listOf(
            HomePmNormalMatchTitleNode(com.sd02.dobhallv.xj.pm.data.PmMatchTitleData("英超", "league_101.png"), emptyList()),
            HomePmNormalMatchTitleNode(com.sd02.dobhallv.xj.pm.data.PmMatchTitleData("无标联赛", ""), emptyList())
        ))
        // View type 0 gives the league title layout holding the img_group logo view.
        val holder = adapter.createViewHolder(android.widget.FrameLayout(host), 0)
        val logo = holder.itemView.findViewById<com.facebook.drawee.view.SimpleDraweeView>(R.id.img_group)
        // The controller is used only to compare image requests built from IMAGE_SPORT_URL_PM plus
        // the logo name.
        val first = Fresco.newDraweeControllerBuilder().setUri("${Constants.IMAGE_SPORT_URL_PM}/league_101.png").build()
        adapter.bindViewHolder(holder, 0)
        assertTrue(logo.controller!!.isSameImageRequest(first))
        adapter.bindViewHolder(holder, 1)
        assertEquals("无标联赛", holder.itemView.text(com.sd02.ydgjv.R.id.tvTitle))
        // After binding the league without a logo name, the view must no longer hold the first
        // league's request; a null controller also passes.
        assertFalse(logo.controller?.isSameImageRequest(first) == true)
    }

    /** 20, 46: a same-group row bound again to a match not started shows its time and no score, not the live match's. */
    @Test
    fun aReusedSameGroupRowShowsOnlyItsNewMatch() {
        val host = Robolectric.buildActivity(androidx.activity.ComponentActivity::class.java).setup().get()
        // The first bean is a started match with a score entry; the second has not started and
        // carries a start time instead.
        val live = com.sd02.dobhallv.xj.pm.data.SportMatchListBean().apply { mid = "1"; csid = "1"; mmp = "6"; mst = "1800"; msc = mutableListOf("S1|2:1") }
        val later = com.sd02.dobhallv.xj.pm.data.SportMatchListBean().apply { mid = "2"; csid = "1"; mmp = "0"; mgt = "1767225600000" }
        val adapter = com.sd02.dobhallv.xj.pm.adapter.SportSameGroupMatchAdapter(R.layout.item_sport_same_group_match, arrayListOf(live, later))
        val holder = adapter.createViewHolder(android.widget.FrameLayout(host), 0)
        val time = holder.itemView.findViewById<TextView>(R.id.tv_match_time)
        val score = holder.itemView.findViewById<TextView>(com.sd02.ydgjv.R.id.tvMatchScore)
        // The test expects the score entry "S1|2:1" to show as "2 - 1".
        adapter.bindViewHolder(holder, 0)
        assertEquals("2 - 1", score.text.toString())
        adapter.bindViewHolder(holder, 1)
        val laterTime = time.text.toString()
        // the live match's clock ticks
        live.handler!!.sendEmptyMessage(0)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // The tick must not write the live match's time or score into the holder now showing the
        // later match: time unchanged, score empty.
        assertEquals(listOf(laterTime, ""), listOf(time.text.toString(), score.text.toString()))
    }

    /** Issue 28: an option pushed as closed (os not 1) shows its lock, and a tap on it posts no bet. */
    @Test
    fun aClosedOptionTakesNoBet() {
        val page = openPmPage("pm_i28")
        assertTrue(AppDriver.runUntil { row(page, "阿森纳") != null })
        val posted = mutableListOf<String?>()
        // Records the option id of each bet the page posts while the activity is alive.
        HomeSportEvent.onNormalBetEvent.observe(main) { posted.add(it.oid) }
        // the home side of 让球, the second market of the first page
        val oid = pm.optionOf("1004", 1, 0)
        // pushed twice: the row's first view, set aside by the first push, is bound again by the second
        repeat(2) {
            // os = 2 marks the option closed; the push bypasses the server and is set directly on
            // its LiveDataBus channel.
            LiveDataBus.get().with(oid).value = SportOlBean().apply { this.oid = oid; os = 2 }
            AppDriver.runUntil(1000) { false }
        }
        val cells = marketPage(row(page, "阿森纳")!!, 0)!!
        // clAllHandicapTopLock is the lock over the 让球 home cell; it must be visible before the
        // tap.
        assertEquals(View.VISIBLE, cells.findViewById<View>(R.id.clAllHandicapTopLock).visibility)
        cells.findViewById<View>(R.id.clAllHandicapTop).performClick()
        AppDriver.runUntil(1000) { false }
        // No bet event may follow the tap on the locked cell.
        assertEquals(listOf<String?>(), posted)
    }
}
