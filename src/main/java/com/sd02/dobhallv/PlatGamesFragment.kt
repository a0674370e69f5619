/*
 * Shows a game category as a row of horizontal tabs above a three-column grid of games. The tabs
 * come from the platform rows stored for cid. They always start with collect at index 0 and hot at
 * index 1, then an optional all-platforms tab, then one tab per platform. Picking a tab clears the
 * grid and calls getGames. Depending on the tab, getGames posts an event built from cached hot
 * games, calls the collect API, or runs getGamesData. Games reach the grid through
 * processMessageEvent on the main thread. Subscription is active only between onResume and
 * onPause, so events posted while paused are not received.
 */
package com.sd02.dobhallv

import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.sd02.common.adapter.BaseAdapter
import com.sd02.common.adapter.BaseHolder
import com.sd02.common.adapter.HolderData
import com.sd02.common.base.ActivityFlag
import com.sd02.common.data.ArgName
import com.sd02.common.event.BusEvent
import com.sd02.common.event.EventBusHelper
import com.sd02.common.extension.delayClick
import com.sd02.common.extension.getDp
import com.sd02.common.extension.screenWidth
import com.sd02.common.extension.setGone
import com.sd02.common.glide.GlideApp
import com.sd02.common.util.ReflectUtils
import com.sd02.dobhallv.base.MyBaseFragment
import com.sd02.dobhallv.base.initGameDataList
import com.sd02.dobhallv.base.isLogin
import com.sd02.dobhallv.config.Constants
import com.sd02.dobhallv.models.BaseBean
import com.sd02.dobhallv.models.CollectGamesEvent
import com.sd02.dobhallv.models.ErrorEvent
import com.sd02.dobhallv.models.GameData
import com.sd02.dobhallv.models.GamesconctrlGamesinfoNewBean
import com.sd02.dobhallv.models.GamesconctrlGamesinfoNewEvent
import com.sd02.dobhallv.net.Api
import com.sd02.dobhallv.room.DatabaseManager
import com.sd02.dobhallv.utils.GlideUtil
import com.sd02.dobhallv.widgets.SmoothScrollLayoutManager
import kotlinx.android.synthetic.main.fm_plat_games.*
import kotlinx.android.synthetic.main.item_plat.view.*
import kotlinx.android.synthetic.main.item_plat_game.view.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/*
平台分类界面
* */
class PlatGamesFragment : MyBaseFragment() {

    /**
     * Holds PlatData rows in the tab order built by getPlats; the click handler maps each position
     * to a kind of tab.
     */
    lateinit var tabsAdapter: BaseAdapter

    private lateinit var gamesAdapter: BaseAdapter

    /**
     * Category id of the hot tab; events carrying this cid are accepted as well as those for cid.
     */
    @ArgName
    private var hotCid: Int = 0

    /**
     * Category id used to look up platforms, to request collected games and to filter incoming
     * game events.
     */
    @ArgName
    var cid: Int = 0

    /**
     * Compared with the literals "zhenrenshixun" and "caipiaopingtai", which force the
     * all-platforms tab and widen which event cids are accepted.
     */
    @ArgName
    var ctype: String? = null

    /**
     * Makes getPlats run only on the first onResume, so later resumes keep the tabs and games
     * already loaded.
     */
    private var isLoad = false
    private var gameScreen = 0
    private var gameName: String? = null
    private var isSelectHot = true

    override fun getLayoutId(): Int {
        return R.layout.fm_plat_games
    }

    override fun initView() {
        // The 300f argument is handed to SmoothScrollLayoutManager, which drives the
        // smoothScrollToPosition calls in the tab click handler.
        rvTabs.layoutManager = SmoothScrollLayoutManager(mContext, RecyclerView.HORIZONTAL, false, 300f)
        rvTabs.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State
            ) {
                // Spacing: the first tab gets 15dp on its left, the last tab 40dp on its right,
                // and every other tab 8dp on its right.
                val position = parent.getChildAdapterPosition(view)
                if (position == 0) {
                    outRect.left = getDp(15)
                }
                if (position == tabsAdapter.data.size - 1) {
                    outRect.right = getDp(40)
                }else {
                    outRect.right = getDp(8)
                }
            }
        })
        val tabs = BaseAdapter(this)
        // Registers PlatHolder with the adapter, keyed by the hash of the class name that
        // ReflectUtils returns.
        ReflectUtils.getTypeClass(PlatHolder::class.java, HolderData::class.java)?.let {
            tabs.holderManager.mItemType2Holder[it.name.hashCode()] = PlatHolder::class.java
        }
        rvTabs.adapter = tabs

        tabs.setOnItemClickListener { _, _, position ->
            val item = tabs.getItem(position)
            if (item != null) {
                if (item is PlatData) {
                    // Clears the one previously selected tab, and stops at the first match, before
                    // the clicked tab is marked. This keeps a single selection.
                    for ((index, tab) in tabs.data.withIndex()) {
                        if ((tab as PlatData).select) {
                            tab.select = false
                            tabs.notifyItemChanged(index)
                            break
                        }
                    }
                    item.select = true
                    tabs.notifyItemChanged(position)

                    val layManager = rvTabs.layoutManager as SmoothScrollLayoutManager
                    val lastItem = layManager.findLastCompletelyVisibleItemPosition()
                    val firstItem = layManager.findFirstCompletelyVisibleItemPosition()
                    // Scrolls so that a neighbour of the clicked tab comes into view. Example with
                    // 10 tabs (last index 9): clicking 5 at the right edge scrolls to 7, and
                    // clicking 8 there scrolls to 9, since 10 is past the end. Clicking tab 3 at
                    // the left edge scrolls to 2.
                    if (position >= lastItem && position != tabs.data.size - 1) {
                        //更新位置为可见范围的后一个元素
                        val movePosition = if (position + 2 > tabs.data.size - 1) position + 1 else position + 2
                        rvTabs.smoothScrollToPosition(movePosition)
                    } else if (position <= firstItem && position != 0) {
                        //更新位置为可见范围的前一个元素
                        val movePosition = position - 1
                        rvTabs.smoothScrollToPosition(movePosition)
                    }
                    // Needed before loading: getGames only fetches hot or platform games while the
                    // grid is empty.
                    gamesAdapter.setList(null)
                    // Position 0 is the collect tab and position 1 the hot tab. Later tabs pass
                    // their own isAll flag and platform code.
                    when (position) {
                        0 -> getGames(false, true, false, null)

                        1 -> getGames(false, false, true, null)
                        else -> getGames(item.isAll, false, false, item.pCode)
                    }
                }
            }
        }
        tabsAdapter = tabs

        rvGames.layoutManager = GridLayoutManager(mContext, 3)
        rvGames.addItemDecoration(GamesItemDecoration())
        val games = BaseAdapter(this)
        ReflectUtils.getTypeClass(GameHolder::class.java, HolderData::class.java)?.let {
            games.holderManager.mItemType2Holder[it.name.hashCode()] = GameHolder::class.java
        }
        rvGames.adapter = games

        games.setOnItemClickListener { _, _, position ->
            if ((mActivity as? MainActivity)?.needLogin() ?: true) return@setOnItemClickListener
            val data = games.getItem(position) as? GameData ?: return@setOnItemClickListener
            // An is_o() value of 2 marks a game under maintenance; such games stay in the grid but
            // only show a tip when tapped.
            if (data.is_o() == 2) {
                showTips("游戏维护中")
                return@setOnItemClickListener
            }
            // The game opens only when gt parses as an Int; otherwise the tap does nothing. Screen
            // and name are kept in fields before the loading indicator is shown.
            data.gt?.toIntOrNull()?.let { gtInt ->
                gameScreen = data.screen
                gameName = data.gameName
                showActionLoading()
                (mActivity as? MainActivity)?.toGame(gameName, gameScreen, gtInt)
            }
        }
        gamesAdapter = games
    }

    override fun initListener() {
        icSearch.delayClick {
            go2Next(SearchGameActivity::class.java, ActivityFlag.CAN_BACK.setBundle(Bundle()))
        }
    }

    override fun initData() {

    }

    override fun onUserVisibilityChanged(isVisibleToUser: Boolean) {

    }

    override fun onResume() {
        super.onResume()
        // Registering here and unregistering in onPause limits event delivery to the resumed
        // state.
        EventBusHelper.register(this)

        if (isLoad) return
        isLoad = true

        try {
            getPlats()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onPause() {
        super.onPause()
        EventBusHelper.unRegister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun processMessageEvent(event: BusEvent) {
        when (event) {
            is ErrorEvent -> {
                hideActionLoading()
                event.error?.let {
                    showTips(it)
                }
            }

            is GamesconctrlGamesinfoNewEvent -> {
                hideActionLoading()
                // Drops events for other categories. Besides cid and hotCid, the two special ctype
                // values also accept their own all-platform cid constant.
                val cid = event.gamesBean.body?.cid
                if (ctype == "zhenrenshixun") {
                    if (cid != this.cid && cid != hotCid && cid != Constants.zrqbCid) return
                }
                if (ctype == "caipiaopingtai") {
                    if (cid != this.cid && cid != hotCid && cid != Constants.cpqbCid) return
                }
                if (ctype != "zhenrenshixun" && ctype != "caipiaopingtai") {
                    if (cid != this.cid && cid != hotCid) return
                }

                // Keeps games with is_d() equal to 0 and is_o() equal to 0 or 2, so games under
                // maintenance remain and GameHolder shows their overlay. A missing list shows the
                // result text and leaves the grid as it is.
                val list = event.gamesBean.body?.list?.filter { it.is_d() == 0 && (it.is_o() == 0 || it.is_o() == 2) }
                if (list == null) {
                    event.gamesBean.result?.let {
                        showTips(it)
                    }
                    return
                }

                gamesAdapter.setList(list.initGameDataList())
            }

            is CollectGamesEvent -> {
                hideActionLoading()
                val cid = event.gamesBean.body?.cid
                if (cid != this.cid && cid != hotCid) return

                // Collected games are applied only while the collect tab is selected, so a late
                // reply cannot overwrite another tab's grid.
                tabsAdapter.data.firstOrNull {
                    (it as PlatData).isCollect && it.select
                } ?: return

                val list = event.gamesBean.body?.list?.filter { it.is_d() == 0 && (it.is_o() == 0 || it.is_o() == 2) }
                if (list == null) {
                    event.gamesBean.result?.let {
                        showTips(it)
                    }
                    return
                }

                gamesAdapter.setList(list.initGameDataList())
            }
        }
    }

    /**
     * Builds the tab list from the stored platforms for cid, then loads the first grid on the main
     * thread.
     */
    private fun getPlats() {
        try {
            lifecycleScope.launch {
                val platsList = DatabaseManager.db.gamesconctrlPlatsinfoBeanDao().getByCid(cid)
                //无平台数据或彩票、真人视讯时显示 全部平台
                val showAllPlats = platsList == null || platsList.isEmpty() ||
                        ctype == "caipiaopingtai" || ctype == "zhenrenshixun"
                val plats = ArrayList<PlatData>().apply {
                    add(PlatData("收藏", null, null, cid, null, isCollect = true, isAll = false, isHot = false, select = false))
                    add(PlatData("热门", null, null, hotCid, null, isCollect = false, isAll = false, isHot = true, select = !showAllPlats))
                }
                if (showAllPlats) {
                    plats.add(PlatData("全部平台", null, null, cid, null, isCollect = false, isAll = true, isHot = true, select = true))
                }
                // Applies the same is_d/is_o filter as the game lists. A null p_name becomes an
                // empty tab label.
                platsList?.filter { it.is_d() == 0 && (it.is_o() == 0 || it.is_o() == 2) }?.forEach {
                    plats.add(PlatData(it.p_name ?: "", it.w_icon, it.wl_icon, cid, it.p_code, isCollect = false, isAll = false, isHot = false, select = false))
                }
                withContext(Dispatchers.Main) {
                    tabsAdapter.setList(plats)
                    if (showAllPlats) getGames(true, false, false, null) else getGames(false, false, true, null)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The three flags are read in the order isCollect, then isHot, then the rest, so only the
     * first true one decides the branch. pCode is used only by the last branch.
     */
    fun getGames(isAll: Boolean, isCollect: Boolean, isHot: Boolean, pCode: String?) {
        isSelectHot = isHot

        if (isCollect) {
            // When the user is not logged in nothing is requested, so the cleared grid stays
            // empty.
            if (isLogin()) Api.getCollectGames(cid, "", BuildConfig.mainAgentId.toInt())
        } else if (isHot) {
            if (gamesAdapter.data.size == 0)
                lifecycleScope.launch {
                    // Reads the cached hot games and posts them as a
                    // GamesconctrlGamesinfoNewEvent. They then pass through the same cid check and
                    // filter as games from the network; hotCid always passes the check.
                    val dataList = DatabaseManager.db.gamesconctrlGamesinfoNewDao().getByCid(hotCid)
                    EventBusHelper.post(
                        GamesconctrlGamesinfoNewEvent(
                            BaseBean(
                                GamesconctrlGamesinfoNewBean(hotCid, dataList, null),
                                "get_gamesconctrl_gamesinfo_new_v2",
                                Api.type_account_service
                            ), true
                        )
                    )
                }
        } else {
            if (gamesAdapter.data.size == 0)
                lifecycleScope.launch {
                    getGamesData(isAll, pCode)
                }
        }
    }

    /**
     * Row model for one tab. cid is the fragment's cid for every tab except hot, which carries
     * hotCid. Only mutable field: select.
     */
    class PlatData(
        val name: String,
        val icon: String?,
        val selectIcon: String?,
        val cid: Int?,
        val pCode: String?,
        val isCollect: Boolean,
        val isAll: Boolean,
        val isHot: Boolean,
        var select: Boolean
    ) : HolderData

    class PlatHolder(parent: ViewGroup) :
        BaseHolder<PlatData>(parent, R.layout.item_plat) {

        /**
         * The all-platforms tab also has isHot true, so it must be checked first to be drawn as
         * the all tab.
         */
        override fun convert(data: PlatData) {
            itemView.tvName.text = data.name
            itemView.tvName.setTextColor(Color.parseColor(if (data.select) "#FFFFFF" else "#666666"))
            // The all, hot and collect tabs show their icon in ivTop above the name. Platform tabs
            // show only ivPlat, with the selected icon or the normal icon depending on their state.
            if (data.isAll) {
                itemView.tvName.setGone(true)
                itemView.ivTop.setGone(true)
                itemView.ivPlat.setGone(false)
                itemView.ivTop.setImageResource(R.mipmap.ic_all)
            } else {
                if (data.isHot) {
                    itemView.tvName.setGone(true)
                    itemView.ivTop.setGone(true)
                    itemView.ivPlat.setGone(false)
                    itemView.ivTop.setImageResource(R.mipmap.ic_hot)
                } else if (data.isCollect) {
                    itemView.tvName.setGone(true)
                    itemView.ivTop.setGone(true)
                    itemView.ivPlat.setGone(false)
                    itemView.ivTop.setImageResource(R.mipmap.ic_collect)
                } else {
                    itemView.tvName.setGone(false)
                    itemView.ivTop.setGone(false)
                    itemView.ivPlat.setGone(true)
                    (if (data.select) data.selectIcon else data.icon)?.let {
                        GlideUtil.loadImg(itemView.ivPlat, it, getDp(58), getDp(58))
                    }
                }
            }

            // Background is gold when selected and light grey otherwise, to match the white or
            // grey name text set above.
            itemView.rclParent.delegate.setBackgroundColor(
                Color.parseColor(
                    if (data.select) "#AC8E45" else "#F4F4F4"
                )
            )
        }
    }

    class GameHolder(parent: ViewGroup) :
        BaseHolder<GameData>(parent, R.layout.item_plat_game) {

        override fun convert(data: GameData) {
            itemView.ivCollect.setImageResource(if (data.collect == 1) R.mipmap.game_ic_collect_true_yellow8b else R.mipmap.game_ic_collect_false)

            itemView.flMaintained.setGone(data.is_o() == 2)

            // Cell size for three columns after 18dp of spacing. Example: 1080px wide at 3x
            // density gives (1080 - 54) / 3 = 342px.
            val wh = (screenWidth() - getDp(18)) / 3
            // The name label is hidden for games whose cid is one of these category constants; in
            // all other categories it is shown.
            val isHideGameName = data.cid == Constants.dzptCid || data.cid == Constants.rmdzCid ||
                    data.cid == Constants.qpptCid || data.cid == Constants.rmqpCid ||
                    data.cid == Constants.cpptCid || data.cid == Constants.cpqbCid ||
                    data.cid == Constants.rmcpCid
            itemView.tvGameName.setGone(isHideGameName)
            itemView.tvGameName.text = data.gameName
            // With no icon, the cell's earlier picture (from a recycled item) is cleared.
            data.icon?.let { GlideUtil.loadImg(itemView.ivGameImg, it, wh, wh) } ?: GlideApp.with(itemView.ivGameImg).clear(itemView.ivGameImg)

            itemView.rflCollect.setOnClickListener {
                // mBaseV is expected to be the owning PlatGamesFragment; when the host activity
                // reports that login is needed, the tap is ignored.
                if (((mBaseV as? PlatGamesFragment)?.mActivity as? MainActivity)?.needLogin() == true) return@setOnClickListener

                // Flips the collect flag between 1 and 0 in memory. When gt is present, the change
                // is also saved through updateGameCollect and sent to the server.
                data.collect = if (data.collect != 1) 1 else 0
                data.gt?.let { gt ->
                    mBaseV?.lifecycleScope?.launch {
                        updateGameCollect(data, gt)
                    }
                    Api.collectGame(gt, data.collect)
                }

                // Updates the icon in place instead of rebinding the row, using the same mapping
                // as at the top of convert.
                itemView.ivCollect.setImageResource(if (data.collect == 1) R.mipmap.game_ic_collect_true_yellow8b else R.mipmap.game_ic_collect_false)
            }
        }
    }
}
