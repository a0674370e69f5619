/*
 * Implements a game search screen: the typed keyword is saved to a comma-joined history in MMKV
 * and sent with Api.searchGame, and the reply comes back through processMessageEvent as a
 * SearchGameEvent. That reply is filtered and handed to setSearchGames, which shows it in rvGames;
 * rvGames also carries a history-tag header and a footer holding a recommended-games grid. Tapping
 * a game either opens a local room-select screen directly or calls Api.loginThirdplatGame and
 * shows a loading state. The login reply, a LoginThirdplatGameEvent, then opens either the ZJH
 * module or a web page. mGameName and mGameScreen carry the tapped game's details from the click
 * to that reply, and toLocalGame carries the ZJH launch through to onResume.
 */
package com.sd02.dobhallv

import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pg.zjhbs.ZJH
import com.pg.zjhbs.model.RoomImg
import com.pg.zjhbs.ui.ZJHBSActivity
import com.sd02.common.adapter.BaseAdapter
import com.sd02.common.adapter.BaseHolder
import com.sd02.common.adapter.HolderData
import com.sd02.common.app.App
import com.sd02.common.base.ActivityFlag
import com.sd02.common.event.BusEvent
import com.sd02.common.event.EventBusHelper
import com.sd02.common.extension.delayClick
import com.sd02.common.extension.setGone
import com.sd02.common.util.ReflectUtils
import com.sd02.dobhallv.base.isLogin
import com.sd02.dobhallv.base.MyBaseActivity
import com.sd02.dobhallv.config.Constants
import com.sd02.dobhallv.localgame.ui.brnn.BRNNSelectRoomActivity
import com.sd02.dobhallv.localgame.ui.dznn.DZNNSelectRoomActivity
import com.sd02.dobhallv.localgame.ui.kpqznn.KPQZNNSelectRoomActivity
import com.sd02.dobhallv.localgame.ui.qznn.QZNNSelectRoomActivity
import com.sd02.dobhallv.localgame.ui.tbnn.TBNNSelectRoomActivity
import com.sd02.dobhallv.localgame.ui.tsnn.TSNNSelectRoomActivity
import com.sd02.dobhallv.localgame.ui.ybqznn.YBQZNNSelectRoomActivity
import com.sd02.dobhallv.localgame.ui.yqnn.YQNNSelectRoomActivity
import com.sd02.dobhallv.models.ErrorEvent
import com.sd02.dobhallv.models.FinishGameEvent
import com.sd02.dobhallv.models.GameData
import com.sd02.dobhallv.models.GamesconctrlGamesinfoNewItem
import com.sd02.dobhallv.models.LoginThirdplatGameEvent
import com.sd02.dobhallv.models.SearchGameEvent
import com.sd02.dobhallv.net.Api
import com.sd02.dobhallv.utils.GlideUtil
import com.tencent.mmkv.MMKV
import com.zhy.view.flowlayout.FlowLayout
import com.zhy.view.flowlayout.TagAdapter
import com.zhy.view.flowlayout.TagFlowLayout
import kotlinx.android.synthetic.main.fm_saerch_game.*
import kotlinx.coroutines.launch

class SearchGameActivity : MyBaseActivity() {

    /**
     * Backing list of the history TagAdapter; it is mutated in place and then notifyDataChanged is
     * called, so the adapter must keep this same instance.
     */
    private val historyList = ArrayList<String>()
    /**
     * Set on a click that goes through third-party login, read when the login reply opens the web
     * page, then cleared; it is not cleared on the ZJH path.
     */
    var mGameName: String? = null
    var mGameScreen: Int = 0

    lateinit var vHeader: View
    lateinit var tvHeaderTitle: TextView
    lateinit var ivClearHistory: ImageView
    lateinit var tflHistory: TagFlowLayout
    private lateinit var rvRecommend: RecyclerView
    lateinit var vFoot: View
    private lateinit var tvRefresh: TextView

    /**
     * Set when the ZJH screen is launched, so that the next onResume posts FinishGameEvent once
     * and clears the flag.
     */
    private var toLocalGame = false

    lateinit var searchAdapter: BaseAdapter
    lateinit var recommendAdapter: BaseAdapter

    /**
     * The loading state is hidden first for every event type, so an error reply also ends the
     * spinner started by a click.
     */
    override fun processMessageEvent(event: BusEvent) {
        hideActionLoading()
        when (event) {
            is ErrorEvent -> {
                event.error?.let { showTips(it) }
            }

            is LoginThirdplatGameEvent -> {
                // The ZJH path is taken only when salf is 1 and gameId is exactly "zjhbs"; any
                // other reply falls through to the web URL handling.
                if (event.gameBean.body?.salf == 1) {
                    val data = event.gameBean.body.data
                    if (data?.gameId == "zjhbs") {
                        val roomImgs = ArrayList<RoomImg>();
                        // Each config entry becomes one RoomImg from its tuisai and baoming
                        // fields; a missing config gives an empty list, not a failure.
                        event.gameBean.body.roomImgConfig?.roomImgs?.forEach {
                            roomImgs.add(RoomImg(it.tuisai, it.baoming));
                        }
                        val roomImgConfig = com.pg.zjhbs.model.RoomImgConfig(
                            event.gameBean.body.roomImgConfig?.header,
                            roomImgs
                        );
                        // ZJH must be initialised with the session fields before ZJHBSActivity
                        // starts.
                        ZJH.init(
                            data.apiGameId,
                            data.applobbyroute,
                            data.appgameroute,
                            data.userName,
                            data.token, roomImgConfig
                        )
                        go2Next(
                            ZJHBSActivity::class.java, ActivityFlag.CAN_BACK.apply {
                                // The sex falls back to 1 when no user info is cached.
                                bundle = bundleOf(
                                    "userSex" to (Constants.curUserInfo?.sex ?: 1),
                                )
                            }
                        )
                        toLocalGame = true
                        // Returns early, so the web-page branch and the reset of mGameScreen and
                        // mGameName below are skipped for this path.
                        return
                    }
                }
                val url = event.gameBean.body?.bg_game_url
                // With no URL, the reply's result text is shown as a tip, if there is one.
                if (url.isNullOrBlank()) {
                    event.gameBean.result?.let { showTips(it) }
                } else {
                    go2Next(
                        GamePageWebViewActivity::class.java, ActivityFlag.CAN_BACK.apply {
                            bundle = bundleOf(
                                "url" to url,
                                "screen" to mGameScreen,
                                "gameName" to mGameName,
                            )
                        }
                    )
                }
                // Reset after either outcome, so a later login reply cannot reuse a previous
                // game's name or screen.
                mGameScreen = 0
                mGameName = null
            }

            is SearchGameEvent -> {
                event.bean.body?.list?.let { list ->
                    val newList = mutableListOf<GamesconctrlGamesinfoNewItem>()
                    list.forEach {
                        // Keeps an item only when is_d() is 0 and is_o() is 0 or 2; for example,
                        // is_d 0 with is_o 1 is dropped, while is_o 2 is kept and is later refused
                        // on click.
                        if (it.is_d() == 0 && (it.is_o() == 0 || it.is_o() == 2)) {
                            newList.add(it)
                        }
                    }
                    setSearchGames(newList)
                }
            }
        }
    }

    override fun initView() {
        // Three items per row; the header and footer are added below through searchAdapter.
        rvGames.layoutManager = GridLayoutManager(this, 3)
        // Overrides nothing, so it adds no offsets between items.
        rvGames.addItemDecoration(object : RecyclerView.ItemDecoration() {})
        searchAdapter = BaseAdapter(this)
        // map the holder's data type to the holder class
        ReflectUtils.getTypeClass(SearchGameHolder::class.java, HolderData::class.java)?.let {
            // The key is the hash code of the holder's data class name, which is how BaseAdapter
            // resolves an item's view type to SearchGameHolder.
            searchAdapter.holderManager.mItemType2Holder[it.name.hashCode()] = SearchGameHolder::class.java
        }

        rvGames.adapter = searchAdapter
        searchAdapter.setOnItemClickListener { adapter, view, position ->
            if (!isLogin()) {
                return@setOnItemClickListener
            }
            val data = adapter.getItem(position) as? GameData ?: return@setOnItemClickListener
            // An is_o() of 2 means the game is listed but refused, with a tip shown instead of
            // launching.
            if (data.is_o() == 2) {
                showTips("游戏维护中")
                return@setOnItemClickListener
            }
            // A gt value that is null or not numeric makes toIntOrNull return null, so the click
            // does nothing.
            data.gt?.toIntOrNull()?.let {
                // The listed codes open the matching local room-select screen directly with the
                // game's starLevel; any other code goes through third-party login.
                when (it) {
                    1031 -> {
                        go2Next(
                            BRNNSelectRoomActivity::class.java,
                            ActivityFlag.CAN_BACK.apply {
                                bundle = bundleOf(
                                    "starLevel" to data.starLevel
                                )
                            }
                        )
                    }
                    1034 -> {
                        go2Next(
                            DZNNSelectRoomActivity::class.java,
                            ActivityFlag.CAN_BACK.apply {
                                bundle = bundleOf(
                                    "starLevel" to data.starLevel
                                )
                            }
                        )
                    }
                    1042 -> {
                        go2Next(
                            QZNNSelectRoomActivity::class.java,
                            ActivityFlag.CAN_BACK.apply {
                                bundle = bundleOf(
                                    "starLevel" to data.starLevel
                                )
                            }
                        )
                    }
                    1036 -> {
                        go2Next(
                            TBNNSelectRoomActivity::class.java,
                            ActivityFlag.CAN_BACK.apply {
                                bundle = bundleOf(
                                    "starLevel" to data.starLevel
                                )
                            }
                        )
                    }
                    1037 -> {
                        go2Next(
                            TSNNSelectRoomActivity::class.java,
                            ActivityFlag.CAN_BACK.apply {
                                bundle = bundleOf(
                                    "starLevel" to data.starLevel
                                )
                            }
                        )
                    }
                    1055 -> {
                        go2Next(
                            KPQZNNSelectRoomActivity::class.java,
                            ActivityFlag.CAN_BACK.apply {
                                bundle = bundleOf(
                                    "starLevel" to data.starLevel
                                )
                            }
                        )
                    }
                    1056 -> {
                        go2Next(
                            YQNNSelectRoomActivity::class.java,
                            ActivityFlag.CAN_BACK.apply {
                                bundle = bundleOf(
                                    "starLevel" to data.starLevel
                                )
                            }
                        )
                    }
                    10422 -> {
                        go2Next(
                            YBQZNNSelectRoomActivity::class.java,
                            ActivityFlag.CAN_BACK.apply {
                                bundle = bundleOf(
                                    "starLevel" to data.starLevel
                                )
                            }
                        )
                    }
                    else -> {
                        // Saved here because the web page is opened later, in processMessageEvent,
                        // when the LoginThirdplatGameEvent arrives.
                        mGameName = data.gameName
                        mGameScreen = data.screen
                        Api.loginThirdplatGame(it)
                        showActionLoading()
                    }
                }
            }
        }

        // Inflated with rvGames as parent but not attached, so it receives layout params; it is
        // then added as the adapter's header.
        vHeader = layoutInflater.inflate(R.layout.view_search_game_header, rvGames, false)
        // These view IDs come from another module's R class, while tfl comes from this one.
        tvHeaderTitle = vHeader.findViewById(com.sd02.ydgjv.R.id.tvTitle)
        ivClearHistory = vHeader.findViewById(com.sd02.ydgjv.R.id.ivClear)
        tflHistory = vHeader.findViewById(R.id.tfl)
        val historyAdapter = object : TagAdapter<String>(historyList) {
            override fun getView(parent: FlowLayout, position: Int, t: String): View {
                // Each tag is a plain TextView showing one history keyword.
                val tv = TextView(this@SearchGameActivity)
                tv.text = t
                return tv
            }
        }
        tflHistory.adapter = historyAdapter
        searchAdapter.addHeaderView(vHeader)

        // The footer holds the refresh button and the recommended grid.
        vFoot = layoutInflater.inflate(R.layout.view_search_game_footer, rvGames, false)
        // Delayed so rvGames has been measured. The footer then fills the list's full height and
        // width.
        App.post(300) {
            vFoot.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rvGames.height)
        }
        tvRefresh = vFoot.findViewById(R.id.tvRefresh)
        rvRecommend = vFoot.findViewById(R.id.rvRecommend)
        rvRecommend.layoutManager = GridLayoutManager(this, 3)
        rvRecommend.addItemDecoration(object : RecyclerView.ItemDecoration() {})
        recommendAdapter = BaseAdapter(this)
        ReflectUtils.getTypeClass(SearchGameHolder::class.java, HolderData::class.java)?.let {
            recommendAdapter.holderManager.mItemType2Holder[it.name.hashCode()] = SearchGameHolder::class.java
        }
        rvRecommend.adapter = recommendAdapter
        // Unlike the search grid, every recommended game goes through Api.loginThirdplatGame, with
        // no local room-select shortcut.
        recommendAdapter.setOnItemClickListener { adapter, _, position ->
            if (!isLogin()) {
                return@setOnItemClickListener
            }
            val data = adapter.getItem(position) as? GameData ?: return@setOnItemClickListener
            if (data.is_o() == 2) {
                showTips("游戏维护中")
                return@setOnItemClickListener
            }
            // A gt that is missing or not numeric ends the click before any state changes.
            val code = data.gt?.toIntOrNull() ?: return@setOnItemClickListener
            mGameName = data.gameName
            mGameScreen = data.screen
            Api.loginThirdplatGame(code)
            showActionLoading()
        }
    }

    /**
     * Runs after initView, since it notifies tflHistory's adapter, which initView sets.
     */
    override fun initData() {
        val mmkv = MMKV.defaultMMKV()
        mmkv.getString("search_game_history", null)?.let {
            // History is stored as one comma-joined string, so "a,b" becomes the tags "a" and "b".
            val split = it.split(",")
            historyList.addAll(split)
            tflHistory.adapter.notifyDataChanged()
        }
        // The clear icon's visibility follows whether any history was loaded.
        ivClearHistory.setGone(historyList.isNotEmpty())
    }

    override fun initListener() {
        ivBack.delayClick {
            back2Pre()
        }
        ivClearHistory.delayClick {
            // Clears the in-memory tags and the stored key together, so the history stays empty
            // after the screen reopens.
            historyList.clear()
            tflHistory.adapter.notifyDataChanged()
            MMKV.defaultMMKV().removeValueForKey("search_game_history")
            ivClearHistory.setGone(false)
        }
        rtvSearch.delayClick {
            searchGame()
        }
        // Returns true only for the IME search action, so the action is consumed there and other
        // actions keep their default handling.
        retSearch.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                searchGame()
                return@setOnEditorActionListener true
            }
            return@setOnEditorActionListener false
        }
        tvRefresh.delayClick {
            // Runs in lifecycleScope, so the refresh is cancelled if the activity is destroyed.
            lifecycleScope.launch {
                refreshRecommendGames()
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fm_saerch_game
    }

    /**
     * Returning true lets processMessageEvent receive the API reply events.
     */
    override fun useEventBus(): Boolean {
        return true
    }

    override fun onResume() {
        super.onResume()
        // Runs when returning from the ZJH screen; the flag is cleared first so FinishGameEvent is
        // posted only once per launch.
        if (toLocalGame) {
            toLocalGame = false
            EventBusHelper.post(FinishGameEvent())
        }
    }

    private fun searchGame() {
        val keyword = retSearch.text.toString()
        // A blank keyword neither changes the history nor triggers a search.
        if (keyword.isBlank()) return
        var history = MMKV.defaultMMKV().getString("search_game_history", null)
        // Appends the keyword unless it is already stored: "a,b" with "c" becomes "a,b,c", while
        // "a,b" with "b" stays the same, and no stored value gives just "c".
        if (history.isNullOrBlank()) history = keyword else {
            val split = history.split(",")
            if (!split.contains(keyword)) history += ",$keyword"
        }
        // Only the stored string is updated here; historyList is refilled from it by initData.
        MMKV.defaultMMKV().putString("search_game_history", history)
        // The results arrive later as a SearchGameEvent in processMessageEvent.
        Api.searchGame(keyword)
    }

    private fun setSearchGames(list: MutableList<GamesconctrlGamesinfoNewItem>) {
        // Hands the filtered list to setSearchGamesBlock inside lifecycleScope, so the update is
        // cancelled with the activity.
        lifecycleScope.launch {
            setSearchGamesBlock(list)
        }
    }

    /**
     * The holder for both grids: it binds the game name and loads the icon with GlideUtil; when
     * the icon is null, no load is started.
     */
    class SearchGameHolder(viewGroup: ViewGroup) :
        BaseHolder<GameData>(viewGroup, R.layout.item_search_game) {
        override fun convert(data: GameData) {
            itemView.findViewById<TextView>(R.id.tvName).text = data.gameName
            data.icon?.let {
                GlideUtil.loadImg(itemView.findViewById(R.id.ivGame), it)
            }
        }
    }
}
