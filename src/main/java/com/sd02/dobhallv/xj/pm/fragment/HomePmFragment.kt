/*
 * Shows a sports-match home screen with three parts: a grid of rule menus, a horizontal row of
 * sport-type menus and a child match-list fragment. A polling timer and socket pushes keep it
 * current. getGameInfo starts loading through the presenter, and the observers in initObserve
 * chain the sport user, the rule menu and the periodic menu refreshes. refreshRuleMenu rebuilds
 * the sport row, which either picks a sport and switches the child fragment or tells the existing
 * child to refresh. Bus events set gameCategoryId, the request path and the token. The timer stays
 * off while loopEnable is false, and broadcasts from the bound socket service are parsed by
 * ChatMessageReceiver and passed through a main-looper handler to the current list fragment.
 */
package com.sd02.dobhallv.xj.pm.fragment

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.lihang.ShadowLayout
import com.scwang.smartrefresh.header.MaterialHeader
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.sd02.common.event.BusEvent
import com.sd02.common.extension.delayClick
import com.sd02.dobhallv.BuildConfig
import com.sd02.dobhallv.R
import com.sd02.dobhallv.base.MyBaseFragment
import com.sd02.dobhallv.base.isLogin
import com.sd02.dobhallv.config.Constants
import com.sd02.dobhallv.models.AccountInfoInfoEvent
import com.sd02.dobhallv.models.GamesconctrlGamesinfoNewBean
import com.sd02.dobhallv.models.GamesconctrlGamesinfoNewEvent
import com.sd02.dobhallv.models.LoginThirdplatGameBeanV2
import com.sd02.dobhallv.models.LoginThirdplatGameEventV2
import com.sd02.dobhallv.models.RefreshMainPageUserInfoEvent
import com.sd02.dobhallv.net.Api
import com.sd02.dobhallv.xj.BaseOBPBCallBack
import com.sd02.dobhallv.xj.DisplayMetricsUtil
import com.sd02.dobhallv.xj.GsonTools
import com.sd02.dobhallv.xj.ListUtil
import com.sd02.dobhallv.xj.LiveDataBus
import com.sd02.dobhallv.xj.SportUserBean
import com.sd02.dobhallv.xj.UserCache
import com.sd02.dobhallv.xj.pm.adapter.PmHomeRuleMenuAdapter
import com.sd02.dobhallv.xj.pm.adapter.PmHomeTypeMenuAdapter
import com.sd02.dobhallv.xj.pm.data.C103Bean
import com.sd02.dobhallv.xj.pm.data.C105Bean
import com.sd02.dobhallv.xj.pm.data.HomeMenuType
import com.sd02.dobhallv.xj.pm.data.HomePmListOperate
import com.sd02.dobhallv.xj.pm.data.PmMatchListResponse
import com.sd02.dobhallv.xj.pm.data.SportMenuBean
import com.sd02.dobhallv.xj.pm.data.SportUserPreferenceBean
import com.sd02.dobhallv.xj.pm.net.BaseSportCallBack
import com.sd02.dobhallv.xj.pm.net.HomePmPresenter
import com.sd02.dobhallv.xj.pm.net.SportPMRetrofitServiceManager
import com.sd02.dobhallv.xj.pm.net.sendMsgMatch
import com.sd02.dobhallv.xj.webSocket.JWebSocketClient
import com.sd02.dobhallv.xj.webSocket.JWebSocketClientService
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject
import java.util.ArrayList
import java.util.concurrent.TimeUnit

class HomePmFragment : MyBaseFragment() {

    /**
     * Whether the child list is fully expanded; the expand toggle flips it and hands the new value
     * to the current list fragment.
     */
    private var isAllExpand = true

    private var sportRuleAdapter: PmHomeRuleMenuAdapter? = null
    /**
     * Local rule entries from HomeMenuType.pmMenuList; refreshRuleMenu overwrites their title and
     * number from server entries with the same menuType.
     */
    private var sportRuleMenuList: ArrayList<HomeMenuType>? = null
    /**
     * Latest server rule list, cleared and refilled by refreshRuleMenu and searched by
     * refreshSportTypeMenu for the selected rule's sub menus.
     */
    private var sportRuleServerList: ArrayList<SportMenuBean>? = null
    /**
     * Index of the checked rule in sportRuleMenuList; starting at 0 makes the first rule the
     * default.
     */
    private var sportRuleMenuPosition = 0

    private var sportTypeAdapter: PmHomeTypeMenuAdapter? = null
    private var sportTypeMenuList: ArrayList<SportMenuBean.SubListBean>? = null
    /**
     * Index of the checked sport in sportTypeMenuList; null means nothing is selected, which makes
     * refreshSportTypeMenu pick the first sport and switch the child fragment.
     */
    private var sportTypeMenuPosition: Int? = null

    private var mDisposable: Disposable? = null
    /**
     * Polling period in milliseconds, rewritten by startTimerRefreshTask for the current rule
     * before each subscription.
     */
    private var PERIOD: Long = 20 * 1000

    /**
     * Gate for the polling timer: set true when the sport user loads, and false on errors, on
     * pull-to-refresh and when a first token is stored.
     */
    var loopEnable = false

    private var currentMatchFragment: Fragment? = null
    private var collectMatchResponse: PmMatchListResponse? = null

    private var currentSort = 1 // 1:联赛排序, 2:时间排序

    /**
     * Game-info events whose cid differs from this value are ignored by processMessageEvent.
     */
    private val cid = 1218
    /**
     * Stays -1 until a matching game-info event carries a numeric gt; while it is -1, login paths
     * request game info instead of logging in.
     */
    private var gameCategoryId = -1

    /**
     * Allowed field1 values for sport entries, built once on first use by refreshSportTypeMenu.
     */
    private val fieldIdList by lazy { createFieldIdList() }

    private val mPresenter by lazy { HomePmPresenter() }

    override fun getLayoutId(): Int {
        return R.layout.fragment_home_pm
    }

    /**
     * Visibility changes are ignored; polling is started and stopped in onResume and onPause
     * instead.
     */
    override fun onUserVisibilityChanged(isVisible: Boolean) = Unit

    override fun useEventBus(): Boolean {
        return true
    }

    /**
     * Starts and binds the socket service and registers the receiver before building the menus;
     * onDestroyView unbinds the service and unregisters the receiver.
     */
    override fun initView() {
        startJWebSClientService()
        bindService()
        doRegisterReceiver()
        initSportRuleMenu()
        initSportTypeMenu()

        // Each click flips isAllExpand, swaps the label and turns the arrow to 180 degrees when
        // collapsed or 0 when expanded.
        requireView().findViewById<LinearLayout>(R.id.ll_expand)
            .delayClick {
                // 全部展开或收起列表
                if (isAllExpand) {
                    isAllExpand = false
                    requireView().findViewById<TextView>(R.id.tvExpand).text = "展开"
                    requireView().findViewById<ImageView>(R.id.ivExpand).rotation = 180f
                } else {
                    isAllExpand = true
                    requireView().findViewById<TextView>(R.id.tvExpand).text = "收起"
                    requireView().findViewById<ImageView>(R.id.ivExpand).rotation = 0f
                }
                (currentMatchFragment as? HomePmListOperate)?.setListAllExpand(isAllExpand)
            }

        //联赛排序
        requireView().findViewById<TextView>(R.id.tvLeague)
            .delayClick {
                // A click on the sort already active returns early, so the child list is not
                // re-sorted. Otherwise the styles swap: the active label becomes bold in
                // color_303442 and the other becomes normal in color_9399B5.
                if (currentSort == 1) {
                    return@delayClick
                }
                currentSort = 1
                (requireView().findViewById<TextView>(R.id.tvLeague)).setTextColor(
                    ContextCompat.getColor(
                        requireActivity(),
                        R.color.color_303442
                    )
                )
                requireView().findViewById<TextView>(R.id.tvLeague).typeface = Typeface.DEFAULT_BOLD

                requireView().findViewById<TextView>(R.id.tvTime).typeface = Typeface.DEFAULT
                requireView().findViewById<TextView>(R.id.tvTime).setTextColor(
                    ContextCompat.getColor(
                        requireActivity(),
                        R.color.color_9399B5
                    )
                )
                (currentMatchFragment as? HomePmListOperate)?.changeMatchSort(currentSort)
            }
        //时间排序
        requireView().findViewById<TextView>(R.id.tvTime)
            .delayClick {
                if (currentSort == 2) {
                    return@delayClick
                }
                currentSort = 2
                (requireView().findViewById<TextView>(R.id.tvLeague)).setTextColor(
                    ContextCompat.getColor(
                        requireActivity(),
                        R.color.color_9399B5
                    )
                )
                requireView().findViewById<TextView>(R.id.tvTime).typeface = Typeface.DEFAULT_BOLD

                requireView().findViewById<TextView>(R.id.tvLeague).typeface = Typeface.DEFAULT
                requireView().findViewById<TextView>(R.id.tvTime).setTextColor(
                    ContextCompat.getColor(
                        requireActivity(),
                        R.color.color_303442
                    )
                )
                (currentMatchFragment as? HomePmListOperate)?.changeMatchSort(currentSort)
            }

        //系列玩法
        requireView().findViewById<ShadowLayout>(R.id.layout_series)
            ?.delayClick { (currentMatchFragment as? HomePmListOperate)?.showSeriesPopup() }

        //筛选
        requireView().findViewById<LinearLayout>(R.id.llFilter)
            .delayClick {
                // Only HomePmNormalMatchFragment supports filtering; with any other child the
                // click does nothing.
                if (currentMatchFragment is HomePmNormalMatchFragment) {
                    (currentMatchFragment as HomePmNormalMatchFragment).filterClick()
                }
            }
        // Pull-to-refresh stops polling, clears the stored token and shared maps, and reloads; the
        // empty token makes the next third-party login event fetch the sport user again, which
        // re-enables polling. The header closes after 1000 ms whatever the outcome.
        requireView().findViewById<SmartRefreshLayout>(R.id.pm_refresh).run {
            setRefreshHeader(MaterialHeader(requireActivity()))
            setOnRefreshListener {
                loopEnable = false
                UserCache.setPMSportToken("")
                Constants.olBeanArrayMap?.clear()
                Constants.pmPagerPosMap.clear()
                getGameInfo()
                requireView().findViewById<SmartRefreshLayout>(R.id.pm_refresh)
                    .finishRefresh(1000)
            }
        }
    }

    /**
     * Observers are attached before getGameInfo so its responses reach them; until these lists
     * exist, the ?. calls in refreshRuleMenu and refreshSportTypeMenu add nothing.
     */
    override fun initData() {
        initObserve()
        sportTypeMenuList = arrayListOf()
        sportRuleServerList = arrayListOf()

        getGameInfo()
    }

    /**
     * 初始化观察者
     */
    private fun initObserve() {
        // A null or empty result only hides the loading view; otherwise initObserveCoroutine runs
        // on the IO dispatcher within the fragment's lifecycle scope.
        mPresenter?.ipInfoState?.let { ipInfoState ->
            observe(ipInfoState) {
                when {
                    it.isNullOrEmpty() -> {
                        hideActionLoading()
                    }

                    else -> {
                        lifecycleScope.launch(Dispatchers.IO) { initObserveCoroutine(it) }
                    }
                }
            }
        }

        // 获取用户
        mPresenter.sportUserData.observe(this, object : BaseSportCallBack<SportUserBean?>() {
            // A loaded user turns polling on, is cached, triggers the rule-menu request and has
            // its market preference forced to "HK", both on this bean and on the cached one. The
            // timer itself starts later, in refreshRuleMenu, once the menu arrives.
            override fun onSuccess(sportUserBean: SportUserBean?) {
                if (sportUserBean == null) {
                    return
                }
                loopEnable = true
                UserCache.setSportUserBean(sportUserBean)
                mPresenter.getSportMenuInit(sportUserBean.userId)
                sportUserBean.userMarketPrefer = "HK"
                UserCache.getSportUserBean().userMarketPrefer = "HK"
                val sportUserPreferenceBean = SportUserPreferenceBean()
                sportUserPreferenceBean.userMarketPrefer = "HK"
                mPresenter.setUserDefaultPreference(sportUserPreferenceBean)
                // Without a category id, a logged-in user gets a game-info request so that
                // processMessageEvent can resolve gameCategoryId.
                if (gameCategoryId == -1 && isLogin()) {
                    Api.getGamesconctrlGamesinfoNew(cid, BuildConfig.mainAgentId.toInt(), null)
                }
            }

            // A failure resets polling, the token and the odds map, then restarts the whole load
            // through getGameInfo.
            override fun onError(throwable: Throwable?) {
                loopEnable = false
                UserCache.setPMSportToken("")
                Constants.olBeanArrayMap?.clear()
                getGameInfo()
                hideActionLoading()
            }
        })

        // 获取规则玩法
        mPresenter.sportMenuData
            .observe(this, object : BaseOBPBCallBack<List<SportMenuBean>>() {
                // An empty first menu only hides the loading view and keeps the local entries; a
                // non-empty one rebuilds the menus and starts the timer because isRefresh is
                // false.
                override fun onSuccess(ruleMenuList: List<SportMenuBean>) {
                    if (!ListUtil.isNotEmpty(ruleMenuList)) {
                        hideActionLoading()
                    } else {
                        refreshRuleMenu(ruleMenuList, false)
                    }
                }

                // Same reset as a user-load failure, so a failed menu request restarts loading
                // from the beginning.
                override fun onError(error: Throwable?) {
                    loopEnable = false
                    UserCache.setPMSportToken("")
                    Constants.olBeanArrayMap?.clear()
                    getGameInfo()
                    hideActionLoading()
                }
            })

        // 刷新规则玩法
        mPresenter.sportMenuRefreshData
            .observe(this, object : BaseOBPBCallBack<List<SportMenuBean>>() {
                // Periodic refresh results: an empty list is ignored so the current counts stay,
                // errors are ignored, and isRefresh true leaves the running timer alone.
                override fun onSuccess(ruleMenuList: List<SportMenuBean>) {
                    if (ruleMenuList.isEmpty()) {
                        return
                    }
                    refreshRuleMenu(ruleMenuList, true)
                }

                override fun onError(throwable: Throwable?) = Unit
            })
    }

    /**
     * The child fragment gets a wrapper that reads this field on every scroll, so a listener set
     * after the fragment switch still takes effect.
     */
    fun setOnScrollChange(onScrollChange: ((Float) -> kotlin.Unit)?) {
        this.onScrollChange = onScrollChange
    }

    private var onScrollChange: ((Float) -> kotlin.Unit)? = null

    /**
     * With no sports loaded yet, loading is shown and hidden after 3000 ms only if sports have
     * arrived by then.
     */
    override fun onResume() {
        super.onResume()

        if (sportTypeMenuList.isNullOrEmpty()) {
            showActionLoading()
            Handler().postDelayed({
                if (!sportTypeMenuList.isNullOrEmpty()) {
                    hideActionLoading()
                }
            }, 3000)
        }

        // refreshNoDelay asks for a menu refresh at once; startTimerRefreshTask returns without
        // starting while loopEnable is false.
        startTimerRefreshTask(true)
        // With a known category and a logged-in user, the third-party login is repeated, and its
        // event renews the request path and token.
        if (isLogin() && gameCategoryId != -1) {
            Api.loginThirdplatGameV2(gameCategoryId)
        }
    }

    /**
     * Only polling stops here; the receiver stays registered until onDestroyView, so socket pushes
     * still arrive while paused.
     */
    override fun onPause() {
        super.onPause()
        cancelRefreshTimerTask()
    }

    /** initView registers the receiver and binds the service again for a new view. */
    override fun onDestroyView() {
        chatMessageReceiver?.let { requireActivity().unregisterReceiver(it) }
        chatMessageReceiver = null
        requireActivity().unbindService(serviceConnection)
        super.onDestroyView()
    }

    /**
     * Builds the four-column rule grid. A click clears the shared maps, moves the check mark and
     * sets the sport selection to null, so refreshSportTypeMenu picks the first sport of the new
     * rule. The timer is cancelled and restarted because each subscription holds the rule that was
     * current when it started, along with that rule's period.
     */
    private fun initSportRuleMenu() {
        sportRuleAdapter = PmHomeRuleMenuAdapter()
        sportRuleMenuList = HomeMenuType.pmMenuList
        sportRuleAdapter?.setNewInstance(sportRuleMenuList)
        requireView().findViewById<RecyclerView>(R.id.recycler_rule_menu).layoutManager =
            GridLayoutManager(requireActivity(), 4)
        requireView().findViewById<RecyclerView>(R.id.recycler_rule_menu).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.recycler_rule_menu).adapter = sportRuleAdapter
        sportRuleAdapter?.setOnItemClickListener { _: BaseQuickAdapter<*, *>, _: View, position: Int ->
            Constants.olBeanArrayMap?.clear()
            Constants.pmPagerPosMap.clear()
            sportRuleMenuList?.get(sportRuleMenuPosition)?.check = false
            sportRuleMenuPosition = position
            sportRuleMenuList?.get(position)?.check = true
            sportRuleAdapter?.notifyDataSetChanged()
            sportTypeMenuPosition = null
            cancelRefreshTimerTask()
            refreshSportTypeMenu()
            startTimerRefreshTask()
        }
    }

    private fun initSportTypeMenu() {
        requireView().findViewById<RecyclerView>(R.id.recycler_sport_type).layoutManager =
            LinearLayoutManager(requireActivity(), RecyclerView.HORIZONTAL, false)
        sportTypeAdapter = PmHomeTypeMenuAdapter()
        requireView().findViewById<RecyclerView>(R.id.recycler_sport_type).adapter = sportTypeAdapter
        // A click clears the shared maps, moves the check mark to the tapped sport and switches
        // the child fragment to it. While no sport is selected, the elvis return exits before
        // anything changes.
        sportTypeAdapter?.setOnItemClickListener { _, _, position ->
            Constants.olBeanArrayMap?.clear()
            Constants.pmPagerPosMap.clear()
            sportTypeMenuList?.get(
                sportTypeMenuPosition ?: return@setOnItemClickListener
            )?.check = false
            sportTypeMenuPosition = position
            sportTypeMenuList?.get(position)?.check = true
            sportTypeAdapter?.notifyDataSetChanged()
            switchDisplayMatchFragment()
        }

        requireView().findViewById<RecyclerView>(R.id.recycler_sport_type)
            .addItemDecoration(object : RecyclerView.ItemDecoration() {
                override fun getItemOffsets(
                    outRect: Rect,
                    view: View,
                    parent: RecyclerView, state: RecyclerView.State
                ) {
                    super.getItemOffsets(outRect, view, parent, state)
                    //获取当前Item项
                    when (parent.getChildAdapterPosition(view)) {
                        0 -> outRect.set(
                            DisplayMetricsUtil.dip2px(requireActivity(), 14F), 0, 0, 0
                        )

                        sportTypeAdapter?.data!!.size - 1 -> outRect.set(
                            DisplayMetricsUtil.dip2px(requireActivity(), 7F), 0,
                            DisplayMetricsUtil.dip2px(requireActivity(), 14F), 0
                        )

                        else -> outRect.set(
                            DisplayMetricsUtil.dip2px(requireActivity(), 7F), 0, 0, 0
                        )
                    }
                }
            })
    }

    /**
     * Asks the presenter for the balance of the cached sport user; without a cached user nothing
     * is requested.
     */
    private fun getAmount() {
        if (UserCache.getSportUserBean() != null) {
            if (mPresenter != null) mPresenter.getSportAmount(UserCache.getSportUserBean().userId)
        }
    }

    /**
     * 设置左侧规则玩法列表及其对应的数量
     */
    private fun refreshRuleMenu(ruleMenuList: List<SportMenuBean>, isRefresh: Boolean) {
        // Each local rule takes the server name when one is present and the server count as its
        // number, or "0" when there is no match. For example, a server TODAY entry with count 12
        // gives "12", and a rule missing from the server gives "0".
        sportRuleServerList?.clear()
        sportRuleServerList?.addAll(ruleMenuList)
        sportRuleMenuList?.forEach {
            val menuBean = ruleMenuList.find { bean -> bean.menuType == it.menuType }
            menuBean?.menuName?.let { name ->
                it.title = name
            }
            it.number = menuBean?.count?.toString() ?: "0"
        }
        sportRuleAdapter?.notifyDataSetChanged()
        refreshSportTypeMenu()
        // Only the first load starts the timer; refreshes arrive from a timer that is already
        // running.
        if (!isRefresh) {
            startTimerRefreshTask()
        }
    }

    /**
     * 刷新当前规则玩法下的球类菜单，尽量保留原先选中的球类
     */
    private fun refreshSportTypeMenu() {
        // Remembers the menuId of the current sport (index 0 when none is selected) before the
        // list is cleared, so the same sport can be checked again after the rebuild.
        val sportTypeMenuId =
            if (sportTypeMenuList?.size ?: 0 > 0) {
                sportTypeMenuList?.get(sportTypeMenuPosition ?: 0)?.menuId
            } else {
                null
            }
        sportTypeMenuList?.clear()
        sportRuleServerList?.find { it.menuType == sportRuleMenuList?.get(sportRuleMenuPosition)?.menuType }
            ?.let { ruleMenu ->
                ruleMenu.subList?.forEach {
                    // Keeps only sub entries with a positive count and an allowed field1. For
                    // example, if B was selected in [A, B, C] and the rebuilt list is [A, C, B],
                    // then B is checked and the position becomes 2.
                    if (it.count > 0 && fieldIdList.contains(it.field1)) {
                        it.check = sportTypeMenuId != null && it.menuId == sportTypeMenuId
                        sportTypeMenuList?.add(it)
                    }
                }
            }
        // The chosen sport may stand elsewhere in the rebuilt list, or be gone: the position follows
        // it (null when it is gone, so the first sport is picked below).
        if (sportTypeMenuPosition != null) {
            sportTypeMenuPosition = sportTypeMenuList?.indexOfFirst { it.check }?.takeIf { it >= 0 }
        }
        when {
            // With no selection (first load, right after a rule switch or when the chosen sport is
            // gone), the first sport is picked and the fragment is switched. Otherwise the existing
            // list fragment refreshes its matches.
            sportTypeMenuPosition == null && (sportTypeMenuList?.size ?: 0) != 0 -> {
                sportTypeMenuList?.get(0)?.check = true
                sportTypeMenuPosition = 0
                switchDisplayMatchFragment()
            }

            currentMatchFragment is HomePmNormalMatchFragment -> {
                (currentMatchFragment as HomePmNormalMatchFragment).refreshMatchListInterval()
            }
        }

        // The adapter receives the rebuilt list only after the selection has been settled, so the
        // check marks it draws match sportTypeMenuPosition.
        sportTypeAdapter?.setList(sportTypeMenuList)
    }

    /**
     * 切换展示赛事列表
     */
    private fun switchDisplayMatchFragment() {
        // Shows the child list for the checked rule and sport (index 0 when no sport is set) and
        // routes its scroll callback to onScrollChange.
        val transaction = childFragmentManager.beginTransaction()
        sportRuleMenuList?.get(sportRuleMenuPosition)?.let { ruleMenu ->
            sportTypeMenuList?.get(sportTypeMenuPosition ?: 0)?.let { typeMenu ->
                showNormalMatchFragment(transaction, ruleMenu, typeMenu)
                (currentMatchFragment as HomePmListOperate).setOnScrollChange {
                    onScrollChange?.invoke(it)
                }
            }
        }
    }

    /**
     * 普通玩法 常规赛事列表
     */
    private fun showNormalMatchFragment(
        transaction: FragmentTransaction,
        ruleMenu: HomeMenuType,
        typeMenu: SportMenuBean.SubListBean
    ) {
        // One child fragment with the tag "HomePmNormalMatchFragment" is reused. A new one gets
        // setData with false and is added; an existing one gets true and is shown. In the
        // callback, true hides the series button; false shows it only when Constants.MSERIESLIST
        // has entries and writes their count.
        val fragment = getNormalMatchFragment()
        currentMatchFragment = when {
            fragment == null -> HomePmNormalMatchFragment().apply {
                setData(ruleMenu, typeMenu, false) {
                    if (it) {
                        this@HomePmFragment.requireView().findViewById<ShadowLayout>(R.id.layout_series).visibility =
                            View.GONE
                    } else {
                        this@HomePmFragment.requireView().findViewById<ShadowLayout>(R.id.layout_series).visibility =
                            if (Constants.MSERIESLIST?.isNotEmpty() == true) View.VISIBLE else View.GONE
                        this@HomePmFragment.requireView().findViewById<TextView>(R.id.tvSeriesNum).text =
                            (Constants.MSERIESLIST?.size ?: 0).toString()
                    }
                }
                transaction.add(
                    R.id.container_match_list,
                    this,
                    "HomePmNormalMatchFragment"
                )
            }


            else -> fragment.apply {
                setData(ruleMenu, typeMenu, true) {
                    if (it) {
                        this@HomePmFragment.requireView().findViewById<ShadowLayout>(R.id.layout_series).visibility =
                            View.GONE
                    } else {
                        this@HomePmFragment.requireView().findViewById<ShadowLayout>(R.id.layout_series).visibility =
                            if (Constants.MSERIESLIST?.isNotEmpty() == true) View.VISIBLE else View.GONE
                        this@HomePmFragment.requireView().findViewById<TextView>(R.id.tvSeriesNum).text =
                            (Constants.MSERIESLIST?.size ?: 0).toString()
                    }
                }
                transaction.show(this)
            }
        }
        // commit schedules the transaction, so the child is attached after the current main-thread
        // work instead of immediately.
        transaction.commit()
    }

    private fun getNormalMatchFragment() = childFragmentManager.findFragmentByTag(
        "HomePmNormalMatchFragment"
    ) as HomePmNormalMatchFragment?

    private fun timerRefreshTask(
        ruleMenu: HomeMenuType,
        fragment: HomePmFragment,
    ): (Long) -> kotlin.Unit =
        tick@{ _: Long ->
            if (!fragment.loopEnable) {
                fragment.cancelRefreshTimerTask()
                return@tick
            }
            // BOWLING, TODAY, MORNING and KUSHIKATSU reload the match list; COLLECT and CHAMPION
            // use the collect-list refresh; any other rule type does nothing on a tick.
            when (ruleMenu.menuType) {
                HomeMenuType.BOWLING.menuType,
                HomeMenuType.TODAY.menuType,
                HomeMenuType.MORNING.menuType,
                HomeMenuType.KUSHIKATSU.menuType -> {
                    mPresenter.refreshMatchList(ruleMenu)
                }

                HomeMenuType.COLLECT.menuType -> {
                    mPresenter.refreshCollectMatchList(ruleMenu)
                }

                HomeMenuType.CHAMPION.menuType -> {
                    mPresenter.refreshCollectMatchList(ruleMenu)
                }
            }
        }

    /**
     * 按当前规则玩法的刷新周期开启定时刷新任务
     */
    private fun startTimerRefreshTask(refreshNoDelay: Boolean = false) {
        if (!loopEnable) {
            cancelRefreshTimerTask()
            return
        }
        sportRuleMenuList?.get(sportRuleMenuPosition)?.let { ruleMenu ->
            PERIOD = when (ruleMenu.menuType) {
                HomeMenuType.BOWLING.menuType,
                HomeMenuType.TODAY.menuType -> {
                    6 * 1000
                }

                HomeMenuType.MORNING.menuType,
                HomeMenuType.KUSHIKATSU.menuType -> 20 * 1000

                HomeMenuType.CHAMPION.menuType -> {
                    6 * 1000
                }

                else -> 20 * 1000
            }
            // Disposing the previous subscription first keeps one timer at most.
            cancelRefreshTimerTask()
            if (refreshNoDelay) {
                // The immediate menu refresh is skipped for CHAMPION and when no sport user is
                // cached.
                if (UserCache.getSportUserBean() != null && ruleMenu.menuType != HomeMenuType.CHAMPION.menuType) {
                    mPresenter.getSportMenuRefresh(UserCache.getSportUserBean().userId)
                }
            }
            // Ticks are delivered on the main thread, so the tick closure can touch the presenter
            // and fragment state directly.
            mDisposable =
                Observable.interval(PERIOD, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(timerRefreshTask(ruleMenu, this))
        }
    }

    private fun cancelRefreshTimerTask() {
        // Disposing only an active subscription and then dropping the reference makes repeated
        // calls harmless.
        if (mDisposable != null && !mDisposable!!.isDisposed) {
            mDisposable!!.dispose()
            mDisposable = null
        }
    }

    //pm Socket
    private var jWebSClientService: JWebSocketClientService? = null
    private var jWebSocketClient: JWebSocketClient? = null
    /**
     * Caches the binder, service and client when the bind completes; until then the 99 message
     * returns early because jWebSClientService is null. A disconnect leaves these references
     * unchanged.
     */
    private val serviceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            jWebSocketClientBinder = service as JWebSocketClientService.JWebSocketClientBinder
            jWebSClientService = jWebSocketClientBinder!!.service
            jWebSocketClient = jWebSClientService!!.client
        }

        override fun onServiceDisconnected(name: ComponentName?) {}
    }

    //开启服务
    private fun startJWebSClientService() {
        // The service is started as well as bound, so unbindService in onDestroyView does not by
        // itself stop it.
        val intent = Intent(requireActivity(), JWebSocketClientService::class.java)
        requireActivity().startService(intent)
    }

    //绑定服务
    private var jWebSocketClientBinder: JWebSocketClientService.JWebSocketClientBinder? = null
    private var chatMessageReceiver: ChatMessageReceiver? = null

    private fun bindService() {
        val bindIntent = Intent(requireActivity(), JWebSocketClientService::class.java)
        // BIND_AUTO_CREATE creates the service for the binding if it is not already running.
        requireActivity().bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE)
    }

    private fun doRegisterReceiver() {
        // The callback runs on the main looper, which LiveData's value setter in the 105 branch
        // requires. isMatchListPage is true only for TODAY, BOWLING, MORNING and COLLECT; bet and
        // odds pushes are ignored on other rules.
        val handler: Handler =
            SocketHandler(Looper.getMainLooper(), Handler.Callback {
                val isMatchListPage =
                    (sportRuleMenuList?.get(sportRuleMenuPosition)?.menuType == HomeMenuType.TODAY.menuType) or (sportRuleMenuList?.get(
                        sportRuleMenuPosition
                    )?.menuType == HomeMenuType.BOWLING.menuType) or (sportRuleMenuList?.get(
                        sportRuleMenuPosition
                    )?.menuType == HomeMenuType.MORNING.menuType) or (sportRuleMenuList?.get(
                        sportRuleMenuPosition
                    )?.menuType == HomeMenuType.COLLECT.menuType)
                when (it.what) {
                    // Sends the current child's full match list through the socket service; it is
                    // skipped when there is no list child or no bound service.
                    99 -> {
                        val operate =
                            (currentMatchFragment as? HomePmListOperate) ?: return@Callback true
                        sendMsgMatch(
                            jWebSClientService ?: return@Callback true,
                            operate.totalMatchList
                        )
                    }

                    103 -> {
                        when {
                            isMatchListPage -> {
                                val bean = it.obj as C103Bean
                                val operate =
                                    (currentMatchFragment as? HomePmListOperate) ?: return@Callback true
                                operate.handleBetUpdate(
                                    bean
                                )
                            }
                        }
                    }

                    105 -> {
                        when {
                            isMatchListPage -> {
                                val bean = it.obj as C105Bean
                                // Each odds entry is posted on a LiveDataBus channel keyed by its
                                // oid, so observers of that oid receive it.
                                bean.cd.hls?.forEach { hlsBean ->
                                    hlsBean.ol?.forEach { olBean ->
                                        LiveDataBus.get().with(olBean.oid).value = olBean
                                    }
                                }
                            }
                        }
                    }
                }
                // Returning true marks every message as handled by this callback.
                true
            })
        chatMessageReceiver = ChatMessageReceiver(handler)
        // The receiver listens only for this action, and RECEIVER_NOT_EXPORTED keeps broadcasts
        // from other apps out.
        val filter = IntentFilter("com.xinji.sport.content")
        ContextCompat.registerReceiver(
            requireActivity(),
            chatMessageReceiver,
            filter,
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    /**
     * Turns broadcasts into handler messages: a "sendMsg" type becomes what 99 at once, and any
     * other intent's message text is parsed later on an idle pass.
     */
    class ChatMessageReceiver(handler: Handler) :
        BroadcastReceiver() {
        /**
         * The handler is on the main looper, so the handler callback always runs on the main
         * thread, whichever thread sends the messages.
         */
        private var socketHandler: Handler? = handler

        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.getStringExtra("type") == "sendMsg") {
                val msg = socketHandler?.obtainMessage()
                msg?.what = 99
                socketHandler?.sendMessage(msg!!)
            } else {
                val message = intent?.getStringExtra("message")
                // The JSON is parsed when the receiving thread's queue goes idle. Returning false
                // at the end removes the idle handler after one run. A message that is not JSON is
                // dropped.
                Looper.myQueue().addIdleHandler {
                    val json = try {
                        JSONObject(message ?: return@addIdleHandler false)
                    } catch (e: JSONException) {
                        return@addIdleHandler false
                    }
                    val cmd = json.opt("cmd")
                    when {
                        cmd == "C101" -> {

                        }

                        cmd == "C102" -> {

                        }

                        // C103 and C105 payloads are converted to beans and sent as what 103 and
                        // 105; the other commands listed lead to no message.
                        cmd == "C103" -> {
                            val bean =
                                GsonTools.changeGsonToBean(
                                    message,
                                    C103Bean::class.java
                                )
                            val msg = socketHandler?.obtainMessage()
                            msg?.what = 103
                            msg?.obj = bean
                            socketHandler?.sendMessage(msg!!)
                        }

                        cmd == "C105" -> {
                            val bean =
                                GsonTools.changeGsonToBean(
                                    message,
                                    C105Bean::class.java
                                )
                            val msg = socketHandler?.obtainMessage()
                            msg?.what = 105
                            msg?.obj = bean
                            socketHandler?.sendMessage(msg!!)
                        }

                        cmd == "C303" -> {

                        }

                        cmd == "C109" -> {

                        }
                    }
                    false
                }
            }
        }
    }

    /**
     * Returns -1 until a matching game-info event has been handled.
     */
    fun getCategoryId(): Int {
        return gameCategoryId
    }

    /**
     * Logs in directly when the category is known, otherwise requests game info for a logged-in
     * user; with neither condition met, nothing happens.
     */
    fun loginPm() {
        if (gameCategoryId != -1) {
            Api.loginThirdplatGameV2(gameCategoryId)
        } else if (isLogin()) {
            Api.getGamesconctrlGamesinfoNew(cid, BuildConfig.mainAgentId.toInt(), null)
        }
    }

    /**
     * Shows loading, which the ipInfoState observer or the menu and error observers hide later.
     */
    private fun getGameInfo() {
        showActionLoading()
        mPresenter.sendRequestWithOkHttp()
    }

    override fun processMessageEvent(busEvent: BusEvent) {
        if (busEvent is GamesconctrlGamesinfoNewEvent) {
            // Events for another cid are ignored. Otherwise the list entry with the same cid
            // provides gt as an integer, for example "38" gives 38; a missing or non-numeric gt
            // returns without changing gameCategoryId.
            val gameCid =
                (busEvent.gamesBean.body as GamesconctrlGamesinfoNewBean?)?.cid
            if (cid != gameCid) {
                return
            }
            gameCategoryId =
                (busEvent.gamesBean.body as GamesconctrlGamesinfoNewBean?)?.list?.find { it.cid == gameCid }?.gt?.toIntOrNull()
                    ?: return
        } else if (busEvent is LoginThirdplatGameEventV2) {
            // Nothing changes unless imgDomain is non-empty and bg_game_url is present. The
            // request path is set before the image domain, so a missing URL leaves both unchanged.
            val bean = busEvent.gameBean.body as LoginThirdplatGameBeanV2?
            if (bean?.imgDomain.isNullOrEmpty()) {
                return
            }
            SportPMRetrofitServiceManager.getInstance().setRequestPath(bean?.bg_game_url ?: return)
            Constants.IMAGE_SPORT_URL_PM = bean?.imgDomain ?: Constants.IMAGE_SPORT_URL_PM
            // With no stored token, polling stops, the token is stored and the sport user is
            // fetched; that user's success turns polling back on. With a token already stored,
            // only the token is replaced.
            if (UserCache.getPMSportToken().isNullOrEmpty()) {
                loopEnable = false
                UserCache.setPMSportToken(bean?.token)
                mPresenter.getSportUser()
            } else {
                UserCache.setPMSportToken(bean?.token)
            }
            getAmount()
        } else if (busEvent is AccountInfoInfoEvent) {

        } else if (busEvent is RefreshMainPageUserInfoEvent) {
            // Requests game info again without checking the login state.
            Api.getGamesconctrlGamesinfoNew(cid, BuildConfig.mainAgentId.toInt(), null)
        }
    }

    companion object {
        fun newInstance(): HomePmFragment {
            return HomePmFragment()
        }
    }

    /**
     * A plain Handler subclass, so the callback passed to it runs on the given looper.
     */
    private class SocketHandler(looper: Looper, callback: Handler.Callback) :
        Handler(looper, callback)
}
