/*
 * Drives the lobby under Robolectric against the server that AppDriver holds. The tests check the
 * category tabs, the platform pages, game launches, favourites, the game list, search, mail and
 * the drawer settings. Each test starts an activity through AppDriver, finds fragments and
 * RecyclerViews by id, and taps rows with performClick. Data and layout arrive asynchronously, so
 * checks that depend on them are wrapped in AppDriver.runUntil, and rows are touched only once
 * their view holders exist. Launches are read from the application's queue of started intents,
 * which started() takes one entry at a time.
 */
package com.sd02.dobhallv

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.chad.library.adapter.base.BaseNodeAdapter
import com.pg.zjhbs.ZJH
import com.pg.zjhbs.ui.ZJHBSActivity
import com.sd02.common.adapter.BaseAdapter
import com.sd02.dobhallv.localgame.ui.qznn.QZNNSelectRoomActivity
import com.sd02.dobhallv.models.GameData
import com.sd02.dobhallv.room.DatabaseManager
import com.sd02.dobhallv.xj.fb.adapter.HomeFBNormalMatchChildNode
import com.sd02.dobhallv.xj.fb.fragment.HomeFBFragment
import com.sd02.dobhallv.xj.pm.fragment.HomePmFragment
import com.tencent.mmkv.MMKV
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The lobby (MainActivity tab 0) and the screens it opens, on the account-service stand-in. */
@RunWith(RobolectricTestRunner::class)
class LobbyTest {

    /**
     * A getter rather than a stored value, so each access reads AppDriver.server again instead of
     * keeping the object seen when the test class was built.
     */
    private val server get() = AppDriver.server

    @Before
    fun start() {
        // Runs before each test, so every test begins pointed at AppDriver's server with resource
        // version 2 set before any activity starts.
        AppDriver.pointAtStandIn()
        // a newer catalogue than the one in the assets: the start downloads the stand-in's
        server.setResourceVersion(2)
    }



    /**
     * Null while the holder for that adapter position is not bound and laid out, which is why
     * callers wait on it before clicking.
     */
    private fun RecyclerView.row(position: Int): View? = findViewHolderForAdapterPosition(position)?.itemView

    /**
     * Collects the text of every shown TextView, EditText included, by a depth-first walk from the
     * window's decor view; hidden views are skipped, but their children are still visited.
     */
    private fun Activity.texts(): List<String> {
        val all = mutableListOf<String>()
        fun walk(v: View) {
            if (v is TextView && v.isShown) all.add(v.text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(window.decorView)
        return all
    }

    /**
     * Removes and returns the oldest intent the application has started, or null if none is
     * queued. A bare call therefore discards one earlier launch so that the next read belongs to
     * the tap under test.
     */
    private fun started(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    /**
     * Names of the top category tabs in adapter order; the casts throw if the adapter or its items
     * have another type.
     */
    private fun GamesFragment.tabNames(): List<String> =
        (requireView().findViewById<RecyclerView>(R.id.rvTabs).adapter as BaseAdapter).data.map { (it as GamesFragment.GameTypeData).name }

    /** The lobby page of the tab named [name], selected by tapping its tab. */
    private fun MainActivity.lobbyPage(name: String): PlatGamesFragment {
        // Waits for the tab to be listed and its row laid out, clicks it, and checks that the
        // ViewPager2 moved to the same index. For example, "棋牌" at index 1 must leave currentItem
        // at 1.
        val lobby = supportFragmentManager.fragments.first { it is GamesFragment } as GamesFragment
        assertTrue(AppDriver.runUntil { name in lobby.tabNames() })
        val tabs = lobby.requireView().findViewById<RecyclerView>(R.id.rvTabs)
        val index = lobby.tabNames().indexOf(name)
        assertTrue(AppDriver.runUntil { tabs.row(index) != null })
        tabs.row(index)!!.performClick()
        assertEquals(index, lobby.requireView().findViewById<ViewPager2>(R.id.vp).currentItem)
        var page: PlatGamesFragment? = null
        // The lambda may run more than once, so page is reassigned on each pass and holds the last
        // match. The first resumed PlatGamesFragment with a view is taken as the selected page.
        assertTrue(AppDriver.runUntil {
            page = lobby.childFragmentManager.fragments.filterIsInstance<PlatGamesFragment>().firstOrNull { it.isResumed }
            page?.view != null
        })
        return page!!
    }

    /**
     * The games currently bound to rvGames; the list changes as platform tabs are tapped.
     */
    private fun PlatGamesFragment.games(): List<GameData> =
        (requireView().findViewById<RecyclerView>(R.id.rvGames).adapter as BaseAdapter).data.map { it as GameData }

    private fun PlatGamesFragment.tapTab(name: String) {
        val tabs = requireView().findViewById<RecyclerView>(R.id.rvTabs)
        // indexOfFirst gives -1 for an unknown name, and row(-1) stays null, so a wrong name ends
        // as a failed wait rather than a wrong click.
        val index = tabsAdapter.data.indexOfFirst { (it as PlatGamesFragment.PlatData).name == name }
        assertTrue(AppDriver.runUntil { tabs.row(index) != null })
        tabs.row(index)!!.performClick()
    }

    private fun PlatGamesFragment.tapGame(name: String) {
        val rv = requireView().findViewById<RecyclerView>(R.id.rvGames)
        // The game must first appear in the list, because its index is looked up only after the
        // tab's data has loaded.
        assertTrue(AppDriver.runUntil { games().any { it.gameName == name } })
        val index = games().indexOfFirst { it.gameName == name }
        assertTrue(AppDriver.runUntil { rv.row(index) != null })
        rv.row(index)!!.performClick()
    }

    // ---------------------------------------------------------------- categories → platform → game page

    @Test
    fun theCategoriesComeFromTheCatalogueAndAPlatformsGameOpensItsPage() {
        // Five categories are expected from the downloaded catalogue; the message argument prints
        // the names seen if the wait fails.
        val main = AppDriver.startLoggedIn("lobby1", 88.0)
        val lobby = main.supportFragmentManager.fragments.first { it is GamesFragment } as GamesFragment
        assertTrue(lobby.tabNames().toString(), AppDriver.runUntil { lobby.tabNames().size == 5 })
        assertEquals(listOf("娱乐场", "棋牌", "捕鱼", "PM体育", "FB体育"), lobby.tabNames())

        val page = main.lobbyPage("棋牌")
        // The platform tabs list 收藏 and 热门 first, then one tab per platform, giving four here.
        assertTrue(AppDriver.runUntil { page.tabsAdapter.data.size == 4 })
        assertEquals(listOf("收藏", "热门", "开元棋牌", "乐游棋牌"), page.tabsAdapter.data.map { (it as PlatGamesFragment.PlatData).name })
        page.tapTab("开元棋牌")
        assertTrue(AppDriver.runUntil { page.games().map { it.gameName } == listOf("二八杠", "炸金花") })
        // Clears one earlier queued launch so that the intent read after the tap comes from 二八杠.
        started()
        page.tapGame("二八杠")
        var intent: Intent? = null
        assertTrue(AppDriver.runUntil { started()?.also { intent = it } != null })
        assertEquals(GamePageWebViewActivity::class.java.name, intent!!.component?.className)
        // The game URL is built on the local server's port with the game id 1001 in the path and a
        // token query that follows.
        assertTrue(intent!!.getStringExtra("url")!!.startsWith("http://127.0.0.1:${server.httpPort()}/game/1001?token="))
        assertEquals("二八杠", intent!!.getStringExtra("gameName"))
        val game = Robolectric.buildActivity(GamePageWebViewActivity::class.java, intent).setup().get()
        val web = game.findViewById<com.tencent.smtt.sdk.WebView>(R.id.webView)
        // The smtt WebView's inner view is cast to the platform WebView so Robolectric's shadow
        // can report the URL last passed to loadUrl.
        assertEquals(intent!!.getStringExtra("url"), shadowOf(web.view as android.webkit.WebView).lastLoadedUrl)
    }

    @Test
    fun theSportsTabsShowTheStandInsMatchesAndTheHotListOpens炸金花InItsModule() {
        val main = AppDriver.startLoggedIn("lobby8", 100.0)
        val lobby = main.supportFragmentManager.fragments.first { it is GamesFragment } as GamesFragment
        assertTrue(AppDriver.runUntil { lobby.tabNames().size == 5 })
        val tabs = lobby.requireView().findViewById<RecyclerView>(R.id.rvTabs)
        val pages = lobby.childFragmentManager
        // Waiting for row 4 ensures that all five tab rows, including 3 (PM) and 4 (FB), are laid
        // out before either is clicked.
        assertTrue(AppDriver.runUntil { tabs.row(4) != null })
        tabs.row(3)!!.performClick()
        val pm = pages.fragments.filterIsInstance<HomePmFragment>().single()
        // The sports pages get a longer wait, 30000, than the other waits; the check passes once
        // the normal-match child fragment's list holds any node.
        assertTrue(AppDriver.runUntil(30000) {
            val child = pm.childFragmentManager.findFragmentByTag("HomePmNormalMatchFragment")
            ((child?.view?.findViewById<RecyclerView>(R.id.rvMatch)?.adapter as? BaseNodeAdapter)?.data?.size ?: 0) > 0
        })
        tabs.row(4)!!.performClick()
        val fb = pages.fragments.filterIsInstance<HomeFBFragment>().single()
        assertTrue(AppDriver.runUntil(30000) {
            (fb.requireView().findViewById<RecyclerView>(R.id.revMatch).adapter as BaseNodeAdapter).data.any { it is HomeFBNormalMatchChildNode }
        })

        val page = main.lobbyPage("棋牌")
        page.tapTab("热门")
        // 热门 mixes games from several platforms, so it is compared as a set and not in order.
        assertTrue(AppDriver.runUntil { page.games().map { it.gameName }.toSet() == setOf("炸金花", "二八杠", "斗地主") })
        started()
        page.tapGame("炸金花")
        var intent: Intent? = null
        assertTrue(AppDriver.runUntil { started()?.also { intent = it } != null })
        assertEquals(ZJHBSActivity::class.java.name, intent!!.component?.className)
        // 炸金花 opens in its own module, not the web page; the module is given the logged-in name
        // and the game id 1002, the same id that the favourites test finds for 炸金花.
        assertEquals("lobby8", ZJH.userName)
        assertEquals("1002", ZJH.apiGameId)
    }

    @Test
    fun aGameUnderMaintenanceOnlySaysSo() {
        val main = AppDriver.startLoggedIn("lobby2", 10.0)
        val page = main.lobbyPage("棋牌")
        assertTrue(page.tabsAdapter.data.map { (it as PlatGamesFragment.PlatData).name }.toString(), AppDriver.runUntil { page.tabsAdapter.data.size == 4 })
        page.tapTab("乐游棋牌")
        // The queue is drained before the tap so that the final null shows the maintenance game
        // launched nothing.
        started()
        page.tapGame("德州扑克")
        assertTrue(AppDriver.runUntil { "游戏维护中" in main.texts() })
        assertEquals(null, started())
    }

    @Test
    fun loggedOutAGameTapAsksToLogIn() {
        val main = AppDriver.startLoggedOut()
        val page = main.lobbyPage("棋牌")
        assertTrue(AppDriver.runUntil { page.tabsAdapter.data.size == 4 })
        page.tapTab("开元棋牌")
        page.tapGame("炸金花")
        // Logged out, the tap shows the NeedLoginDialog fragment instead of opening a game.
        assertTrue(AppDriver.runUntil { main.supportFragmentManager.findFragmentByTag("NeedLoginDialog") != null })
    }

    /** The drawer's settings are written as they change and shown again by the next lobby. */
    @Test
    fun theDrawersSettingsAreKeptAfterARestart() {
        // Local helper that returns the root view of the GamesFragment hosted by a MainActivity.
        fun MainActivity.lobby() = (supportFragmentManager.fragments.first { it is GamesFragment } as GamesFragment).requireView()
        val first = AppDriver.startLoggedOut().lobby()
        first.findViewById<View>(R.id.tvHongKong).performClick()
        first.findViewById<View>(R.id.icSwitchGoalPush).performClick()

        // A second MainActivity is built from scratch; it can show the choices only if the first
        // one wrote them when the views were clicked.
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get().lobby()
        // compoundDrawables[0] is the left drawable, so this checks that the 香港 option shows the
        // selected mark.
        assertEquals(R.mipmap.ic_slide_select, shadowOf(again.findViewById<TextView>(R.id.tvHongKong).compoundDrawables[0]).createdFromResId)
        assertEquals(R.mipmap.user_switch_on, shadowOf(again.findViewById<ImageView>(R.id.icSwitchGoalPush).drawable).createdFromResId)
        // The goal-push panel is visible only while the switch is on.
        assertEquals(View.VISIBLE, again.findViewById<View>(R.id.llGoalPushOpen).visibility)
    }

    // ---------------------------------------------------------------- favourites

    @Test
    fun aFavouriteShowsUnder收藏InThePlatformPageAndTheGameList() {
        val main = AppDriver.startLoggedIn("lobby3", 10.0)
        val page = main.lobbyPage("棋牌")
        assertTrue(AppDriver.runUntil { page.tabsAdapter.data.size == 4 })
        page.tapTab("开元棋牌")
        assertTrue(AppDriver.runUntil { page.games().size == 2 })
        val rv = page.requireView().findViewById<RecyclerView>(R.id.rvGames)
        assertTrue(AppDriver.runUntil { rv.row(1) != null })
        // Row 1 of ["二八杠", "炸金花"] is 炸金花, so the favourite flag must land on the database row with
        // cid 1201 and gt "1002".
        rv.row(1)!!.findViewById<View>(R.id.rflCollect).performClick()
        assertTrue(AppDriver.runUntil { DatabaseManager.db.gamesconctrlGamesinfoNewDao().getByCid(1201).first { it.gt == "1002" }.is_collect == 1 })

        page.tapTab("收藏")
        assertTrue(AppDriver.runUntil { page.games().map { it.gameName } == listOf("炸金花") })

        // The game list for the same category, cid 1201, must show the favourite in its collect
        // child fragment, the one whose isCollect argument is true.
        val list = Robolectric.buildActivity(GameList2Activity::class.java,
            Intent(RuntimeEnvironment.getApplication(), GameList2Activity::class.java).putExtra("cid", 1201).putExtra("title", "棋牌")).setup().get()
        val collect = list.supportFragmentManager.fragments.filterIsInstance<GameList2Activity.ChildFragment>()
        assertTrue(AppDriver.runUntil {
            list.supportFragmentManager.fragments.filterIsInstance<GameList2Activity.ChildFragment>().any { f ->
                f.arguments?.getBoolean("isCollect") == true && f.view != null &&
                    (f.requireView().findViewById<RecyclerView>(R.id.rv).adapter as BaseAdapter).data.map { (it as GameData).gameName } == listOf("炸金花")
            }
        })
        // Taken right after setup, before the wait, this checks that the child fragments already
        // existed once the activity was set up.
        assertTrue(collect.isNotEmpty())
    }

    // ---------------------------------------------------------------- game list: local game, balance

    @Test
    fun aLocalGameOpensItsRoomScreenWithItsStarLevelAndTheBalanceRefreshes() {
        AppDriver.startLoggedIn("lobby4", 12.5)
        val list = Robolectric.buildActivity(GameList2Activity::class.java,
            Intent(RuntimeEnvironment.getApplication(), GameList2Activity::class.java).putExtra("cid", 1227).putExtra("title", "本地游戏")).setup().get()
        var rv: RecyclerView? = null
        assertTrue(AppDriver.runUntil {
            val f = list.supportFragmentManager.fragments.filterIsInstance<GameList2Activity.ChildFragment>()
                .firstOrNull { it.arguments?.getBoolean("isCollect") == false && it.view != null }
            // rv is reassigned on each pass so that it refers to the non-collect fragment's list
            // once that list holds 抢庄牛牛.
            rv = f?.requireView()?.findViewById(R.id.rv)
            (rv?.adapter as BaseAdapter?)?.data?.any { (it as GameData).gameName == "抢庄牛牛" } == true
        })
        val index = (rv!!.adapter as BaseAdapter).data.indexOfFirst { (it as GameData).gameName == "抢庄牛牛" }
        assertTrue(AppDriver.runUntil { rv!!.row(index) != null })
        started()
        rv!!.row(index)!!.performClick()
        // Read with no wait, because the click queues the intent at once.
        val intent = started()!!
        assertEquals(QZNNSelectRoomActivity::class.java.name, intent.component?.className)
        // getIntExtra falls back to 0, so a missing star level cannot pass as 3.
        assertEquals(3, intent.getIntExtra("starLevel", 0))

        // The server balance changes after the page loaded; only the refresh button should bring
        // the new value, 30.25, into rtvMoney.
        server.setBalance("lobby4", 30.25)
        list.findViewById<View>(R.id.ivRefresh).performClick()
        assertTrue(AppDriver.runUntil { list.findViewById<TextView>(R.id.rtvMoney).text.toString() == "30.25" })
    }

    // ---------------------------------------------------------------- search

    @Test
    fun aSearchListsTheMatchesAndKeepsTheHistory() {
        // Removes history left by earlier runs so the stored string holds only this test's
        // searches.
        MMKV.defaultMMKV().removeValueForKey("search_game_history")
        AppDriver.startLoggedIn("lobby5", 1.0)
        val search = Robolectric.buildActivity(SearchGameActivity::class.java).setup().get()
        search.findViewById<EditText>(R.id.retSearch).setText("牛牛")
        search.findViewById<View>(R.id.rtvSearch).performClick()
        assertTrue(AppDriver.runUntil {
            // A match is any game whose name contains the query; eight games contain 牛牛, and the
            // set ignores their order.
            search.searchAdapter.data.map { (it as GameData).gameName }.toSet() == setOf("抢庄牛牛", "看牌抢庄牛牛", "对战牛牛", "百人牛牛", "四人牛牛", "通比牛牛", "一起牛牛", "百人抢庄牛牛")
        })
        assertEquals("牛牛", MMKV.defaultMMKV().getString("search_game_history", null))

        // nothing found: the recommendations show under the history
        search.findViewById<EditText>(R.id.retSearch).setText("麻将")
        // The IME search action is a second way to start a search, besides the 搜索 button.
        search.findViewById<EditText>(R.id.retSearch).onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // No results leaves the adapter empty, and a non-null parent shows that the footer vFoot
        // was attached.
        assertTrue(search.searchAdapter.data.size.toString() + (search.vFoot.parent != null), AppDriver.runUntil { search.searchAdapter.data.isEmpty() && search.vFoot.parent != null })
        // History is one comma-separated string, oldest search first.
        assertEquals("牛牛,麻将", MMKV.defaultMMKV().getString("search_game_history", null))

        val again = Robolectric.buildActivity(SearchGameActivity::class.java).setup().get()
        // A fresh activity rebuilds the history chips from that string in the same order.
        assertEquals(listOf("牛牛", "麻将"), (0 until again.tflHistory.childCount).map { (again.tflHistory.getChildAt(it) as TextView).text.toString() })
    }

    // ---------------------------------------------------------------- messages

    @Test
    fun myMessagesListsTheMailAndATapReadsIt() {
        AppDriver.startLoggedIn("lobby6", 1.0)
        // Mail is added on the server after login, so the messages screen must fetch it when it
        // opens.
        server.sendMail("lobby6", "系统通知", "欢迎来到大厅")
        val messages = Robolectric.buildActivity(MyMessagesActivity::class.java).setup().get()
        val rv = messages.findViewById<RecyclerView>(R.id.rvMessages)
        assertTrue(AppDriver.runUntil { rv.row(0)?.findViewById<TextView>(R.id.tvMailTitle)?.text == "系统通知" })
        // The body starts collapsed; tapping the row expands it.
        assertTrue(rv.row(0)!!.findViewById<View>(R.id.tvMailContent).visibility == View.GONE)
        rv.row(0)!!.performClick()
        assertTrue(AppDriver.runUntil { rv.row(0)?.findViewById<View>(R.id.tvMailContent)?.isShown == true })
        assertEquals("欢迎来到大厅", rv.row(0)!!.findViewById<TextView>(R.id.tvMailContent).text.toString())
    }

    // ---------------------------------------------------------------- 娱乐场 rows

    /** The fishing category comes as ctype buyupingtai; its row is drawn as the 捕鱼 row (it had no title). */
    @Test
    fun the娱乐场PageShowsTheBannersAndTheFishingRowWithItsTitle() {
        val main = AppDriver.startLoggedIn("lobby7", 1.0)
        val lobby = main.supportFragmentManager.fragments.first { it is GamesFragment } as GamesFragment
        var ylc: GameYLCFragment? = null
        assertTrue(AppDriver.runUntil {
            ylc = lobby.childFragmentManager.fragments.filterIsInstance<GameYLCFragment>().firstOrNull { it.view != null }
            ylc != null
        })
        val rv = ylc!!.requireView().findViewById<RecyclerView>(R.id.rv)
        // Reads titles only from the children currently attached to the RecyclerView, so rows
        // outside the viewport are missing.
        fun titles() = (0 until rv.childCount).mapNotNull { rv.getChildAt(it).findViewById<TextView>(R.id.tvTypeName)?.text?.toString() }
        // the rows below the banner come into view as the list scrolls down
        assertTrue(titles().toString(), AppDriver.runUntil {
            // Scrolls to the last position on every pass until the fishing row is attached; with
            // no adapter the target is position 0.
            rv.scrollToPosition((rv.adapter?.itemCount ?: 1) - 1)
            "捕鱼" in titles()
        })
        rv.scrollToPosition(0)
        // After scrolling back up, the first attached child must hold the banner pager bvpAD.
        assertTrue(AppDriver.runUntil { rv.getChildAt(0)?.findViewById<View>(R.id.bvpAD) != null })
    }
}
