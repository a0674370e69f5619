package com.sd02.dobhallv.xj.fb.fragment

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Observer
import com.sd02.dobhallv.models.GamesconctrlGamesinfoNewEvent
import com.sd02.dobhallv.xj.HomeSportEvent
import com.sd02.dobhallv.xj.fb.adapter.HomeFBNormalMatchTitleNode
import com.sd02.dobhallv.xj.fb.data.FBBalanceBean
import com.sd02.dobhallv.xj.fb.data.getTime
import com.sd02.dobhallv.xj.fb.data.getTimeStr
import com.sd02.dobhallv.xj.fb.net.FBResult
import com.sd02.dobhallv.xj.fb.net.HomeFBPresenter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/** The FB page's requests. */
internal fun createMPresenter(): HomeFBPresenter = HomeFBPresenter()

/** The sports the FB page lists (足球 1, 篮球 2), as the statistics' sport ids. */
internal fun createFieldIdList(): ArrayList<String> = arrayListOf("1", "2")

/**
 * Goes on with the start once the network answered: logs in to the platform. When the page does not
 * know its category yet, that login only asks for it, so the page logs in again once the answer
 * has been handled.
 */
internal suspend fun handleIpInfo(ipInfo: String, fragment: HomeFBFragment) {
    withContext(Dispatchers.Main) {
        EventBus.getDefault().register(FBCategoryWaiter(fragment))
        fragment.loginFB()
    }
}

/** Waits for the FB category's games info once, then logs the page in again. */
internal class FBCategoryWaiter(private val fragment: HomeFBFragment) {
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onGamesInfo(event: GamesconctrlGamesinfoNewEvent) {
        if (event.gamesBean.body?.cid != 1219) return
        EventBus.getDefault().unregister(this)
        // Posted, so that the page has taken its category from the same event first.
        Handler(Looper.getMainLooper()).post { if (fragment.isAdded) fragment.loginFB() }
    }
}

/** Hands the FB wallet to the lobby. */
internal fun createFbBalanceObserver(): Observer<FBResult<FBBalanceBean>> = Observer { result ->
    result.data?.let { HomeSportEvent.fbBalanceEvent.value = it.bl }
}

/** Counts the clocks of the listed matches on, then redraws the visible rows. */
internal suspend fun updateMatchTimes(fragment: HomeFBFragment) {
    val nodes = withContext(Dispatchers.Main) { ArrayList(fragment.sportHomeNormalAdapter.data) }
    nodes.filterIsInstance<HomeFBNormalMatchTitleNode>().forEach { node ->
        node.titleData?.matchListBeans?.forEach { record ->
            record.displayCalculateTime?.let { record.displayTime = getTime(it, getTimeStr(it)) }
        }
    }
    withContext(Dispatchers.Main) { if (fragment.isAdded) fragment.checkUpdateTime() }
}

/** A short message over the page. */
internal fun HomeFBFragment.toast(msg: String?) {
    com.sd02.common.extension.toast(msg)
}
