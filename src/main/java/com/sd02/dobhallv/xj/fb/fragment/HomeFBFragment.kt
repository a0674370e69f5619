/*
 * Drives a sports match list screen: it logs into a third-party sports service, loads per-menu
 * statistics, then pages match rows into a grouped, expandable RecyclerView and lets the user
 * place single or combined bets. Control runs from initData's first presenter request through
 * processMessageEvent, where the login token is stored, to getFbStatistical. Its observer fills
 * the top menu and sport chips and requests the first list page, and the list observers group rows
 * by lg.na into title nodes. An Rx interval, started by timeLoop only while loopEnable is true,
 * re-requests statistics and then reloads every loaded row, while a Handler ticks every second to
 * update match times. Bet selections live in the shared Constants.FBMSERIESLIST map, and the
 * presenter's LiveData results open the bet popups.
 */
package com.sd02.dobhallv.xj.fb.fragment

import android.graphics.Rect
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ethanhua.skeleton.Skeleton
import com.ethanhua.skeleton.SkeletonScreen
import com.lihang.ShadowLayout
import com.lxj.xpopup.XPopup
import com.scwang.smartrefresh.header.MaterialHeader
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.sd02.common.event.BusEvent
import com.sd02.common.extension.delayClick
import com.sd02.dobhallv.BuildConfig
import com.sd02.dobhallv.MainActivity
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
import com.sd02.dobhallv.xj.DisplayMetricsUtil
import com.sd02.dobhallv.xj.HomeSportEvent
import com.sd02.dobhallv.xj.ListUtil
import com.sd02.dobhallv.xj.LiveDataBus
import com.sd02.dobhallv.xj.StringUtils
import com.sd02.dobhallv.xj.UserCache
import com.sd02.dobhallv.xj.XSingleClickListener
import com.sd02.dobhallv.xj.fb.activity.FBGameFilterActivity
import com.sd02.dobhallv.xj.fb.activity.FBMatchDetailActivity
import com.sd02.dobhallv.xj.fb.adapter.FBSportHomeProAdapter
import com.sd02.dobhallv.xj.fb.adapter.HomeFBNormalListAdapter
import com.sd02.dobhallv.xj.fb.adapter.HomeFBNormalMatchChildProvider
import com.sd02.dobhallv.xj.fb.adapter.HomeFBNormalMatchTitleNode
import com.sd02.dobhallv.xj.fb.adapter.HomeFbMenuAdapter
import com.sd02.dobhallv.xj.fb.data.FBBetMatchBean
import com.sd02.dobhallv.xj.fb.data.FBBetMatchInfoBean
import com.sd02.dobhallv.xj.fb.data.FBBetMatchRequest
import com.sd02.dobhallv.xj.fb.data.FBHomeListBean
import com.sd02.dobhallv.xj.fb.data.FBSeriesMutiBean
import com.sd02.dobhallv.xj.fb.data.FBSportMatchParentBean
import com.sd02.dobhallv.xj.fb.data.FBStatisticalBean
import com.sd02.dobhallv.xj.fb.data.FBTime
import com.sd02.dobhallv.xj.fb.data.HomeFbMenuBean
import com.sd02.dobhallv.xj.fb.data.SeriesPassRequest
import com.sd02.dobhallv.xj.fb.data.SinglePassBean
import com.sd02.dobhallv.xj.fb.data.SinglePassRequest
import com.sd02.dobhallv.xj.fb.data.SportChampionClickBean
import com.sd02.dobhallv.xj.fb.data.getTime
import com.sd02.dobhallv.xj.fb.data.getTimeStr
import com.sd02.dobhallv.xj.fb.net.SportFBRetrofitServiceManager
import com.sd02.dobhallv.xj.fb.util.BaseFBSportCallBack
import com.sd02.dobhallv.xj.fb.util.ScreenInfoUtils
import com.sd02.dobhallv.xj.fb.view.FBSportSeriesBetStatePopup
import com.sd02.dobhallv.xj.fb.view.FBSportSeriesPopup
import com.sd02.dobhallv.xj.fb.view.FBSportSingleBetPopup
import com.sd02.dobhallv.xj.fb.view.FBSportSingleBetStatePopup
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Overrides the MyBaseFragment hooks initView, initData, getLayoutId, processMessageEvent and
 * useEventBus; the layout is fragment_fb_main_sport.
 */
class HomeFBFragment : MyBaseFragment() {
    /**
     * Placeholder rows bound over revMatch in initView; hidden once statistics or a list response
     * arrive.
     */
    var skeleton: SkeletonScreen? = null
    var hotSkeleton: SkeletonScreen? = null

    private var mFBSportSingleBetPopup: FBSportSingleBetPopup? = null
    private var fbSportSeriesPopup: FBSportSeriesPopup? = null

    private var mFBBetMatchInfoBean: FBBetMatchInfoBean? = null
    private var betSingleBean: FBBetMatchBean? = null
    private var betSeriesBean: FBBetMatchBean? = null
    private var betStatePopup: FBSportSingleBetStatePopup? = null
    private var betSeriesStatePopup: FBSportSeriesBetStatePopup? = null

    /**
     * Every row loaded since the last page-1 or refresh response, in arrival order; onlyRefreshUI
     * regroups from it, and its size sets the row count of the periodic refresh request.
     */
    private var mFBsportTotalMatchList: ArrayList<FBHomeListBean.RecordsBean>? = null

    /**
     * Rows of the latest list response only; cleared at the start of each bindUIData.
     */
    private var mFBsportMatchListData: ArrayList<FBHomeListBean.RecordsBean>? = null
    /**
     * Rows grouped by lg.na. LinkedHashMap keeps keys in the order each value first appears, so
     * title nodes follow the server's row order. Example: rows with lg.na A, B, A give keys A then
     * B, with two rows under A.
     */
    private var mFBMatchHashMap: LinkedHashMap<String, List<FBHomeListBean.RecordsBean>>? = null
    /**
     * Subscription of the Rx interval that re-requests statistics; timeLoop and onPause dispose
     * it.
     */
    private var mDisposable: Disposable? = null

    /**
     * sid of the selected sport chip, sent with list and screen requests.
     */
    private var sportId = 0

    /**
     * Created on first use by createMPresenter; every network call goes through it and results
     * come back on its LiveData fields.
     */
    internal val mPresenter by lazy { createMPresenter();}
    /**
     * League filter from FBGameFilterActivity; an empty list is sent as is with every list
     * request.
     */
    private var leagueIds: ArrayList<Int>? = null
    /**
     * Next page to request. bindUIData raises it after a full page, and menu, chip, sort and
     * filter changes reset it to 1 so the next response replaces the list.
     */
    private var pageNum = 1
    /**
     * Sort code, 1 or 2, set by the tvLeague and tvTime buttons; menu and chip changes still
     * request with 1.
     */
    private var currentSort = 1
    /**
     * Menu type of the selected top menu entry (3, 1, 4 or 2 from initTopMenu); timeLoop also
     * handles 7, which gets a longer period and no refresh requests.
     */
    private var type = 3
    /**
     * Interval length in milliseconds; timeLoop overwrites it from type before each subscription.
     */
    private var PERIOD: Long = 20000L
    /**
     * Gate for timeLoop: while false, timeLoop only disposes the interval. Set true after
     * statistics load, false on pull-to-refresh and on a first login.
     */
    internal var loopEnable = false
    /**
     * Page size; a response with fewer rows turns load-more off.
     */
    private var size = 20

    /**
     * Restarts the periodic statistics refresh. Any running interval is disposed first, so at most
     * one subscription is held. Observable.interval first emits after one PERIOD, so
     * refreshNoDelay adds one immediate request. Each result reaches the fbStatisticalRefreshData
     * observer, which reloads the whole list. No request is sent without a stored token or while
     * type is 7.
     */
    private fun timeLoop(refreshNoDelay: Boolean = false) {
        // Disabled: drop the running interval and stop.
        if (!loopEnable) {
            if (mDisposable != null) {
                if (!mDisposable!!.isDisposed) {
                    mDisposable!!.dispose()
                    mDisposable = null
                }
            }

            return
        }
        // Type 7 gives 100000 ms; every other type, listed or not, gives 6000 ms.
        PERIOD = when (type) {
            1 -> 6000
            3, 4 -> 6000
            7 -> 100000
            else -> 6000
        }
        if (mDisposable != null) {
            if (!mDisposable!!.isDisposed) {
                mDisposable!!.dispose()
                mDisposable = null
            }
        }
        // Example: onResume calls timeLoop(true) with type 3 and a token set, so statistics are
        // fetched now and then every 6000 ms.
        if ((refreshNoDelay == true) && UserCache.getFBSportToken() != null && type != 7)
            mPresenter.getFbStatisticalRefresh()
        mDisposable = Observable.interval(PERIOD, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).subscribe {
                // Token and type are read on each tick, so a later switch to type 7 stops requests
                // without a restart, while the interval keeps ticking at its old period.
                if (UserCache.getFBSportToken() != null && type != 7)
                    mPresenter.getFbStatisticalRefresh()
            }
    }

    /**
     * Builds the four top menu entries with types 3, 1, 4 and 2 and a click handler that switches
     * menu type. Names and counts stay as set here until notifyTopMenu copies des and tc from the
     * statistics response onto the entries of matching type.
     */
    private fun initTopMenu() {
        fbMenuBeans = ArrayList()
        fbMenuBeans?.apply {
            add(HomeFbMenuBean("今日", "0", true, 3))
        }
        fbMenuBeans?.add(HomeFbMenuBean("滚球", "0", false, type = 1))
        fbMenuBeans?.add(HomeFbMenuBean("早盘", "0", false, type = 4))
        fbMenuBeans?.add(HomeFbMenuBean("串关", "0", false, type = 2))

        homeFbMenuAdapter = HomeFbMenuAdapter(
            R.layout.item_pm_home_rule_menu,
            fbMenuBeans
        )
        // Four columns, one per menu entry.
        requireView().findViewById<RecyclerView>(R.id.recTopMenu).layoutManager =
            GridLayoutManager(requireActivity(), 4)
        requireView().findViewById<RecyclerView>(R.id.recTopMenu).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.recTopMenu).adapter = homeFbMenuAdapter

        // Switches the top menu: clears the shared option and pager maps, moves the check mark,
        // makes the entry's SlBean current, rebuilds the sport chips from it and reloads page 1
        // for the first chip. A click on the checked entry does nothing.
        homeFbMenuAdapter?.setOnItemClickListener { _, _, position ->
            if (mTopMenu == position)
                return@setOnItemClickListener

            // Both shared maps are cleared on every menu or chip change and on pull-to-refresh.
            Constants.opBeanArrayMap?.clear()
            Constants.fbPagerPosMap?.clear()
            homeFbMenuAdapter?.data?.get(mTopMenu)?.isCheck = false
            homeFbMenuAdapter?.data?.get(position)?.isCheck = true

            mTopMenu = position
            homeFbMenuAdapter?.notifyDataSetChanged()
            val sportMenuBean = homeFbMenuAdapter?.data?.get(position)?.sportMenuBean
            // A new menu always starts on its first chip and with all groups expanded.
            mCurrProIndex = 0
            isAllExpand = true
            // The menu type is copied onto the SlBean because dealFBWithMatchList stamps it on
            // every row and the list observers test it. If statistics have not arrived,
            // sportMenuBean is null, addFBProItem(null) empties the chips and no request is sent.
            sportMenuBean?.menuType = homeFbMenuAdapter?.data?.get(position)?.type!!

            mCurrFBSportMenuBean = sportMenuBean
            addFBProItem(sportMenuBean)
            mFBSportHomeProAdapter?.notifyDataSetChanged()

            pageNum = 1
            type = fbMenuBeans?.get(position)?.type ?: 3

            //更新玩法
            if ((mFBSportProItems?.size ?: 0) > mCurrProIndex) {
                // Sent only when the new menu has at least one chip; the league filter is cleared
                // and sort 1 is requested whatever currentSort holds.
                sportId = mFBSportProItems?.get(mCurrProIndex)?.sid!!
                mPresenter.getFBSportScreen(type, sportId)
                leagueIds?.clear()
                mPresenter.getFBList(
                    pageNum,
                    1,
                    sportMenuBean?.menuType!!,
                    mFBSportProItems?.get(mCurrProIndex)?.sid!!,
                    size, leagueIds
                )
            }
        }
    }

    private var fbMenuBeans: ArrayList<HomeFbMenuBean>? = null
    /**
     * Index into mFBSportProItems of the checked chip; addFBProItem checks the chip at this index.
     */
    private var mCurrProIndex = 0
    /**
     * SlBean of the selected menu entry. notifyTopMenu sets it once from the first type 3 entry it
     * sees, and menu clicks replace it. Its menuType decides whether list responses are bound.
     */
    private var mCurrFBSportMenuBean: FBStatisticalBean.SlBean? = null
    private var homeFbMenuAdapter: HomeFbMenuAdapter? = null
    /**
     * Position in fbMenuBeans of the checked entry.
     */
    private var mTopMenu = 0

    /**
     * Chips shown in rcvPro, refilled by addFBProItem and read at mCurrProIndex for the sid.
     */
    private var mFBSportProItems: ArrayList<FBStatisticalBean.SlBean.SslBean>? = null
    private var mFBSportHomeProAdapter: FBSportHomeProAdapter? = null

    private var fbSportMenuList: ArrayList<FBStatisticalBean.SlBean>? = null

    /**
     * Handler on the looper of the thread that runs initView; carries the one-second match-time
     * tick.
     */
    private var calculateTimeHandler: Handler? = null
    private var calculateTimeRunnable: Runnable? = null

    internal lateinit var sportHomeNormalAdapter: HomeFBNormalListAdapter
    /**
     * Expansion state given to new title nodes in bindUIData; toggled by llExpand and reset to
     * true on a menu change.
     */
    private var isAllExpand = true

    /**
     * Wires the views: top menu, bet callbacks and empty containers first, then the chip strip,
     * the match list with its skeleton, the refresh layout, the filter and sort buttons and the
     * chip click handler. initFbList runs before the chip adapter is created, so mFBSportProItems
     * is already a list when it is passed in.
     */
    override fun initView() {
        calculateTimeHandler = Handler(Looper.myLooper()!!)

        initTopMenu()
        setCallBack()
        initFbList()
        // Toggles every group at once: the label and arrow flip, the adapter expands or collapses
        // all nodes, then onlyRefreshUI rebuilds the nodes from all loaded rows.
        delayClick(requireView().findViewById<LinearLayout>(R.id.llExpand)) {
            if (isAllExpand) {
                isAllExpand = false
                requireView().findViewById<TextView>(R.id.tvExpand).text = "展开"
                requireView().findViewById<ImageView>(R.id.ivExpand).rotation = 180f
            } else {
                isAllExpand = true
                requireView().findViewById<TextView>(R.id.tvExpand).text = "收起"
                requireView().findViewById<ImageView>(R.id.ivExpand).rotation = 0f
            }
            sportHomeNormalAdapter.expandOrCollapseAllNodes(isAllExpand)
            onlyRefreshUI()
        }

        mFBSportHomeProAdapter = FBSportHomeProAdapter(R.layout.item_sport_pro, mFBSportProItems)
        requireView().findViewById<RecyclerView>(R.id.rcvPro).layoutManager =
            LinearLayoutManager(requireActivity(), LinearLayoutManager.HORIZONTAL, false)

        requireView().findViewById<RecyclerView>(R.id.rcvPro).adapter = mFBSportHomeProAdapter

        requireView().findViewById<RecyclerView>(R.id.rcvPro)
            .addItemDecoration(object : RecyclerView.ItemDecoration() {
                // Chip spacing: the first chip gets a 14dp left inset, the last 7dp left and 14dp
                // right, the others 7dp left. A lone chip is position 0 and takes only the 14dp
                // left inset, because the first test wins.
                override fun getItemOffsets(
                    outRect: Rect,
                    view: View,
                    parent: RecyclerView,
                    state: RecyclerView.State
                ) {
                    super.getItemOffsets(outRect, view, parent, state)
                    if (parent.getChildAdapterPosition(view) == 0)
                        outRect.set(DisplayMetricsUtil.dip2px(requireActivity(), 14f), 0, 0, 0)
                    else {
                        if (parent.getChildAdapterPosition(view) == mFBSportHomeProAdapter?.data!!.size - 1)
                            outRect.set(
                                DisplayMetricsUtil.dip2px(requireActivity(), 7f),
                                0,
                                DisplayMetricsUtil.dip2px(requireActivity(), 14f),
                                0
                            )
                        else
                            outRect.set(DisplayMetricsUtil.dip2px(requireActivity(), 7f), 0, 0, 0)
                    }
                }
            })

        requireView().findViewById<RecyclerView>(R.id.revMatch)?.run {
            layoutManager = LinearLayoutManager(requireActivity(), LinearLayoutManager.VERTICAL, false)
        }


        sportHomeNormalAdapter = HomeFBNormalListAdapter(this, this)
        // Stable ids let RecyclerView keep item views across notifyDataSetChanged; this depends on
        // the ids the adapter returns.
        sportHomeNormalAdapter.setHasStableIds(true)

        requireView().findViewById<RecyclerView>(R.id.revMatch).adapter = sportHomeNormalAdapter
        requireView().findViewById<RecyclerView>(R.id.revMatch)?.setHasFixedSize(true)
        // Ten rows of item_sport_today_skeleton, without shimmer, stand in for the list until
        // skeleton.hide() runs in the statistics or list observers.
        skeleton = Skeleton.bind(requireView().findViewById<RecyclerView>(R.id.revMatch))
            .adapter(sportHomeNormalAdapter)
            .shimmer(false)
            .load(R.layout.item_sport_today_skeleton)
            .count(10)
            .show()
        initListener()
        requireView().findViewById<SmartRefreshLayout>(R.id.srlSport)
            ?.setRefreshHeader(MaterialHeader(requireActivity()))

        // Pull-to-refresh restarts the whole chain. The interval is gated off, and the token is
        // emptied so the next LoginThirdplatGameEventV2 counts as a first login and reloads
        // statistics. The shared option maps are cleared before the first request is sent again.
        requireView().findViewById<SmartRefreshLayout>(R.id.srlSport)?.setOnRefreshListener {
            loopEnable = false
            UserCache.setFBSportToken("")
            Constants.opBeanArrayMap?.clear()
            Constants.fbPagerPosMap?.clear()
            getGameInfo()
        }
        // Loads pageNum, which bindUIData already advanced after the last full page.
        requireView().findViewById<SmartRefreshLayout>(R.id.srlSport)?.setOnLoadMoreListener {
            refreshSportList()
        }

        requireView().findViewById<LinearLayout>(R.id.llFilter)
            .setOnClickListener(object : XSingleClickListener() {
                override fun onSingleClick(v: View?) {
                    // Nothing opens until a menu SlBean is current; the chosen leagues come back
                    // through fbGameSelectEvent to handleGameSelect.
                    mCurrFBSportMenuBean?.run {
                        FBGameFilterActivity.go(
                            requireActivity(),
                            this.ty,
                            leagueIds ?: ArrayList()
                        )
                    }
                }
            })

        requireView().findViewById<TextView>(R.id.tvLeague)
            .setOnClickListener(object : XSingleClickListener() {
                override fun onSingleClick(v: View?) {
                    // Sort 1 is already active, so the reload is skipped.
                    if (currentSort == 1) return

                    currentSort = 1
                    requireView().findViewById<TextView>(R.id.tvLeague).setTextColor(
                        ContextCompat.getColor(
                            requireActivity(),
                            R.color.color_303442
                        )
                    )
                    requireView().findViewById<TextView>(R.id.tvLeague)
                        .typeface = Typeface.DEFAULT_BOLD
                    requireView().findViewById<TextView>(R.id.tvTime)
                        .typeface = Typeface.DEFAULT
                    requireView().findViewById<TextView>(R.id.tvTime).setTextColor(
                        ContextCompat.getColor(
                            requireActivity(),
                            R.color.color_9399B5
                        )
                    )
                    // Back to page 1 so bindUIData replaces the list with the newly sorted rows.
                    pageNum = 1
                    refreshSportList()
                }
            })

        requireView().findViewById<TextView>(R.id.tvTime)
            .setOnClickListener(object : XSingleClickListener() {
                override fun onSingleClick(v: View?) {
                    // Mirrors the tvLeague handler with the highlight swapped and sort 2.
                    if (currentSort == 2) return
                    currentSort = 2
                    requireView().findViewById<TextView>(R.id.tvLeague).setTextColor(
                        ContextCompat.getColor(
                            requireActivity(),
                            R.color.color_9399B5
                        )
                    )
                    requireView().findViewById<TextView>(R.id.tvTime)
                        .typeface = Typeface.DEFAULT_BOLD
                    requireView().findViewById<TextView>(R.id.tvLeague)
                        .typeface = Typeface.DEFAULT
                    requireView().findViewById<TextView>(R.id.tvTime).setTextColor(
                        ContextCompat.getColor(
                            requireActivity(),
                            R.color.color_303442
                        )
                    )

                    pageNum = 1
                    refreshSportList()
                }
            })

        //选择某项运动
        mFBSportHomeProAdapter?.setOnItemClickListener { adapter, view, position ->
            if ((mFBSportProItems?.size ?: 0) <= mCurrProIndex)
                return@setOnItemClickListener
            // Chip click: the shared maps are cleared, the old chip is unchecked and the clicked
            // one checked. Then page 1 of the new sid is requested with sort 1 and the current
            // type and filter.
            showActionLoading()
            Constants.fbPagerPosMap?.clear()
            Constants.opBeanArrayMap?.clear()

            mFBSportProItems?.get(mCurrProIndex)?.isCheck = false

            mCurrProIndex = position
            sportId = mFBSportProItems?.get(position)?.sid!!

            mFBSportProItems?.get(position)?.isCheck = true

            mFBSportHomeProAdapter?.notifyDataSetChanged()

            pageNum = 1
            mPresenter.getFBList(
                pageNum,
                1,
                type,
                mFBSportProItems?.get(mCurrProIndex)?.sid!!,
                size, leagueIds
            )
        }
    }

    /**
     * Shows the selection count and the confirm bar. Both branches of the when come down to:
     * visible when FBMSERIESLIST holds at least one entry, gone when it is empty. Example: 0
     * entries show 0 and hide the bar; 3 entries show 3 and keep it visible.
     */
    private fun notifyView() {
        requireView().findViewById<TextView>(R.id.tvSeriesNum)?.text =
            Constants.FBMSERIESLIST?.size.toString()

        when (Constants.FBMSERIESLIST?.size) {
            in 1 until 2 -> requireView().findViewById<ShadowLayout>(R.id.layout_series)
                ?.visibility = View.VISIBLE
            else ->
                if (Constants.FBMSERIESLIST.isNullOrEmpty())
                    requireView().findViewById<ShadowLayout>(R.id.layout_series)?.visibility =
                        View.GONE
                else
                    requireView().findViewById<ShadowLayout>(R.id.layout_series)?.visibility =
                        View.VISIBLE
        }
    }

    /**
     * Registers the confirm bar click and the bus observers for bet selection, balance, match
     * detail and clear-all events.
     */
    private fun setCallBack() {

        //注单确认
        requireView().findViewById<ShadowLayout>(R.id.layout_series)
            ?.setOnClickListener(object : XSingleClickListener() {
                override fun onSingleClick(v: View?) {
                    // Two or more selections go to the combined bet check, otherwise the stored
                    // selection goes to the single bet check. Each selection sends market id,
                    // match id and type, and the result reaches fbMutiBetMatchsData or
                    // fbBetMatchsData.
                    if (Constants.FBMSERIESLIST.size > 1) {
                        val request = FBBetMatchRequest()
                        val list = java.util.ArrayList<FBBetMatchRequest.BetMatchMarketListBean>()
                        Constants.FBMSERIESLIST.values.forEach {
                            val bms = FBBetMatchRequest.BetMatchMarketListBean()
                            bms.marketId = it.marketId
                            bms.matchId = it.matchId
                            bms.type = it.type
                            list.add(bms)
                        }
                        request.betMatchMarketList = list
                        request.setIsSelectSeries(true)
                        showActionLoading()
                        mPresenter.betMutiMatch(request)
                    } else {
                        val request = FBBetMatchRequest()
                        val list = java.util.ArrayList<FBBetMatchRequest.BetMatchMarketListBean>()
                        Constants.FBMSERIESLIST.let {
                            if (Constants.FBMSERIESLIST.valueAt(0) == null)
                                return@let
                            // Kept in mFBBetMatchInfoBean because the single bet popup and its
                            // state popup read it later.
                            mFBBetMatchInfoBean = Constants.FBMSERIESLIST.valueAt(0)
                            val bms = FBBetMatchRequest.BetMatchMarketListBean()
                            bms.marketId = mFBBetMatchInfoBean?.marketId
                            bms.matchId = mFBBetMatchInfoBean?.matchId
                            bms.type = mFBBetMatchInfoBean?.type
                            list.add(bms)
                        }
                        request.betMatchMarketList = list
                        request.setIsSelectSeries(false)
                        showActionLoading()
                        mPresenter.betSingleMatch(request)
                    }
                }
            })

        // Toggles a selection keyed by the marketId string. Nothing changes unless the activity is
        // a MainActivity whose needLogin() returns false.
        observe(HomeSportEvent.onFBSeriesBetEvent) {
            if ((mActivity as? MainActivity)?.needLogin() != false)
                return@observe
            // Example: tapping market 5 adds key "5" and the bar shows 1; tapping it again removes
            // the key and hides the bar.
            if (Constants.FBMSERIESLIST.containsKey(it.marketId.toString()))
                Constants.FBMSERIESLIST.remove(it.marketId.toString())
            else
                Constants.FBMSERIESLIST[it.marketId.toString()] = it

            notifyView()
        }

        observe(HomeSportEvent.fbBalanceRefreshEvent) {
            mPresenter.getFBBalance()
        }

        // A direct single bet bypasses FBMSERIESLIST; the event bean is kept in
        // mFBBetMatchInfoBean for the popups.
        observe(HomeSportEvent.onFBNormalBetEvent) {
            if ((mActivity as? MainActivity)?.needLogin() != false)
                return@observe
            val request = FBBetMatchRequest()
            val list = java.util.ArrayList<FBBetMatchRequest.BetMatchMarketListBean>()
            mFBBetMatchInfoBean = it
            val bms = FBBetMatchRequest.BetMatchMarketListBean()
            bms.marketId = it.marketId
            bms.matchId = it.matchId
            bms.type = it.type
            list.add(bms)
            request.betMatchMarketList = list
            request.setIsSelectSeries(false)
            showActionLoading()
            mPresenter.betSingleMatch(request)
        }

        observe(HomeSportEvent.onFBDetailEvent) {
            // Passes the fragment's current type, and goMatchDetail adds gameCategoryId.
            goMatchDetail(it, type)
        }

        //清空所有滚球串关的注单
        observe(HomeSportEvent.fbSeriesClearAllEvent) {
            seriesCleanAll()
        }
    }

    /**
     * Copies the statistics response onto the top menu. For each menu entry, every SlBean whose ty
     * equals its type becomes its sportMenuBean and supplies its name (des) and count (tc). The
     * first ty 3 SlBean seen while no menu bean is current becomes current, sets type 3 and builds
     * its chips; later calls keep the current bean and chips. Example: a response with ty 1, 3 and
     * 4 updates three entries and leaves the type 2 entry unchanged.
     */
    private fun notifyTopMenu(t: List<FBStatisticalBean.SlBean>?) {
        fbSportMenuList?.clear()
        fbSportMenuList?.addAll(t!!)
        for (i in 0 until (fbMenuBeans?.size!!)) {
            val bean = fbMenuBeans?.get(i)
            for (j in 0 until t?.size!!) {
                val jbean = t?.get(j)
                if (bean?.type == jbean?.ty) {
                    if (jbean?.ty == 3)
                        if (mCurrFBSportMenuBean == null) {
                            jbean?.menuType = 3
                            mCurrFBSportMenuBean = jbean
                            type = 3
                            addFBProItem(jbean)
                        }
                    bean?.sportMenuBean = jbean
                    bean?.name = jbean?.des
                    bean?.number = jbean?.tc.toString()
                }
            }
        }

        homeFbMenuAdapter?.notifyDataSetChanged()
        mFBSportHomeProAdapter?.notifyDataSetChanged()
    }

    /**
     * Drops every bet selection, hides the confirm bar and redraws the match list.
     */
    private fun seriesCleanAll() {
        requireView().findViewById<ShadowLayout>(R.id.layout_series)?.visibility = View.GONE
        Constants.FBMSERIESLIST?.clear()
        sportHomeNormalAdapter.notifyDataSetChanged()
    }

    /**
     * Adds one list response to the screen. Page 1 or a refresh first clears both the loaded rows
     * and the adapter; other pages append. Each row gets an FBTime from sid and mc and a display
     * time before grouping, and new title nodes take isAllExpand. With refresh false, a full page
     * advances pageNum and keeps load-more on, and a short page turns it off; a refresh leaves
     * paging alone.
     */
    private fun bindUIData(list: FBHomeListBean, refresh: Boolean) {
        // The league map holds only this response's rows. Earlier pages already sit in the adapter
        // as nodes (onlyRefreshUI groups all loaded rows again).
        mFBMatchHashMap?.clear()
        mFBsportMatchListData?.clear()
        mFBsportMatchListData?.addAll(list.records)

        // Example: size 20 and pageNum 2 with refresh false appends; pageNum 1 or any refresh
        // replaces the list.
        if (pageNum == 1 || refresh) {
            mFBsportTotalMatchList?.clear()
            sportHomeNormalAdapter.data.clear()
        }
        mFBsportTotalMatchList?.addAll(list?.records!!)
        mFBsportMatchListData?.forEachIndexed { _, it ->
            val fbTime = FBTime(it.sid, it.mc)
            it.displayCalculateTime = fbTime
            it.displayTime = getTime(fbTime, getTimeStr(fbTime))
            dealFBWithMatchList(it)
        }

        var nodeList = ArrayList<HomeFBNormalMatchTitleNode>()
        mFBMatchHashMap?.entries?.forEach {
            var fbNormalMatchParentBean = FBSportMatchParentBean()
            fbNormalMatchParentBean.title = it.key
            fbNormalMatchParentBean.matchListBeans = it.value

            val fbMatchNode = HomeFBNormalMatchTitleNode(fbNormalMatchParentBean)
            fbMatchNode.isExpanded = isAllExpand
            nodeList.add(fbMatchNode)
        }

        // A league whose rows span two pages gets one title node per page here; onlyRefreshUI
        // regroups them into one.
        sportHomeNormalAdapter.addData(nodeList)
        if (!refresh) {
            // Example: 20 rows with size 20 move pageNum from 1 to 2 and allow load-more; 13 rows
            // turn it off.
            if (list?.records!!.size >= size) {
                pageNum++
                requireView().findViewById<SmartRefreshLayout>(R.id.srlSport).setEnableLoadMore(true)
            } else
                requireView().findViewById<SmartRefreshLayout>(R.id.srlSport).setEnableLoadMore(false)
        }
        // Restarted so the one-second tick runs over the rebuilt rows.
        startMatchTimer()
    }

    /**
     * Rebuilds all title nodes from mFBsportTotalMatchList without a request, takes expansion from
     * the adapter's isAllExpand, then replaces the adapter data.
     */
    private fun onlyRefreshUI() {
        // The league map is grouped again from every loaded row, so rows of earlier pages stay.
        mFBMatchHashMap?.clear()
        mFBsportTotalMatchList?.forEach { dealFBWithMatchList(it) }

        var list = ArrayList<HomeFBNormalMatchTitleNode>()
        mFBMatchHashMap?.entries?.forEach {
            var fbNormalMatchParentBean = FBSportMatchParentBean()
            fbNormalMatchParentBean.title = it.key
            fbNormalMatchParentBean.matchListBeans = it.value

            val fbMatchNode = HomeFBNormalMatchTitleNode(fbNormalMatchParentBean)
            fbMatchNode.isExpanded = sportHomeNormalAdapter.isAllExpand
            list.add(fbMatchNode)
        }
        sportHomeNormalAdapter.data.clear()
        sportHomeNormalAdapter.addData(list)
        startMatchTimer()
    }

    /**
     * Stamps the current menu type on the row and appends the row to the mFBMatchHashMap list
     * under lg.na, creating that list on first use; a current menu bean is required.
     */
    private fun dealFBWithMatchList(it: FBHomeListBean.RecordsBean) {
        it.menuType = mCurrFBSportMenuBean?.menuType!!
        var ms = (mFBMatchHashMap?.get((it.lg.na)) as? ArrayList) ?: ArrayList()
        ms.add(it)
        mFBMatchHashMap?.put((it.lg.na), ms)
    }

    /**
     * Runs updateMatchTimes every second. Each run starts it in an IO coroutine and then reposts
     * whatever calculateTimeRunnable holds. Because stopMatchTimer removes the old runnable before
     * the new one is stored, only one chain stays queued. The first run comes 1000 ms after the
     * call.
     */
    private fun startMatchTimer() {
        stopMatchTimer()
        val runnable = Runnable {
            GlobalScope.launch(Dispatchers.IO) {
                updateMatchTimes(this@HomeFBFragment)
            }
            calculateTimeHandler?.postDelayed(calculateTimeRunnable ?: return@Runnable, 1000)
        }
        calculateTimeRunnable = runnable
        calculateTimeHandler?.postDelayed(runnable, 1000)
    }

    /**
     * Updates times only on visible child rows, and only while the list is idle and not in layout,
     * so ticks during a scroll change nothing. The range includes the last visible position: first
     * 3 and last 7 give indices 3 to 7. Rows whose displayCalculateTime is null are skipped.
     */
    internal fun checkUpdateTime() {
        if (mActivity == null || mActivity!!.isFinishing) return
        val lm = requireView().findViewById<RecyclerView>(R.id.revMatch).layoutManager
                as? LinearLayoutManager ?: return
        val first = lm.findFirstVisibleItemPosition()
        val last = lm.findLastVisibleItemPosition() + 1
        for (index in first until last) {
            val holder = requireView().findViewById<RecyclerView>(R.id.revMatch)
                .findViewHolderForAdapterPosition(index)
            if (holder != null && !requireView().findViewById<RecyclerView>(R.id.revMatch)
                    .isComputingLayout && requireView().findViewById<RecyclerView>(R.id.revMatch)
                    ?.scrollState == RecyclerView.SCROLL_STATE_IDLE
            ) {
                if (holder is HomeFBNormalMatchChildProvider.NormalListChildViewHolder) {
                    val item = (holder.itemData)
                        ?.childData
                        ?.displayCalculateTime ?: continue

                    holder.updateTime()
                }
            }
        }
    }

    /**
     * Before the first startMatchTimer no runnable is stored and this does nothing.
     */
    private fun stopMatchTimer() {
        calculateTimeHandler?.removeCallbacks(calculateTimeRunnable ?: return)
    }

    /**
     * Only the time tick stops here; the statistics interval stops in onPause.
     */
    override fun onDetach() {
        super.onDetach()
        stopMatchTimer()
    }

    private fun goMatchDetail(recordsBean: FBHomeListBean.RecordsBean, type: Int) {
        FBMatchDetailActivity.go(requireActivity(), gameCategoryId, type, recordsBean)
    }

    /**
     * Stops the statistics interval while paused; onResume restarts it through timeLoop(true).
     */
    override fun onPause() {
        super.onPause()
        if (mDisposable != null) {
            if (!mDisposable!!.isDisposed) {
                mDisposable!!.dispose()
                mDisposable = null
            }
        }
    }

    /**
     * Refills the chips from itemBean.ssl, keeping only entries with c above 0 whose sid string is
     * in fieldIdList, all unchecked, then checks the one at mCurrProIndex if it exists. A null or
     * empty ssl leaves no chips. Example: sids 1 (c 5), 2 (c 0) and 3 (c 2) with fieldIdList
     * holding 1 and 3 give chips 1 and 3, and index 0 checks chip 1.
     */
    private fun addFBProItem(itemBean: FBStatisticalBean.SlBean?) {
        mFBSportProItems?.clear()
        if (ListUtil.isNotEmpty(itemBean?.ssl)) {
            for (i in 0 until itemBean?.ssl!!.size) {
                val bean = itemBean?.ssl!![i]
                if (bean.c > 0 && fieldIdList.contains(bean.sid.toString())) {
                    bean.isCheck = false
                    mFBSportProItems?.add(bean)
                }
            }
            if ((mFBSportProItems?.size ?: 0) > mCurrProIndex)
                mFBSportProItems?.get(mCurrProIndex)?.isCheck = true
        }
    }

    /**
     * Allowed sids as strings, built once on first use by createFieldIdList.
     */
    private val fieldIdList: ArrayList<String> by lazy { createFieldIdList() }

    /**
     * Registers the presenter observers, with this fragment as owner, that carry each network
     * result into the screen. Statistics lead to the first list page and the interval, and
     * refreshed statistics lead to a full list refresh. Bet checks open the bet popups, and placed
     * bets open the state popups.
     */
    private fun initObserve() {
        observe(HomeSportEvent.fbGameSelectEvent) {
            handleGameSelect(it)
        }

        mPresenter.ipInfoState?.let { liveData ->
            observe(liveData) { ipInfo ->
                if (ipInfo.isEmpty()) {
                    // An empty result only ends the loading state.
                    hideActionLoading()
                    return@observe
                }

                lifecycleScope.launch(Dispatchers.IO) {
                    handleIpInfo(ipInfo, this@HomeFBFragment)
                }
            }
        }

        mPresenter.fbBalanceData?.let { liveData ->
            liveData.observe(this, createFbBalanceObserver())
        }

        // First statistics response: fills menus and chips, starts the interval without an
        // immediate refresh and requests page 1 of the current chip with sort 1. While
        // gameCategoryId is still -1 and the user is logged in, game info is requested so
        // processMessageEvent can set it.
        mPresenter.fbStatisticalData.observe(this, object : BaseFBSportCallBack<FBStatisticalBean>() {
            override fun onSuccess(t: FBStatisticalBean?) {
                skeleton?.hide()
                hotSkeleton?.hide()
                if (t == null) return
                notifyTopMenu(t.sl)
                mFBSportHomeProAdapter?.notifyDataSetChanged()
                pageNum = 1
                if ((mFBSportProItems?.size ?: 0) > mCurrProIndex)
                    sportId = mFBSportProItems?.get(mCurrProIndex)?.sid!!

                mPresenter.getFBSportScreen(type, sportId)
                loopEnable = true
                // loopEnable was set just before, so this subscribes; the first tick comes after
                // PERIOD.
                timeLoop()

                if ((mFBSportProItems?.size ?: 0) > mCurrProIndex) {
                    mPresenter.getFBList(
                        pageNum,
                        1,
                        type,
                        mFBSportProItems?.get(mCurrProIndex)?.sid!!,
                        size,
                        leagueIds
                    )
                }

                if (gameCategoryId == -1 && isLogin())
                    Api.getGamesconctrlGamesinfoNew(cid, BuildConfig.mainAgentId.toInt(), null)
            }

            override fun onError(throwable: Throwable?) {}
        })


        // Periodic statistics: updates menu names and counts, then requests page 1 with a size
        // equal to every row loaded so far, so one response replaces the whole list. An empty sl
        // changes nothing. Example: 45 rows over three pages are refreshed as one page of 45.
        mPresenter.fbStatisticalRefreshData.observe(
            this,
            object : BaseFBSportCallBack<FBStatisticalBean>() {
                override fun onSuccess(t: FBStatisticalBean?) {
                    if (!ListUtil.isNotEmpty(t?.sl)) return
                    notifyTopMenu(t?.sl)
                    mFBSportHomeProAdapter?.notifyDataSetChanged()
                    if ((mFBSportProItems?.size ?: 0) > mCurrProIndex)
                        mPresenter.getFBListRefresh(
                            1,
                            currentSort,
                            type,
                            mFBSportProItems?.get(mCurrProIndex)?.sid!!,
                            mFBsportTotalMatchList?.size!!,
                            leagueIds
                        )
                }

                override fun onError(throwable: Throwable?) {}
            })

        // Paged list result. Only menu types 3, 1, 4 and 2 are bound; any other value, or no
        // current menu bean, leaves the list as it is.
        mPresenter.fbListData.observe(this, object : BaseFBSportCallBack<FBHomeListBean>() {
            override fun onSuccess(t: FBHomeListBean?) {
                hideActionLoading()
                requireView().findViewById<SmartRefreshLayout>(R.id.srlSport)?.finishRefresh()
                requireView().findViewById<SmartRefreshLayout>(R.id.srlSport)?.finishLoadMore()
                skeleton?.hide()
                if(t == null) return
                if (mCurrFBSportMenuBean?.menuType == 3 || mCurrFBSportMenuBean?.menuType == 1 || mCurrFBSportMenuBean?.menuType == 4 || mCurrFBSportMenuBean?.menuType == 2) {
                    sportHomeNormalAdapter.refreshMenuType(type)
                    bindUIData(t, false)
                } else return
            }

            override fun onError(throwable: Throwable?) {
                hideActionLoading()
                requireView().findViewById<SmartRefreshLayout>(R.id.srlSport)?.finishRefresh()
                requireView().findViewById<SmartRefreshLayout>(R.id.srlSport)?.finishLoadMore()
            }
        })

        mPresenter.fbListRefreshData.observe(
            this,
            object : BaseFBSportCallBack<FBHomeListBean>() {
                // Refresh result: the list is replaced first. Unless the menu type is 7 or the
                // list is busy, the first two options of the leading markets are then set on
                // LiveDataBus under a key of the option id followed by ty, so an observer of that
                // key receives the new option.
                override fun onSuccess(t: FBHomeListBean?) {
                    hideActionLoading()
                    requireView().findViewById<SmartRefreshLayout>(R.id.srlSport)?.finishRefresh()
                    requireView().findViewById<SmartRefreshLayout>(R.id.srlSport)?.finishLoadMore()
                    t?.let {
                        bindUIData(it, true)

                        if (mCurrFBSportMenuBean?.menuType == 7) return
                        if (requireView().findViewById<RecyclerView>(R.id.revMatch).isComputingLayout ||
                            requireView().findViewById<RecyclerView>(R.id.revMatch)
                                ?.scrollState != RecyclerView.SCROLL_STATE_IDLE
                        ) return

                        for (i in 0 until it.records.size) {
                            val marketGroups = it.records[i].mg
                            if (ListUtil.isNotEmpty(marketGroups)) {
                                val firstGroup = marketGroups[0]
                                if (marketGroups.size > 1 && ListUtil.isNotEmpty(marketGroups[1].mks) && marketGroups[1].mks[0].op.size > 1) {
                                    // The second market group is read only when it exists and its
                                    // first market holds at least two options.
                                    val market = marketGroups[1].mks[0]
                                    val firstOption = market.op[0]
                                    val secondOption = market.op[1]
                                    firstOption.setId(market.getId())
                                    secondOption.setId(market.getId())

                                    LiveDataBus.get()
                                        .with(
                                            "" +
                                                    firstOption.getId() + firstOption.getTy(),
                                            FBHomeListBean.RecordsBean.MgBean.MksBean.OpBean::class.java
                                        )
                                        .setValue(firstOption)

                                    LiveDataBus.get()
                                        .with(
                                            "" +
                                                    secondOption.getId() + secondOption.getTy(),
                                            FBHomeListBean.RecordsBean.MgBean.MksBean.OpBean::class.java
                                        )
                                        .setValue(secondOption)
                                }

                                // The first market group's first market is read only when it
                                // holds at least two options. Each option takes the market id
                                // before its key is built.
                                if (!ListUtil.isNotEmpty(firstGroup.mks) || firstGroup.mks[0].op.size < 2) continue
                                val market = firstGroup.mks[0]
                                val firstOption = market.op[0]
                                val secondOption = market.op[1]
                                firstOption.setId(market.getId())
                                secondOption.setId(market.getId())

                                LiveDataBus.get()
                                    .with(
                                        "" + firstOption.getId() + firstOption.getTy(),
                                        FBHomeListBean.RecordsBean.MgBean.MksBean.OpBean::class.java
                                    )
                                    .setValue(firstOption)

                                LiveDataBus.get()
                                    .with(
                                        "" +
                                                secondOption.getId() + secondOption.getTy(),
                                        FBHomeListBean.RecordsBean.MgBean.MksBean.OpBean::class.java
                                    )
                                    .setValue(secondOption)
                            }
                        }
                    }
                }

                override fun onError(throwable: Throwable?) {
                    hideActionLoading()
                    requireView().findViewById<SmartRefreshLayout>(R.id.srlSport)?.finishRefresh()
                    requireView().findViewById<SmartRefreshLayout>(R.id.srlSport)?.finishLoadMore()
                }
            })

        // A bet check for a single selection opens the single bet popup.
        mPresenter.fbBetMatchsData.observe(
            this,
            object : BaseFBSportCallBack<FBBetMatchBean>() {
                override fun onSuccess(t: FBBetMatchBean?) {
                    hideActionLoading()
                    confirmSingleBet(t)
                }

                override fun onError(throwable: Throwable?) {
                    hideActionLoading()
                }
            })

        // Combined bet check; on failure loginFB runs.
        mPresenter.fbMutiBetMatchsData.observe(this, object : BaseFBSportCallBack<FBBetMatchBean>() {
            override fun onSuccess(t: FBBetMatchBean?) {
                hideActionLoading()
                confirmSeriesBet(t)
            }

            override fun onError(throwable: Throwable?) {
                hideActionLoading()
                loginFB()
            }
        })

        // Combined bet placed: closes the combined popup, reloads the balance and shows the
        // combined state popup.
        mPresenter.seriesPassData.observe(
            this,
            object : BaseFBSportCallBack<List<SinglePassBean>>() {
                override fun onSuccess(t: List<SinglePassBean>?) {
                    hideActionLoading()
                    com.sd02.common.extension.toast("投注成功")
                    fbSportSeriesPopup?.dismiss()
                    mPresenter.getFBBalance()
                    showSeriesBetStatePopup()
                }

                override fun onError(throwable: Throwable?) {
                    hideActionLoading()
                    toast(throwable?.message)
                }
            })

        // Single bet placed: closes the single popup, reloads the balance and shows the single
        // state popup.
        mPresenter.singlePassData.observe(
            this,
            object : BaseFBSportCallBack<List<SinglePassBean>>() {
                override fun onSuccess(t: List<SinglePassBean>?) {
                    hideActionLoading()
                    com.sd02.common.extension.toast("投注成功")
                    mFBSportSingleBetPopup?.dismiss()
                    mPresenter.getFBBalance()
                    showSingleBetStatePopup()
                }

                override fun onError(throwable: Throwable?) {
                    hideActionLoading()
                    toast(throwable?.message)
                }
            })
    }

    /**
     * Creates the empty containers the callbacks fill; code reading them uses ?., so while they
     * are still null that code skips its work.
     */
    private fun initFbList() {
        fbSportMenuList = ArrayList()
        mFBSportProItems = ArrayList()
        mFBMatchHashMap = LinkedHashMap()
        mFBsportTotalMatchList = ArrayList()
        mFBsportMatchListData = ArrayList()
        leagueIds = ArrayList()
    }

    /**
     * Opens the single bet popup for a checked bet after calling loginFB; a null result does
     * nothing. Its bet callback sends a SinglePassRequest with one stake and one option whose odds
     * come from the first bms entry, and the result reaches singlePassData. Closing the popup logs
     * out of the third-party game.
     */
    private fun confirmSingleBet(t: FBBetMatchBean?) {
        if (t != null) {
            loginFB()
            mFBSportSingleBetPopup =
                XPopup.Builder(getContext()).dismissOnBackPressed(true).dismissOnTouchOutside(true)
                    .maxWidth(ScreenInfoUtils.getScreenWidth(getContext()))
                    .asCustom(
                        FBSportSingleBetPopup(
                            requireActivity(),
                            t,
                            mFBBetMatchInfoBean,
                            this
                        ),
                    ).show() as FBSportSingleBetPopup
            mFBSportSingleBetPopup?.setOnBetClickListener(object :
                FBSportSingleBetPopup.OnBetClickListener {
                override fun bet(
                    money: String,
                    mFBBetMatchInfoBean: FBBetMatchInfoBean,
                    mSportMatchBean: FBBetMatchBean
                ) {
                    showActionLoading()
                    // Kept so the state popup and its bet-again action can reuse it.
                    betSingleBean = mSportMatchBean
                    val request = SinglePassRequest()
                    val list = ArrayList<SinglePassRequest.SingleBetListBean>()
                    val sls = SinglePassRequest.SingleBetListBean()
                    // money is converted with StringUtils.formatStringToInt; oddsChange and
                    // oddsFormat are fixed values.
                    sls.unitStake = StringUtils.formatStringToInt(money)
                    sls.oddsChange = 1
                    val bms = ArrayList<SinglePassRequest.SingleBetListBean.BetOptionListBean>()
                    val option = SinglePassRequest.SingleBetListBean.BetOptionListBean()
                    option.marketId = mFBBetMatchInfoBean.marketId
                    option.optionType = mFBBetMatchInfoBean.type
                    option.oddsFormat = 2
                    option.odds = mSportMatchBean.bms[0].op.od
                    bms.add(option)
                    sls.betOptionList = bms
                    list.add(sls)
                    request.singleBetList = list
                    mPresenter.singlePass(request)
                }

                override fun onBetChampion(
                    money: String,
                    mSportChampionClickBean: SportChampionClickBean
                ) {

                }

                override fun onDismiss() {
                    Api.logoutThirdplatGame()
                }
            })
        }
    }

    /**
     * Handles the combined bet check. A non-empty sos opens the combined popup. Otherwise options
     * without an op are dropped; if any remain the single bet popup opens for them, else all
     * selections are cleared and the user is prompted.
     */
    private fun confirmSeriesBet(t: FBBetMatchBean?) {
        if (t != null) {
            loginFB()
            //显示串关view
            if (ListUtil.isNotEmpty(t.sos)) {
                fbSportSeriesPopup =
                    XPopup.Builder(getContext()).dismissOnTouchOutside(true)
                        .dismissOnBackPressed(true)
                        .maxWidth(ScreenInfoUtils.getScreenWidth(getContext()))
                        .asCustom(
                            FBSportSeriesPopup(
                                requireActivity(),
                                t,
                                this
                            ),
                        ).show() as FBSportSeriesPopup
                fbSportSeriesPopup?.setOnSeriesClearMatchListener(object :
                    FBSportSeriesPopup.OnSeriesClearMatchListener {
                    override fun onSeriesClean() {
                        seriesCleanAll()
                    }

                    override fun onBet(
                        totalPrice: Double,
                        sportMatchLastBean: List<FBSeriesMutiBean>?
                    ) {
                        showActionLoading()
                        betSeriesBean = t
                        val request = SeriesPassRequest()
                        val list = ArrayList<SeriesPassRequest.BetMultipleDataBean>()
                        val blist = ArrayList<SeriesPassRequest.BetOptionListBean>()

                        // itemType 2 entries with a positive single price become stake rows (sn
                        // and unit stake), and itemType 1 entries with an op become option rows
                        // with market id, type and odds. Other entries are ignored. Example: one
                        // priced itemType 2 entry and three itemType 1 entries give one stake row
                        // and three options.
                        sportMatchLastBean?.forEach {
                            if (it.itemType == 2) {
                                if (it.sos.getSinglePrice() > 0) {
                                    val stake = SeriesPassRequest.BetMultipleDataBean()
                                    stake.oddsChange = 1
                                    stake.seriesValue = it.sos.sn
                                    stake.unitStake = it.sos.singlePrice
                                    list.add(stake)
                                }
                            } else if (it.itemType == 1) {
                                if (it.getBms().op != null) {
                                    val option = SeriesPassRequest.BetOptionListBean()
                                    option.marketId = it.getBms().mid
                                    option.optionType = it.getBms().op.ty
                                    option.odds = it.getBms().op.od
                                    option.oddsFormat = 2
                                    blist.add(option)
                                }
                            }
                        }

                        request.betMultipleData = list
                        request.betOptionList = blist
                        mPresenter.seriesPass(request)
                    }

                    override fun onDismiss() {
                        Api.logoutThirdplatGame()
                    }

                })
            } else {
                if (ListUtil.isNotEmpty(t.bms)) {
                    // Walks backwards so that removeAt does not shift entries not yet visited.
                    // Each kept entry takes its selection from FBMSERIESLIST by its market id. The
                    // last one written is the lowest kept index.
                    for (j in t.bms.size - 1 downTo 0) {
                        if (t.bms[j].op == null)
                            t.bms.removeAt(j)
                        else
                            mFBBetMatchInfoBean = Constants.FBMSERIESLIST[t.bms[j].mid.toString()]
                    }
                }
                // The pruned result goes to the single bet popup.
                if (ListUtil.isNotEmpty(t.bms))
                    confirmSingleBet(t)
                else {
                    seriesCleanAll()
                    toast("请重新选择投注项")
                }
            }
        }
    }

    /**
     * Applies the league filter from FBGameFilterActivity and reloads from page 1. An empty choice
     * changes nothing, so the previous filter stays.
     */
    private fun handleGameSelect(chooseList: ArrayList<Int>) {
        if (chooseList.size > 0) {
            requireView().findViewById<ImageView>(R.id.ivFilter)
                ?.setImageResource(R.mipmap.icon_sport_filter_white)
            pageNum = 1
            leagueIds?.clear()
            leagueIds?.addAll(chooseList)
            requireView().findViewById<ShadowLayout>(R.id.layout_series)?.visibility = View.GONE
            refreshSportList()
        }
    }

    /**
     * Requests pageNum with the current sort, type, sid and filter; the result reaches fbListData.
     */
    private fun refreshSportList() {
        showActionLoading()
        mPresenter.getFBList(pageNum, currentSort, type, sportId, size, leagueIds)
    }

    /**
     * Shows loading and sends the presenter's first request of the chain.
     */
    private fun getGameInfo() {
        showActionLoading()
        mPresenter.sendRequestWithOkHttp()
    }

    /**
     * Handles bus events. Game info for cid sets gameCategoryId from the gt of the matching list
     * item when gt parses as an Int. A login result with no imgDomain sets the service path and
     * stores the token. On a first login, where the stored token is null or empty, it also stops
     * the interval and reloads statistics; a later login only swaps the token. Both cases reload
     * the balance. A main-page refresh requests game info again.
     */
    override fun processMessageEvent(event: BusEvent) {
        if (event is GamesconctrlGamesinfoNewEvent) {
            val games = event.gamesBean.body as GamesconctrlGamesinfoNewBean?
            if (games?.cid != null && cid == games.cid) {
                val gameItem = games.list?.firstOrNull { gi -> gi.cid == games.cid }
                gameItem?.gt?.toIntOrNull()?.also {
                    gameCategoryId = it
                }
            }
        } else if (event is LoginThirdplatGameEventV2) {
            val loginGameBeanV2 = event.gameBean.body as LoginThirdplatGameBeanV2?
            if (loginGameBeanV2?.imgDomain.isNullOrEmpty()) {
                // A null bg_game_url ends handling before the token is touched.
                SportFBRetrofitServiceManager.getInstance().requestPath = loginGameBeanV2?.bg_game_url ?: return
                var isFirstLogin = true
                if (UserCache.getFBSportToken() != null && !UserCache.getFBSportToken().isEmpty())
                    isFirstLogin = false
                if (isFirstLogin) {
                    loopEnable = false
                    UserCache.setFBSportToken(loginGameBeanV2.token)
                    // loopEnable is false here, so this only disposes the running interval; the
                    // statistics observer starts a new one.
                    timeLoop()
                    mPresenter.getFbStatistical()
                }
                if (!isFirstLogin)
                    UserCache.setFBSportToken(loginGameBeanV2.token)
                mPresenter.getFBBalance()
            }
        } else if (event is AccountInfoInfoEvent) {
        } else if (event is RefreshMainPageUserInfoEvent) {
            Api.getGamesconctrlGamesinfoNew(cid, BuildConfig.mainAgentId.toInt(), null)
        }
    }

    /**
     * Observers are registered before the first request is sent.
     */
    override fun initData() {
        initObserve()
        getGameInfo()
    }

    /**
     * Shows the single bet result with the stored bet and selection; bet again reopens the bet
     * popup with the same stored bet.
     */
    private fun showSingleBetStatePopup() {
        betStatePopup = XPopup.Builder(getContext())
            .dismissOnBackPressed(true)
            .dismissOnTouchOutside(true)
            .maxWidth(ScreenInfoUtils.getScreenWidth(getContext()))
            .asCustom(
                FBSportSingleBetStatePopup(
                    requireActivity(),
                    betSingleBean,
                    mFBBetMatchInfoBean,
                    this@HomeFBFragment
                ),
            ).show() as FBSportSingleBetStatePopup
        betStatePopup?.setOnSingleBetStateListener(object : FBSportSingleBetStatePopup.OnSingleBetStateListener {
            override fun onConfirm() {
                betStatePopup?.dismiss()
            }

            override fun onBetAgain() {
                betStatePopup?.dismiss()
                confirmSingleBet(betSingleBean)
            }
        })
    }

    /**
     * Built, given its listener, then shown. Dismissing clears every selection; bet again clicks
     * the confirm bar, so the selections still stored go through the bet check again.
     */
    private fun showSeriesBetStatePopup() {
        betSeriesStatePopup = XPopup.Builder(requireActivity())
            .dismissOnTouchOutside(true)
            .dismissOnBackPressed(true)
            .enableDrag(false)
            .asCustom(
                FBSportSeriesBetStatePopup(
                    requireActivity(),
                    betSeriesBean,
                    this@HomeFBFragment
                ),
            ) as FBSportSeriesBetStatePopup
        betSeriesStatePopup?.setOnSeriesBetStateListener(object : FBSportSeriesBetStatePopup.OnSeriesBetStateListener {
            override fun onDismiss() {
                seriesCleanAll()
                betSeriesStatePopup?.dismiss()
            }

            override fun onBetAgain() {
                betSeriesStatePopup?.dismiss()
                requireView().findViewById<ShadowLayout>(R.id.layout_series).performClick()
            }
        })
        betSeriesStatePopup?.show()
    }

    /**
     * Logs into the third-party game when gameCategoryId is known. Otherwise, for a logged-in
     * user, it requests game info so processMessageEvent can set the id, and the login waits for a
     * later call.
     */
    fun loginFB() {
        if (gameCategoryId != -1)
            Api.loginThirdplatGameV2(gameCategoryId)
        else {
            if (isLogin())
                Api.getGamesconctrlGamesinfoNew(cid, BuildConfig.mainAgentId.toInt(), null)
        }
    }

    companion object {
        fun newInstance(): HomeFBFragment {
            return HomeFBFragment()
        }
    }

    fun att() {}

    override fun getLayoutId(): Int = R.layout.fragment_fb_main_sport

    fun notifyChange() {}

    /**
     * With no chips yet, loading shows and is hidden after 3000 ms only if chips have arrived by
     * then. The interval restarts with an immediate refresh when loopEnable is true, and a
     * logged-in user with a known category logs in again.
     */
    override fun onResume() {
        super.onResume()
        if (mFBSportProItems.isNullOrEmpty()) {
            showActionLoading()
            Handler().postDelayed({
                if (!mFBSportProItems.isNullOrEmpty()) {
                    hideActionLoading()
                }
            }, 3000)
        }

        timeLoop(true)
        if (isLogin() && gameCategoryId != -1)
            Api.loginThirdplatGameV2(gameCategoryId)
    }

    override fun onUserVisibilityChanged(userVisible: Boolean) {

    }

    fun search() {}

    override fun useEventBus(): Boolean = true

    /**
     * Sent with game-info requests and matched against the cid of each response in
     * processMessageEvent.
     */
    private val cid = 1219
    /**
     * -1 until game info supplies a gt that parses as an Int; loginFB, onResume and the statistics
     * observer test for it.
     */
    private var gameCategoryId = -1

}
