/*
 * Exercises MainActivity's second tab under Robolectric against the account server from AppDriver:
 * the two pages, the activities list, the task lists, what each task button opens, and the balance
 * a claimed reward pays. Each test starts the app through AppDriver, opens a page with page(), and
 * then waits with AppDriver.runUntil, because lists, dialogs and replies arrive only as the main
 * looper runs. The helpers look views up afresh on every call, since the task lists are rebuilt
 * after each reply. start() must prepare the app before any activity starts, and it registers Seen
 * on the default EventBus so tests can check which replies and error texts the app received;
 * stop() unregisters it.
 */
package com.sd02.dobhallv

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.aries.ui.view.radius.RadiusTextView
import com.sd02.common.adapter.BaseAdapter
import com.sd02.common.event.BusEvent
import com.sd02.dobhallv.ActivityAndTaskFragment.ActivityOrTaskFragment
import com.sd02.dobhallv.config.Constants
import com.sd02.dobhallv.models.ErrorEvent
import com.sd02.dobhallv.models.EveryDaySignInResultEvent
import com.sd02.dobhallv.models.GetWechatWebEvent
import com.sd02.dobhallv.models.ReceiveTaskEvent
import com.sd02.dobhallv.models.TaskBean
import com.sd02.dobhallv.models.TaskTypeListEvent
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
import java.time.LocalDate
import java.util.concurrent.CopyOnWriteArrayList

/** The activities and tasks tab (MainActivity tab 1) on the account-service stand-in. */
@RunWith(RobolectricTestRunner::class)
class ActivityTaskTest {

    /**
     * A getter rather than a copy, so every read reaches the same lazily started server the app
     * was pointed at, and its current HTTP port.
     */
    private val server get() = AppDriver.server
    /**
     * JUnit creates a fresh test instance for each test, so both lists start empty every time.
     */
    private val seen = Seen()

    /** What reached the bus. */
    class Seen {
        // A copy-on-write list, so the bus's posting thread can add events while the test thread
        // reads or clears the list.
        val replies = CopyOnWriteArrayList<BusEvent>()
        // Holds the error text of every ErrorEvent, whatever its tag. It is nullable because the
        // event's error may be null.
        val errors = CopyOnWriteArrayList<String?>()

        companion object {
            // The request tags whose failures count as replies of this tab; ErrorEvents with other
            // tags reach only errors.
            val TAGS = setOf("get_task_new_list", "receive_task_new", "sign_activity_new", "get_wechat_web")
        }

        // EventBus matches events by subclass, so this one method receives every BusEvent subtype
        // posted while Seen is registered.
        @Subscribe
        fun on(event: BusEvent) {
            // && binds tighter than ||, so the tag check applies only to ErrorEvent: an error
            // tagged "receive_task_new" lands in both lists, while an error with any other tag
            // lands only in errors.
            if (event is TaskTypeListEvent || event is ReceiveTaskEvent || event is EveryDaySignInResultEvent ||
                event is GetWechatWebEvent || event is ErrorEvent && event.tag in TAGS) replies.add(event)
            if (event is ErrorEvent) errors.add(event.error)
        }
    }

    @Before
    fun start() {
        // Runs first: it removes screens an earlier test left on the bus and points the app's
        // config at the server, before anything is registered or started.
        AppDriver.pointAtStandIn()
        // Cleared so the share test reads the link its own dialog stored, not one left by an
        // earlier test.
        MMKV.defaultMMKV().removeValueForKey("EXTENSION_URL")
        EventBus.getDefault().register(seen)
    }

    @After
    fun stop() {
        // Without this, the Seen of a finished test would keep collecting events during later
        // tests.
        EventBus.getDefault().unregister(seen)
    }



    /**
     * Taps the second entry of the bottom bar and returns the tab's fragment. first() throws if
     * that fragment was never added.
     */
    private fun MainActivity.tabPage(): ActivityAndTaskFragment {
        findViewById<LinearLayout>(R.id.llTabs).getChildAt(1).performClick()
        val top = supportFragmentManager.fragments.first { it is ActivityAndTaskFragment } as ActivityAndTaskFragment
        // laid out, as before any tap a user can make
        assertTrue(AppDriver.runUntil { top.requireView().findViewById<ViewPager2>(R.id.vp).width > 0 })
        return top
    }

    /** The activities (false) or tasks (true) page, opened with its label. */
    private fun MainActivity.page(tasks: Boolean): ActivityOrTaskFragment {
        // The pager keeps both pages alive, so the page is picked by its isTask argument and by
        // being resumed, which is only true of the one on screen.
        val top = tabPage()
        top.requireView().findViewById<View>(if (tasks) R.id.tvTask else R.id.tvActivity).performClick()
        var page: ActivityOrTaskFragment? = null
        assertTrue(AppDriver.runUntil {
            page = top.childFragmentManager.fragments.filterIsInstance<ActivityOrTaskFragment>()
                .firstOrNull { it.arguments?.getBoolean("isTask") == tasks && it.isResumed }
            page?.view != null
        })
        // Non-null here, because the assertion above only passes once the page and its view were
        // found.
        return page!!
    }

    /**
     * Reads the tab names straight from the adapter's data, so it also works for tabs not laid out
     * yet.
     */
    private fun ActivityOrTaskFragment.tabs(): List<String> =
        ((requireView().findViewById<RecyclerView>(R.id.rvTabs).adapter as BaseAdapter).data)
            .map { (it as ActivityOrTaskFragment.TabData).name }

    /**
     * Null while that position has no bound view holder, for example before layout or when it is
     * off screen.
     */
    private fun RecyclerView.row(position: Int): View? = findViewHolderForAdapterPosition(position)?.itemView

    /** Selects tab [index] of the page (tapping it) and returns the list of its current page. */
    private fun ActivityOrTaskFragment.list(index: Int): RecyclerView {
        // The tab strip is a RecyclerView of its own; its row must be bound before it can be
        // tapped.
        val tabs = requireView().findViewById<RecyclerView>(R.id.rvTabs)
        assertTrue(AppDriver.runUntil { tabs.row(index) != null })
        tabs.row(index)!!.performClick()
        var rv: RecyclerView? = null
        assertTrue(AppDriver.runUntil {
            // ViewPager2's FragmentStateAdapter tags each page fragment "f" plus its item id.
            // Waiting for row 0 means a tab with no rows times out and fails the assertion.
            rv = childFragmentManager.findFragmentByTag("f$index")?.view?.findViewById(R.id.rv)
            rv?.row(0) != null
        })
        return rv!!
    }

    /** The text of the button of task row [position] in tab [index], read afresh (the lists are rebuilt). */
    private fun ActivityOrTaskFragment.button(index: Int, position: Int): TextView? =
        childFragmentManager.findFragmentByTag("f$index")?.view?.findViewById<RecyclerView>(R.id.rv)
            ?.row(position)?.findViewById(R.id.rtvOperation)

    /**
     * Returns an empty list while tab index has no fragment, view or adapter, so callers can poll
     * it before the data arrives.
     */
    private fun ActivityOrTaskFragment.tasks(index: Int): List<TaskBean> =
        (childFragmentManager.findFragmentByTag("f$index")?.view?.findViewById<RecyclerView>(R.id.rv)?.adapter as BaseAdapter?)
            ?.data?.map { it as TaskBean } ?: emptyList()

    /** The stand-in's task list has arrived: its daily records carry today's day number. */
    private fun ActivityOrTaskFragment.fromStandIn() =
        AppDriver.runUntil { tasks(0).firstOrNull()?.recordId == LocalDate.now().toEpochDay().toInt() && button(0, 0) != null }

    /**
     * Walks the tree depth-first from the decor view, the decor view included, so it also finds
     * views a dialog or overlay adds to the window.
     */
    private fun Activity.views(): List<View> {
        val all = mutableListOf<View>()
        fun walk(v: View) {
            all.add(v)
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(window.decorView)
        return all
    }

    /** The loading spinner (SimpleActivity.showActionLoading) is on screen. */
    private fun loading(activity: Activity) = activity.views().any { it is ProgressBar && it.isIndeterminate && it.isShown }

    /** The tip on screen (MyBaseActivity.showTips; the task rows have a tvTips of their own). */
    private fun tip(activity: Activity) =
        activity.views().firstOrNull { it is RadiusTextView && it.id == R.id.tvTips }?.let { (it as TextView).text.toString() }

    /**
     * The tab whose text has this colour counts as selected. first() throws if none matches, and
     * every child must be a TextView.
     */
    private fun MainActivity.selectedTab(): Int {
        val tabs = findViewById<LinearLayout>(R.id.llTabs)
        return (0 until tabs.childCount).first { (tabs.getChildAt(it) as TextView).currentTextColor == Color.parseColor("#F5DDB7") }
    }

    // ---------------------------------------------------------------- jobs 32, 33, 35: the two pages, activities

    @Test
    fun theLabelsSwitchThePagesAndTheServiceButtonOpensTheAgentsServicePage() {
        val top = AppDriver.startLoggedOut().tabPage()
        val view = top.requireView()
        view.findViewById<View>(R.id.tvTask).performClick()
        // The tasks label moves the pager to item 1; the activities label moves it back to 0.
        assertEquals(1, view.findViewById<ViewPager2>(R.id.vp).currentItem)
        assertEquals(Color.parseColor("#F5DDB7"), view.findViewById<TextView>(R.id.tvTask).currentTextColor)
        assertEquals(Color.parseColor("#8FFFFFFF"), view.findViewById<TextView>(R.id.tvActivity).currentTextColor)
        view.findViewById<View>(R.id.tvActivity).performClick()
        assertEquals(0, view.findViewById<ViewPager2>(R.id.vp).currentItem)

        view.findViewById<View>(R.id.tvCS).performClick()
        // Reading nextStartedActivity takes the intent off the shadow's queue, so a later follow()
        // will not see it again.
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, intent.component?.className)
        assertEquals("福利客服", intent.getStringExtra("title"))
        // The service link is built from the server's port, so it must come from the config the
        // app loaded from that server.
        assertTrue(intent.getStringExtra("url")!!.startsWith("http://127.0.0.1:${server.httpPort()}/web/kf"))
    }

    @Test
    fun activitiesComeFromTheBundledListWithoutTheSignInAndABannerOpensItsDetailImage() {
        val page = AppDriver.startLoggedOut().page(tasks = false)
        // This tab list is bundled with the app; waiting for exactly two entries shows the sign-in
        // activity is left out.
        assertTrue(AppDriver.runUntil { page.tabs().size == 2 })
        assertEquals(listOf("首存加赠", "推广有礼"), page.tabs())

        page.list(1).row(0)!!.performClick()
        // follow() starts the activity from the last intent; the cast fails if any other screen
        // opened.
        val detail = AppDriver.follow() as ActivityDetailActivity
        assertEquals("file:///android_asset/activities_data/activity_agent_detail.png", detail.intent.getStringExtra("detailUrl"))
        assertTrue(AppDriver.runUntil { detail.findViewById<ImageView>(R.id.ivDetail).drawable != null })
    }

    // ---------------------------------------------------------------- jobs 34-36: tasks

    @Test
    fun loggedInTheTaskPageListsTheStandInsTasksAndARowShowsItsDetails() {
        val main = AppDriver.startLoggedIn("task01", 100.0)
        val page = main.page(tasks = true)
        // Waits for the server's list, whose daily records use today's epoch day as recordId,
        // rather than the placeholder list shown first.
        assertTrue(page.fromStandIn())
        assertEquals(listOf("每日任务", "游戏任务", "推广任务"), page.tabs())
        assertEquals("去完成", page.button(0, 0)!!.text.toString())
        // No spinner may remain once the list has loaded.
        assertFalse(loading(main))

        page.list(0).row(0)!!.performClick()
        var dialog: DialogFragment? = null
        assertTrue(AppDriver.runUntil {
            // The detail dialog is shown from tab 0's own fragment, so it is found in that
            // fragment's child manager, not the page's.
            dialog = page.childFragmentManager.findFragmentByTag("f0")!!.childFragmentManager
                .findFragmentByTag("TaskDetailDialogFragment") as DialogFragment?
            dialog?.view != null
        })
        assertEquals("每日签到", dialog!!.requireView().findViewById<TextView>(R.id.tvTaskName).text.toString())
        assertEquals("奖励：+2", dialog!!.requireView().findViewById<TextView>(R.id.tvTaskReward).text.toString())
    }

    @Test
    fun theDailyTaskSignsInAndItsRewardIsClaimedOnceIntoTheBalance() {
        val main = AppDriver.startLoggedIn("task02", 100.0)
        val page = main.page(tasks = true)
        assertTrue(page.fromStandIn())
        // The first tap signs in; the reply turns the same button into the claim label.
        page.button(0, 0)!!.performClick()
        assertTrue(AppDriver.runUntil { page.button(0, 0)?.text?.toString() == "领取" })

        page.button(0, 0)!!.performClick()
        assertTrue(AppDriver.runUntil { page.button(0, 0)?.text?.toString() == "已领取" })
        // 100 plus the reward of 2 shown in the detail dialog gives 102.
        assertEquals(102.0, server.balance("task02")!!, 0.001)
        assertEquals("领取成功", tip(main))
        // the slip mended: the loading shown for the claim goes once it is paid
        assertFalse(loading(main))
    }

    @Test
    fun aSecondClaimOfTheSameTaskIsRefusedWithTheStandInsTextAndPaysNothing() {
        val main = AppDriver.startLoggedIn("task03", 50.0)
        val page = main.page(tasks = true)
        assertTrue(page.fromStandIn())
        page.button(0, 0)!!.performClick()
        assertTrue(AppDriver.runUntil { page.button(0, 0)?.text?.toString() == "领取" })

        // two taps before the reply: two claims go out
        page.button(0, 0)!!.performClick()
        page.button(0, 0)!!.performClick()
        assertTrue(AppDriver.runUntil { "该任务奖励已领取" in seen.errors })
        assertTrue(AppDriver.runUntil { page.button(0, 0)?.text?.toString() == "已领取" })
        // 50 plus a single reward of 2 gives 52, so the refused claim paid nothing.
        assertEquals(52.0, server.balance("task03")!!, 0.001)
        assertFalse(loading(main))
    }

    @Test
    fun theRechargeTaskGoesToTheRechargeTab() {
        val main = AppDriver.startLoggedIn("task04", 0.0)
        val page = main.page(tasks = true)
        assertTrue(page.fromStandIn())
        // The second daily row is the recharge task; tapping it must switch the bottom bar to tab
        // 2.
        page.button(0, 1)!!.performClick()
        assertEquals(2, main.selectedTab())
    }

    @Test
    fun aGameTaskGoesToTheLobbyAndItsGameCategory() {
        val main = AppDriver.startLoggedIn("task05", 0.0)
        val page = main.page(tasks = true)
        assertTrue(page.fromStandIn())
        // Opens the game tab first, so row 0 of tab 1 is bound before it is tapped.
        page.list(1)
        page.button(1, 0)!!.performClick()
        // The lobby is bottom tab 0; shown() then reads the category at the lobby pager's current
        // item.
        assertEquals(0, main.selectedTab())
        val lobby = main.supportFragmentManager.fragments.first { it is GamesFragment }.requireView()
        fun shown() = (lobby.findViewById<RecyclerView>(R.id.rvTabs).adapter as BaseAdapter).data
            .getOrNull(lobby.findViewById<ViewPager2>(R.id.vp).currentItem) as GamesFragment.GameTypeData?
        assertTrue(AppDriver.runUntil { shown()?.name == "棋牌" })
    }

    @Test
    fun theAgentTaskOpensTheShareDialogWithTheLinkFromTheStandIn() {
        val main = AppDriver.startLoggedIn("task06", 0.0)
        val page = main.page(tasks = true)
        assertTrue(page.fromStandIn())
        // Selects the third tab, the agent tasks.
        page.list(2)
        assertEquals("去分享", page.button(2, 0)!!.text.toString())
        page.button(2, 0)!!.performClick()

        var dialog: DialogFragment? = null
        assertTrue(AppDriver.runUntil {
            dialog = page.childFragmentManager.findFragmentByTag("ShareDialogFragment") as DialogFragment?
            dialog?.view != null
        })
        // The expected link combines the server's port with the logged-in user's id.
        val link = "http://127.0.0.1:${server.httpPort()}/web/official?agentId=${Constants.curUserInfo!!.userid}"
        assertEquals(link, dialog!!.requireView().findViewById<TextView>(R.id.tvShareUrl).text.toString())
        // The tap also stores the link in MMKV, which start() emptied.
        assertEquals(link, MMKV.defaultMMKV().getString("EXTENSION_URL", null))

        dialog!!.requireView().findViewById<View>(R.id.rtvShareCopy).performClick()
        val clipboard = main.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The copy button places the link as the first clip item.
        assertEquals(link, clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun loggedOutATaskButtonOpensTheNeedLoginDialogAndSendsNothing() {
        val main = AppDriver.startLoggedOut()
        val page = main.page(tasks = true)
        // Logged out, the list still fills, but only with the placeholder list.
        assertTrue(AppDriver.runUntil { page.tabs().size == 3 && page.button(0, 0) != null })
        // The placeholder rows have recordId 0, unlike the server's rows, which carry today's day
        // number.
        assertEquals(0, page.tasks(0)[0].recordId)
        // Cleared so only events that follow the tap are counted.
        seen.replies.clear()

        page.button(0, 0)!!.performClick()
        assertTrue(AppDriver.runUntil {
            (main.supportFragmentManager.findFragmentByTag("NeedLoginDialog") as DialogFragment?)?.view != null
        })
        // The condition is never met, so this always runs the looper for the full 1500 ms, giving
        // any request time to be answered before the check below.
        AppDriver.runUntil(1500) { false }
        assertEquals(emptyList<BusEvent>(), seen.replies.toList())
        assertFalse(loading(main))
    }
}
