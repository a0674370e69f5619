/*
 * Shows a game list screen with a two-page pager: one page lists the games of the cid and pCode
 * passed in, and the other lists the user's collected games. A header shows the wallet balance
 * next to a refresh icon that spins. Each ChildFragment fills its three-column grid from the local
 * database or an Api call, and the result reaches processMessageEvent as a bus event. Tapping a
 * game calls toGame on the activity, which opens a local select-room screen or logs in to a
 * third-party game whose reply opens the ZJH screen or a web view. Returning from the ZJH screen
 * triggers a balance refresh, and the tab strip and pager stay in step through positions 0 and 1.
 */
package com.sd02.dobhallv

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.aries.ui.view.radius.RadiusFrameLayout
import com.aries.ui.view.radius.RadiusLinearLayout
import com.aries.ui.view.radius.RadiusTextView
import com.makeramen.roundedimageview.RoundedImageView
import com.pg.zjhbs.ZJH
import com.pg.zjhbs.model.RoomImg
import com.pg.zjhbs.ui.ZJHBSActivity
import com.sd02.common.adapter.BaseAdapter
import com.sd02.common.adapter.BaseHolder
import com.sd02.common.adapter.HolderData
import com.sd02.common.app.App
import com.sd02.common.base.ActivityFlag
import com.sd02.common.data.ArgName
import com.sd02.common.event.BusEvent
import com.sd02.common.event.EventBusHelper
import com.sd02.common.extension.delayClick
import com.sd02.common.extension.getDp
import com.sd02.common.extension.safeGet
import com.sd02.common.extension.screenWidth
import com.sd02.common.extension.setGone
import com.sd02.common.extension.setVisible
import com.sd02.common.util.ReflectUtils
import com.sd02.dobhallv.adapter.PagerAdapter
import com.sd02.dobhallv.base.MyBaseActivity
import com.sd02.dobhallv.base.MyBaseFragment
import com.sd02.dobhallv.base.initGameDataList
import com.sd02.dobhallv.base.isLogin
import com.sd02.dobhallv.config.Constants
import com.sd02.dobhallv.localgame.ui.brnn.BRNNSelectRoomActivity
import com.sd02.dobhallv.localgame.ui.dznn.DZNNSelectRoomActivity
import com.sd02.dobhallv.localgame.ui.kpqznn.KPQZNNSelectRoomActivity
import com.sd02.dobhallv.localgame.ui.qznn.QZNNSelectRoomActivity
import com.sd02.dobhallv.localgame.ui.tbnn.TBNNSelectRoomActivity
import com.sd02.dobhallv.localgame.ui.tsnn.TSNNSelectRoomActivity
import com.sd02.dobhallv.localgame.ui.ybqznn.YBQZNNSelectRoomActivity
import com.sd02.dobhallv.localgame.ui.yqnn.YQNNSelectRoomActivity
import com.sd02.dobhallv.models.BaseBean
import com.sd02.dobhallv.models.CollectGamesEvent
import com.sd02.dobhallv.models.ErrorEvent
import com.sd02.dobhallv.models.FinishGameEvent
import com.sd02.dobhallv.models.GameData
import com.sd02.dobhallv.models.GamesconctrlGamesinfoNewBean
import com.sd02.dobhallv.models.GamesconctrlGamesinfoNewEvent
import com.sd02.dobhallv.models.LoginThirdplatGameEvent
import com.sd02.dobhallv.models.LogoutThirdplatHandEvent
import com.sd02.dobhallv.models.UpdateGamesCollectBean
import com.sd02.dobhallv.models.UpdateGamesCollectEvent
import com.sd02.dobhallv.net.Api
import com.sd02.dobhallv.room.DatabaseManager
import com.sd02.dobhallv.utils.GlideUtil
import com.sd02.dobhallv.widgets.NeedLoginDialogFragment
import java.math.BigDecimal
import java.text.DecimalFormat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class GameList2Activity: MyBaseActivity() {
    /**
     * Adapter for the tab strip; its item positions match the pager's page positions one to one.
     */
    private lateinit var tab2Adapter: BaseAdapter
    /**
     * Index 0 is the full-list page and index 1 the collect page, in the same order as the tab
     * strip items.
     */
    private val fragments = ArrayList<ChildFragment>()
    private lateinit var tab1Adapter: BaseAdapter

    /**
     * cid and pCode are passed unchanged to both child pages; title only sets tvTitle.
     */
    @ArgName private var title: String? = null
    @ArgName private var cid: Int = 0
    @ArgName private var pCode: String? = null

    /**
     * Saved by toGame for a third-party game and read when the login reply arrives, so the web
     * view gets the name and screen of the game that was tapped.
     */
    var mGameName: String? = null
    var mGameScreen: Int = 0

    override fun getLayoutId(): Int = R.layout.act_game_list2

    override fun useEventBus(): Boolean = true

    /**
     * Set after ZJHBSActivity is opened, so that the next onResume (coming back from that screen)
     * posts FinishGameEvent once.
     */
    private var toLocalGame: Boolean = false

    override fun onResume() {
        super.onResume()
        if (toLocalGame) {
            // Cleared before posting so that later resumes do not post again.
            toLocalGame = false
            EventBusHelper.post(FinishGameEvent())
        }
    }

    override fun processMessageEvent(event: BusEvent) {
        // Every bus event hides the loading indicator first, including event types that are not
        // handled below.
        hideActionLoading()
        if (event is ErrorEvent) {
            event.error?.let {
                showTips(it)
            }
            // A failed balance refresh stops the spin as its reply does.
            if (event.tag == "logout_thirdplat_hand") {
                stopRefreshSpin()
            }
        }
        else if (event is LoginThirdplatGameEvent) {
            // Only a reply with salf 1 and gameId "zjhbs" goes to the in-app ZJH module; any other
            // reply is handled through bg_game_url.
            if (event.gameBean.body?.salf == 1 && event.gameBean.body?.data?.gameId == "zjhbs") {
                // Copies the reply's room image config into the ZJH module's own types, turning
                // each entry's tuisai and baoming into a RoomImg; with no roomImgs the list stays
                // empty.
                val roomImgConfig = com.pg.zjhbs.model.RoomImgConfig(
                    event.gameBean.body?.roomImgConfig?.header,
                    ArrayList<RoomImg>().also { list ->
                        event.gameBean.body?.roomImgConfig?.roomImgs?.let {
                            it.forEach {
                                list.add(
                                    RoomImg(
                                        it.tuisai,
                                        it.baoming
                                    )
                                )
                            }
                        }
                    }
                )
                // Hands the reply's ids, routes, user name and token to the ZJH module before its
                // screen is opened.
                ZJH.init(
                    event.gameBean.body?.data?.apiGameId,
                    event.gameBean.body?.data?.applobbyroute,
                    event.gameBean.body?.data?.appgameroute,
                    event.gameBean.body?.data?.userName,
                    event.gameBean.body?.data?.token,
                    roomImgConfig
                )
                // userSex falls back to 1 when there is no current user info.
                go2Next(
                    ZJHBSActivity::class.java,
                    ActivityFlag.CAN_BACK.setBundle(bundleOf(
                        "userSex" to (Constants.curUserInfo?.sex ?: 1)
                    ))
                )
                toLocalGame = true
                // Returns early, so mGameName and mGameScreen are not reset on this path.
                return
            } else {
                // A blank or missing bg_game_url shows the reply's result text instead, if there
                // is one, and opens nothing.
                event.gameBean.body?.bg_game_url?.let {
                    if (it.isNotBlank()) {
                        // Passes the name and screen that toGame saved for this login.
                        go2Next(GamePageWebViewActivity::class.java, ActivityFlag.CAN_BACK.setBundle(
                            bundleOf(
                                "url" to it,
                                "screen" to mGameScreen,
                                "gameName" to mGameName
                            )
                        ))
                    }
                    else {
                        event.gameBean.result?.let {
                            showTips(it)
                        }
                    }
                } ?: event.gameBean.result?.let {
                    showTips(it)
                }
            }
            // Cleared so that a later reply not preceded by toGame does not reuse them.
            mGameName = null
            mGameScreen = 0
        }
        else if (event is FinishGameEvent) {
            // Skipped while the screen is finishing, so a closing activity starts neither a
            // request nor an animation.
            if (isFinishing) return
            // The matching LogoutThirdplatHandEvent, or an ErrorEvent tagged
            // logout_thirdplat_hand, ends the spin that refreshMoney starts next.
            Api.logoutThirdplatHand()
            refreshMoney()
        }
        else if (event is LogoutThirdplatHandEvent) {
            event.bean.body?.let {
                // Keep the refresh animation running for at least one second
                val offset = (System.currentTimeMillis() - refreshTime).let { interval ->
                    (1000 - interval).let { delay ->
                        if (delay < 0 || delay > 1000) 0L
                        else delay
                    }
                }
                // Example: a reply 300 ms after refreshMoney gives a delay of 700, so the spin
                // stops 700 ms later; a reply after 1500 ms gives −500, which becomes 0. A delay
                // above 1000 can only come from refreshTime being ahead of the clock, and it also
                // becomes 0.
                App.post(offset) {
                    stopRefreshSpin()
                }
                // The balance text is set at once, while the spin may stop later; BigDecimal with
                // "#0.00" shows 12.5 as 12.50.
                findViewById<RadiusTextView>(R.id.rtvMoney).text = DecimalFormat("#0.00").format(BigDecimal(it.money))
            } ?: run {
                // A reply without a body stops the spin at once.
                stopRefreshSpin()
            }
        }
    }

    override fun initView() {
        findViewById<TextView>(R.id.tvTitle).text = title
        // Shows the cached bag_money, or 0.00 without user info, until a refresh replaces it.
        findViewById<RadiusTextView>(R.id.rtvMoney).text = DecimalFormat("#0.00").format(Constants.curUserInfo?.bag_money ?: 0.0)
        findViewById<RecyclerView>(R.id.rvTabs2).layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        tab2Adapter = BaseAdapter(this).also {
            findViewById<RecyclerView>(R.id.rvTabs2).adapter = it
            // Register the holder under the hash of its data type's class name
            ReflectUtils.getTypeClass(Tab2Holder::class.java, HolderData::class.java)?.let { typeClass ->
                it.holderManager.mItemType2Holder[typeClass.name.hashCode()] = Tab2Holder::class.java
            }
            // Position 0 is the full-list tab and starts selected; position 1 is the collect tab.
            // These positions must match the order of the fragments list.
            it.setList(ArrayList<Tab2Data>().also { list ->
                list.add(Tab2Data("全部", false, true))
                list.add(Tab2Data("收藏", true, false))
            })
            // Clears the one selected tab, selects the tapped one and moves the pager. The pager
            // callback then finds that tab already selected and returns early.
            it.setOnItemClickListener { _, _, position ->
                val data = it.getItem(position) as? Tab2Data ?: return@setOnItemClickListener
                // Tapping the tab that is already selected does nothing.
                if (data.select) return@setOnItemClickListener
                for ((index, holderData) in it.data.withIndex()) {
                    val tab = holderData as Tab2Data
                    if (tab.select) {
                        tab.select = false
                        it.notifyItemChanged(index)
                        // Stops at the first selected tab, because only one tab is selected at a
                        // time.
                        break
                    }
                }
                data.select = true
                it.notifyItemChanged(position)
                findViewById<ViewPager2>(R.id.vpGames).setCurrentItem(position, true)
            }
        }
        // Both pages get the same cid and pCode and differ only in isCollect.
        fragments.add(ChildFragment().also { f ->
            f.arguments = Bundle().also { b ->
                b.putInt("cid", cid)
                b.putString("pCode", pCode)
                b.putBoolean("isCollect", false)
            }
        })
        fragments.add(ChildFragment().also { f ->
            f.arguments = Bundle().also { b ->
                b.putInt("cid", cid)
                b.putString("pCode", pCode)
                b.putBoolean("isCollect", true)
            }
        })
        findViewById<ViewPager2>(R.id.vpGames).adapter = PagerAdapter(this, fragments)
        // With one page kept on each side and only two pages, both fragments stay created while
        // the screen is shown.
        findViewById<ViewPager2>(R.id.vpGames).offscreenPageLimit = 1
    }

    override fun initData() {
        // Reads the first stored game type with ctype "caipiaopingtai" and passes its cid to
        // loadGameList, or 0 when there is none.
        lifecycleScope.launch {
            val bean = DatabaseManager.db.gameTypeDao().getByCtype("caipiaopingtai").safeGet(0)
            withContext(Dispatchers.Main) {
                loadGameList(this@GameList2Activity, bean?.cid ?: 0)
            }
        }
    }

    override fun initListener() {
        super.initListener()
        // Mirrors a swipe into the tab strip; a page whose tab is already selected (after a tab
        // tap) returns early.
        findViewById<ViewPager2>(R.id.vpGames).registerOnPageChangeCallback(object: ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                val data = tab2Adapter.getItem(position) as? Tab2Data ?: return
                if (data.select) return
                // One pass clears the old selection and marks the new one. For example, moving to
                // page 1 clears index 0 and sets index 1; the whole strip is then redrawn.
                tab2Adapter.data.forEachIndexed { index, holderData ->
                    val tab = holderData as Tab2Data
                    if (tab.select) {
                        tab.select = false
                    }
                    else if (index == position) {
                        tab.select = true
                    }
                }
                tab2Adapter.notifyDataSetChanged()
            }
        })
        findViewById<AppCompatImageView>(R.id.ivBack).delayClick { back2Pre() }
        findViewById<RadiusLinearLayout>(R.id.rllSearch).delayClick {
            go2Next(SearchGameActivity::class.java, ActivityFlag.CAN_BACK.setBundle(Bundle()))
        }
        // Only a logged-in user can start a refresh; otherwise the tap does nothing.
        findViewById<AppCompatImageView>(R.id.ivRefresh).delayClick {
            if (isLogin()) {
                Api.logoutThirdplatHand()
                refreshMoney()
            }
        }
    }

    /**
     * The running spin, or null when there is none.
     */
    private var refreshUserInfoAnimation: ObjectAnimator? = null
    /**
     * Start time of the current spin, used to keep it visible for at least one second.
     */
    private var refreshTime: Long = 0

    /** Stops the balance refresh's spin and sets the icon upright again. */
    private fun stopRefreshSpin() {
        refreshUserInfoAnimation?.cancel()
        refreshUserInfoAnimation = null
        findViewById<AppCompatImageView>(R.id.ivRefresh).rotation = 0f
    }

    private fun refreshMoney() {
        // Rotates from 0 to 359 rather than 360, so the repeat does not draw the same angle twice.
        // One turn takes 500 ms and repeats until it is cancelled; a spin still running is cancelled first.
        refreshUserInfoAnimation?.cancel()
        refreshUserInfoAnimation = ObjectAnimator.ofFloat(findViewById<AppCompatImageView>(R.id.ivRefresh), "rotation", 0f, 359f).also {
            it.repeatCount = ValueAnimator.INFINITE
            it.duration = 500
            it.interpolator = LinearInterpolator()
            it.start()
            // Stamped right after start, so the delay computed in processMessageEvent is measured
            // from here.
            refreshTime = System.currentTimeMillis()
        }
    }

    /**
     * For the local game cid, gt picks which select-room screen opens with starLevel, and an
     * unlisted gt does nothing. For any other cid it saves the name and screen, asks the Api to
     * log in to game gt, and shows loading until the reply or an error reaches
     * processMessageEvent.
     */
    fun toGame(gameName: String?, gameScreen: Int, gt: Int, starLevel: Int) {
        if (cid == BuildConfig.localGameCid) {
            when(gt) {
                1034 -> go2Next(
                    DZNNSelectRoomActivity::class.java,
                    ActivityFlag.CAN_BACK.setBundle(
                        bundleOf(
                            "starLevel" to starLevel
                        )
                    )
                )
                1042 -> go2Next(
                    QZNNSelectRoomActivity::class.java,
                    ActivityFlag.CAN_BACK.setBundle(
                        bundleOf(
                            "starLevel" to starLevel
                        )
                    )
                )
                10422 -> go2Next(
                    YBQZNNSelectRoomActivity::class.java,
                    ActivityFlag.CAN_BACK.setBundle(
                        bundleOf(
                            "starLevel" to starLevel
                        )
                    )
                )
                1031 -> go2Next(
                    BRNNSelectRoomActivity::class.java,
                    ActivityFlag.CAN_BACK.setBundle(
                        bundleOf(
                            "starLevel" to starLevel
                        )
                    )
                )
                1055 -> go2Next(
                    KPQZNNSelectRoomActivity::class.java,
                    ActivityFlag.CAN_BACK.setBundle(
                        bundleOf(
                            "starLevel" to starLevel
                        )
                    )
                )
                1036 -> go2Next(
                    TBNNSelectRoomActivity::class.java,
                    ActivityFlag.CAN_BACK.setBundle(
                        bundleOf(
                            "starLevel" to starLevel
                        )
                    )
                )
                1056 -> go2Next(
                    YQNNSelectRoomActivity::class.java,
                    ActivityFlag.CAN_BACK.setBundle(
                        bundleOf(
                            "starLevel" to starLevel
                        )
                    )
                )
                1037 -> go2Next(
                    TSNNSelectRoomActivity::class.java,
                    ActivityFlag.CAN_BACK.setBundle(
                        bundleOf(
                            "starLevel" to starLevel
                        )
                    )
                )
            }
        }
        else {
            mGameName = gameName
            mGameScreen = gameScreen
            Api.loginThirdplatGame(gt)
            showActionLoading()
        }
    }

    /**
     * One pager page: a grid of games for cid and pCode, showing either the full list or the
     * collected list by isCollect, and ignoring list events meant for the other kind.
     */
    class ChildFragment: MyBaseFragment() {
        private lateinit var adapter: BaseAdapter
        @ArgName private var cid: Int = 0
        @ArgName private var pCode: String? = null
        @ArgName private var isCollect: Boolean = false
        /**
         * Set in initData and sent with every collect-list request.
         */
        private var maid = 0

        override fun getLayoutId(): Int = R.layout.fm_recycler_view

        override fun useEventBus(): Boolean = true

        override fun processMessageEvent(event: BusEvent) {
            if (event is ErrorEvent) {
                hideActionLoading()
                event.error?.let {
                    showTips(it)
                }
            }
            else if (event is GamesconctrlGamesinfoNewEvent) {
                // Only the full-list page takes this event; the cid must match and, when pCode is
                // set, p_code must match too.
                if (isCollect) return
                hideActionLoading()
                if (event.gamesBean.body?.cid == cid) {
                    if (pCode != null && event.gamesBean.body?.p_code != pCode) return
                    // Keeps games whose is_d() is 0 and whose is_o() is 0 or 2. A missing body or
                    // list shows the result text and leaves the grid unchanged.
                    val data = event.gamesBean.body?.list?.filter { it.is_d() == 0 && (it.is_o() == 0 || it.is_o() == 2) } ?: run {
                        event.gamesBean.result?.let { msg ->
                            showTips(msg)
                        }
                        return
                    }
                    adapter.setList(initGameDataList(data))
                }
            }
            else if (event is CollectGamesEvent) {
                // Only the collect page takes this event; it filters the same way but does not
                // compare p_code.
                if (!isCollect) return
                hideActionLoading()
                if (event.gamesBean.body?.cid == cid) {
                    val data = event.gamesBean.body?.list?.filter { it.is_d() == 0 && (it.is_o() == 0 || it.is_o() == 2) } ?: run {
                        event.gamesBean.result?.let { msg ->
                            showTips(msg)
                        }
                        return
                    }
                    adapter.setList(initGameDataList(data))
                }
            }
            else if (event is UpdateGamesCollectEvent) {
                // Syncs collect flags across both pages after a toggle. Only rows with the same gt
                // and a different flag are redrawn, so the row that was toggled, already flipped,
                // is left to its own refresh.
                adapter.data.forEachIndexed { index, holderData ->
                    if (holderData is GameData) {
                        if (holderData.gt == event.bean.gt && holderData.collect != event.bean.type) {
                            holderData.collect = event.bean.type
                            adapter.notifyItemChanged(index)
                        }
                    }
                }
            }
        }

        override fun initView() {
            requireView().findViewById<RecyclerView>(R.id.rv).layoutManager = GridLayoutManager(mContext, 3)
            requireView().findViewById<RecyclerView>(R.id.rv).addItemDecoration(GameGridItemDecoration())
            // With no item animator, notifyItemChanged redraws rows without the change animation.
            requireView().findViewById<RecyclerView>(R.id.rv).itemAnimator = null
            adapter = BaseAdapter(this).also { gameAdapter ->
                gameAdapter.setEmptyView(layoutInflater.inflate(R.layout.view_list_empty, requireView().findViewById<RecyclerView>(R.id.rv), false))
                // Registers the holder under the hash of its data type's class name, as the
                // activity does for the tab strip.
                ReflectUtils.getTypeClass(ChildGameHolder::class.java, HolderData::class.java)?.let { typeClass ->
                    gameAdapter.holderManager.mItemType2Holder[typeClass.name.hashCode()] = ChildGameHolder::class.java
                }
                requireView().findViewById<RecyclerView>(R.id.rv).adapter = gameAdapter
                gameAdapter.setOnItemClickListener { _, _, position ->
                    if (!isLogin()) {
                        showNeedDialog()
                        return@setOnItemClickListener
                    }
                    val game = gameAdapter.getItem(position) as? GameData ?: return@setOnItemClickListener
                    // is_o() 2 is the same value that shows the flMaintained overlay; tapping such
                    // a game only shows a tip.
                    if (game.is_o() == 2) {
                        showTips("游戏维护中")
                        return@setOnItemClickListener
                    }
                    // A gt that is not a number is ignored, and so is a host activity that is not
                    // GameList2Activity.
                    game.gt?.toIntOrNull()?.let {
                        (mActivity as? GameList2Activity)?.toGame(game.gameName, game.screen, it, game.starLevel)
                    }
                }
            }
        }

        override fun initData() {
            // Uses the local game maid for the local game cid, and otherwise the main agent id
            // parsed as an Int.
            maid = if (cid == BuildConfig.localGameCid) BuildConfig.localGameMaid else BuildConfig.mainAgentId.toInt()
            if (!isCollect) {
                // Loads from the database only while the grid is empty, so later calls keep the
                // current list.
                if (adapter.data.size == 0) {
                    lifecycleScope.launch {
                        // Rows with a null or blank gt are dropped here as well. The result is
                        // posted as a GamesconctrlGamesinfoNewEvent, so this page fills itself
                        // through processMessageEvent in the same way as a server reply.
                        val data = if (pCode != null) {
                            DatabaseManager.db.gamesconctrlGamesinfoNewDao().getByCidAndPCode(cid, pCode!!)
                        }
                        else {
                            DatabaseManager.db.gamesconctrlGamesinfoNewDao().getByCid(cid)
                        }?.filter { it.is_d() == 0 && (it.is_o() == 0 || it.is_o() == 2) && !it.gt.isNullOrBlank() }
                        EventBusHelper.post(GamesconctrlGamesinfoNewEvent(BaseBean(
                            GamesconctrlGamesinfoNewBean(cid, data, pCode),
                            "get_gamesconctrl_gamesinfo_new_v2",
                            Api.type_account_service
                        ), true))
                    }
                }
            }
            else {
                // Guests get no collect request; the grid stays as it is.
                if (!isLogin()) return
                Api.getCollectGames(cid, pCode, maid)
            }
        }

        override fun onUserVisibilityChanged(userVisible: Boolean) {

        }

        override fun onResume() {
            super.onResume()
            // The collect page asks for its list again on every resume, in addition to the request
            // in initData.
            if (isCollect && isLogin()) {
                Api.getCollectGames(cid, pCode, maid)
            }
        }

        /**
         * Replaces cid and pCode and runs initData again; the database load still happens only
         * when the grid is empty.
         */
        fun setParamsAndRefreshData(cid: Int, pCode: String?) {
            this.cid = cid
            this.pCode = pCode
            initData()
        }

        /**
         * Shows the login dialog only when this page is hosted by GameList2Activity.
         */
        fun showNeedDialog() {
            (mActivity as? GameList2Activity)?.let {
                NeedLoginDialogFragment(it, false).show(childFragmentManager, "NeedLoginDialog")
            }
        }
    }

    /**
     * Draws one game cell: the collect icon from the collect flag, a maintenance overlay when
     * is_o() is 2, and the icon image sized to the grid. Its collect button toggles the flag in
     * place.
     */
    class ChildGameHolder(viewGroup: ViewGroup): BaseHolder<GameData>(viewGroup, R.layout.item_game_list2) {
        override fun convert(data: GameData) {
            itemView.findViewById<TextView>(R.id.tvGameName).setGone(false)
            itemView.findViewById<AppCompatImageView>(R.id.ivCollect).setImageResource(
                if (data.collect == 1) R.mipmap.game_ic_collect_true_s7
                else R.mipmap.game_ic_collect_false
            )
            itemView.findViewById<RadiusFrameLayout>(R.id.flMaintained).setGone(data.is_o() == 2)
            // Each icon is a third of the screen width after subtracting 48.getDp(), matching the
            // three-column grid.
            val iconSize = (screenWidth() - 48.getDp()) / 3
            data.icon?.let {
                GlideUtil.loadImg(itemView.findViewById<RoundedImageView>(R.id.ivGameImg), it, iconSize, iconSize)
            }
            itemView.findViewById<AppCompatImageView>(R.id.ivCollect).delayClick {
                // A guest gets the login dialog from the owning ChildFragment, and the flag stays
                // unchanged.
                if (!isLogin()) {
                    (mBaseV as? ChildFragment)?.showNeedDialog()
                    return@delayClick
                }
                // Flips the flag on the shared GameData first, so the database update, the bus
                // event and the Api call all carry the new value.
                data.collect = if (data.collect == 1) 0 else 1
                data.gt?.let {
                    // Runs on the IO dispatcher in the holder's lifecycle scope; nothing is
                    // launched when mBaseV is null.
                    mBaseV?.lifecycleScope?.launch(Dispatchers.IO) {
                        updateCollectState(data, it)
                    }
                    // Lets the other page's rows with the same gt take the new flag.
                    EventBusHelper.post(UpdateGamesCollectEvent(UpdateGamesCollectBean(it, data.collect)))
                    Api.collectGame(it, data.collect)
                }
                // Redraws this cell even when gt is null and nothing was sent.
                refresh()
            }
        }
    }

    /**
     * Draws a tab's name, black when selected and grey otherwise, and shows the ivSelect marker
     * only on the selected tab.
     */
    class Tab2Holder(viewGroup: ViewGroup): BaseHolder<Tab2Data>(viewGroup, R.layout.item_game_list2_tab2) {
        override fun convert(data: Tab2Data) {
            itemView.findViewById<TextView>(R.id.tvTab2Name).text = data.name
            itemView.findViewById<TextView>(R.id.tvTab2Name).setTextColor(Color.parseColor(if (data.select) "#000000" else "#666666"))
            itemView.findViewById<AppCompatImageView>(R.id.ivSelect).setVisible(data.select)
        }
    }

    /**
     * select is changed in place by the tab click listener and the pager callback, and the adapter
     * is then notified to redraw.
     */
    data class Tab2Data(
        val name: String,
        val isCollect: Boolean,
        var select: Boolean
    ): HolderData

    /**
     * Styles a tab as a filled, bold button when selected, and as a white outlined one otherwise.
     */
    class Tab1Holder(viewGroup: ViewGroup): BaseHolder<Tab1Data>(viewGroup, R.layout.item_game_list2_tab1) {
        override fun convert(data: Tab1Data) {
            itemView.findViewById<RadiusTextView>(R.id.rtvTab).text = data.name
            itemView.findViewById<RadiusTextView>(R.id.rtvTab).delegate.setBackgroundColor(Color.parseColor(if (data.select) "#AC8E45" else "#FFFFFF"))
            itemView.findViewById<RadiusTextView>(R.id.rtvTab).delegate.setStrokeColor(Color.parseColor(if (data.select) "#F2E2CB" else "#E2E2E2"))
            itemView.findViewById<RadiusTextView>(R.id.rtvTab).setTextColor(Color.parseColor(if (data.select) "#FFFFFF" else "#000000"))
            itemView.findViewById<RadiusTextView>(R.id.rtvTab).typeface = if (data.select) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        }
    }

    data class Tab1Data(
        val name: String,
        val cid: Int,
        val pCode: String,
        var select: Boolean
    ): HolderData
}
