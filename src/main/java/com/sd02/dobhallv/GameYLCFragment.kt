/*
 * Builds a home tab that lists game categories: a banner of promotional images sits above the list
 * as its header, and each row below is one category read from the local Room database. initData
 * reads the category rows on an IO coroutine and attaches each row's platform or game list through
 * getPlatsOrGames. It then hands the finished list to YLCGameTypeAdapter on the main thread. A row
 * shows either one clickable picture or a horizontal BannerViewPager whose pages are bound by
 * GameBannerAdapter; each page is a three-column grid drawn by GameBannerImgAdapter, and taps in
 * those grids open further screens through this fragment's go2Next or the hosting MainActivity.
 */
package com.sd02.dobhallv

import android.graphics.Color
import android.graphics.Rect
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.sd02.common.adapter.HolderData
import com.sd02.common.app.App
import com.sd02.common.base.ActivityFlag
import com.sd02.common.extension.delayClick
import com.sd02.common.extension.getDp
import com.sd02.common.extension.screenWidth
import com.sd02.common.extension.setGone
import com.sd02.common.glide.GlideApp
import com.sd02.dobhallv.base.MyBaseFragment
import com.sd02.dobhallv.base.getMainAgentId
import com.sd02.dobhallv.base.loadUrl
import com.sd02.dobhallv.base.splitList
import com.sd02.dobhallv.localgame.ui.brnn.BRNNSelectRoomActivity
import com.sd02.dobhallv.localgame.ui.dznn.DZNNSelectRoomActivity
import com.sd02.dobhallv.localgame.ui.kpqznn.KPQZNNSelectRoomActivity
import com.sd02.dobhallv.localgame.ui.qznn.QZNNSelectRoomActivity
import com.sd02.dobhallv.localgame.ui.tbnn.TBNNSelectRoomActivity
import com.sd02.dobhallv.localgame.ui.tsnn.TSNNSelectRoomActivity
import com.sd02.dobhallv.localgame.ui.ybqznn.YBQZNNSelectRoomActivity
import com.sd02.dobhallv.localgame.ui.yqnn.YQNNSelectRoomActivity
import com.sd02.dobhallv.models.GamesconctrlGamesinfoNewItem
import com.sd02.dobhallv.models.GamesconctrlPlatsinfoBean
import com.sd02.dobhallv.room.DatabaseManager
import com.sd02.dobhallv.utils.GlideUtil
import com.tencent.mmkv.MMKV
import com.zhpan.bannerview.BannerViewPager
import com.zhpan.bannerview.BaseBannerAdapter
import com.zhpan.bannerview.BaseViewHolder
import kotlinx.android.synthetic.main.fm_game_ylc.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class GameYLCFragment : MyBaseFragment() {

    override fun getLayoutId(): Int = R.layout.fm_game_ylc

    /**
     * Sets up the vertical category list and builds the promotional banner as its header view;
     * adapter must be assigned here before initData calls setNewInstance on it.
     */
    override fun initView() {
        rv.layoutManager = LinearLayoutManager(mContext)
        adapter = YLCGameTypeAdapter(this)
        rv.adapter = adapter
        // The banner layout is inflated against rv without attaching, so it gets RecyclerView
        // layout params but is added only through addHeaderView below.
        val adView: View = layoutInflater.inflate(R.layout.view_game_ylc_banner, rv, false)
        bvpAD = adView.findViewById(R.id.bvpAD)
        val banners: MutableList<String> = mutableListOf()
        val bannersStr = MMKV.defaultMMKV().getString("home_page_banners", null)
        // Fallback: a fixed set of mipmap resource names, with one extra leading page only when
        // getMainAgentId() matches the given id.
        if (bannersStr.isNullOrBlank()) {
            if (getMainAgentId() == "4932004") {
                banners.add("banner1_0707")
            }

            banners.add("banner2")
            banners.add("banner3")
            banners.add("banner4")

            banners.add("banner5")
            banners.add("banner6")
            banners.add("banner7")
        } else {
            // Pieces are taken as they are, with no trimming, so a stray space or an empty piece
            // becomes a name that must match a resource exactly.
            bannersStr.split(",").forEach { banners.add(it) }
        }
        // Pages auto-advance and wrap around, with 15dp rounded corners and a slider indicator
        // whose inactive and active colors are set by the two hex values.
        bvpAD.setAutoPlay(true)
            .setCanLoop(true)
            .setRoundCorner(getDp(15))
            .setIndicatorGravity(4)
            .setIndicatorSliderColor(Color.parseColor("#8FFFFFFF"), Color.parseColor("#FFFFFF"))
            .setIndicatorSliderRadius(getDp(2), getDp(4))
            .setAdapter(object : BaseBannerAdapter<String>() {
                // Each banner entry is either a URL or the name of a mipmap resource; the same
                // item layout serves both cases.
                override fun bindData(
                    holder: BaseViewHolder<String>,
                    data: String,
                    position: Int,
                    pageSize: Int
                ) {
                    //大厅轮播如果带上了http就认为是网络地址
                    if (data.contains("http")) {
                        GlideUtil.loadImg(
                            holder.itemView.findViewById<AppCompatImageView>(R.id.ivItemImg),
                            data
                        )
                    } else {
                        // getIdentifier returns 0 when no mipmap has this name, so an unknown name
                        // leads to setImageResource(0) rather than an exception.
                        val imgId = resources.getIdentifier(data, "mipmap", mContext?.packageName)
                        holder.itemView.findViewById<AppCompatImageView>(R.id.ivItemImg)
                            .setImageResource(imgId)
                    }
                }

                override fun getLayoutId(viewType: Int): Int {
                    return R.layout.item_game_ylc_ad_banner
                }
            }).create(banners)
        // The banner becomes the list's header, so it scrolls with the category rows instead of
        // staying fixed above them.
        adapter.addHeaderView(adView)
    }

    /**
     * Runs the database reads off the main thread and posts the built rows back; the order of rows
     * follows the order returned by gameTypeDao().getAll().
     */
    override fun initData() {
        lifecycleScope.launch(Dispatchers.IO) {
            val gameTypes = DatabaseManager.db.gameTypeDao().getAll()
            val list: MutableList<YLCGameTypeData> = mutableListOf()
            // Only rows with is_o equal to 0 and a ctype in this list are kept; a null result from
            // the DAO leaves list empty, and the adapter is still given that empty list.
            gameTypes?.filter {
                it.is_o == 0 && it.ctype in listOf(
                    "qipaidating",
                    "dianzipingtai",
                    "zhenrenshixun",
                    "caipiaopingtai",
                    "buyupingtai","tiyu",
                    "pmtiyuyuansheng",
                    "fbtiyuyuansheng"
                )
            }
                ?.forEach {
                    // A row with a null ctype is skipped; rows whose ctype matches no branch add
                    // nothing.
                    when (val ctype = it.ctype ?: return@forEach) {
                        //棋牌电子排序
                        "qipaidating" -> {
                            // These two category kinds carry platform entries (getPlatsOrGames
                            // with true) and set isSort to true; no single image is used.
                            list.add(
                                YLCGameTypeData(
                                    it.cid,
                                    ctype,
                                    true,
                                    0,
                                    null,
                                    getPlatsOrGames(true, it.cid)
                                )
                            )
                        }

                        "dianzipingtai" -> {
                            list.add(
                                YLCGameTypeData(
                                    it.cid,
                                    ctype,
                                    true,
                                    0,
                                    null,
                                    getPlatsOrGames(true, it.cid)
                                )
                            )
                        }
                        //电竞单个图片
                        "dianjing" -> {
                            // A "dianjing" row carries no list, only a fixed local background
                            // image, so the adapter shows it as one picture.
                            list.add(
                                YLCGameTypeData(
                                    it.cid, ctype, false, R.mipmap.bg_game_ylc_dianjing,
                                    null,
                                    null
                                )
                            )
                        }
                        //体育捕鱼真人不排序
                        "buyupingtai", "zhenrenshixun","tiyu" -> {
                            // These kinds carry individual game entries instead of platforms, and
                            // isSort is false.
                            list.add(
                                YLCGameTypeData(
                                    it.cid,
                                    ctype,
                                    false,
                                    0,
                                    null,
                                    getPlatsOrGames(false, it.cid)
                                )
                            )
                        }

                        "caipiaopingtai" -> {
                            // The lottery row, like the "dianjing" one, is a single picture with
                            // no list; its click handler lives in YLCGameTypeAdapter.
                            list.add(
                                YLCGameTypeData(
                                    it.cid, ctype, false, R.mipmap.bg_game_ylc_caipiao,
                                    null,
                                    null
                                )
                            )
                        }
                    }
                }
            // Adapter changes must happen on the main thread, so the finished list is handed over
            // here after all database reads complete.
            withContext(Dispatchers.Main) {
                adapter.setNewInstance(list)
            }
        }
    }

    /**
     * Created in initView; it must exist before initData posts data to it.
     */
    lateinit var adapter: YLCGameTypeAdapter
    /**
     * Header banner view, found inside the inflated header layout in initView.
     */
    private lateinit var bvpAD: BannerViewPager<String>

    /**
     * Returns platforms when isGetPlat is true, otherwise games, for one category id; both
     * branches return null if the DAO does, and both drop entries with is_d other than 0 or is_o
     * other than 0 and 2.
     */
    private suspend fun getPlatsOrGames(
        isGetPlat: Boolean,
        cid: Int
    ): List<HolderData>? {
        return if (isGetPlat) {
            // is_o equal to 2 is kept on purpose: such entries are still shown, marked as under
            // maintenance by GameBannerImgAdapter and blocked on tap.
            DatabaseManager.db.gamesconctrlPlatsinfoBeanDao().getByCid(cid)?.filter { plat ->
                plat.is_d == 0 && (plat.is_o == 0 || plat.is_o == 2)
            }
        } else {
            // Games also need a non-blank gt, because the tap handler parses gt as an integer to
            // choose what to launch.
            DatabaseManager.db.gamesconctrlGamesinfoNewDao().getByCid(cid)?.filter { game ->
                game.is_d == 0 && (game.is_o == 0 || game.is_o == 2) && !game.gt.isNullOrBlank()
            }
        }
    }

    override fun initListener() {

    }

    override fun onUserVisibilityChanged(userVisible: Boolean) {

    }

    /**
     * One category row: singleImgId and singleImgUrl feed the single-picture rows, while list
     * holds the platforms or games that are split into pages; list is null for single-picture
     * rows.
     */
    data class YLCGameTypeData(
        val cid: Int,
        val ctype: String,
        val isSort: Boolean,
        val singleImgId: Int,
        val singleImgUrl: String?,
        val list: List<HolderData>?,
    ) : HolderData

    /**
     * Binds one page of the row's BannerViewPager, where each page is a list of entries shown as a
     * three-column grid; the fragment is kept so taps can navigate.
     */
    class GameBannerAdapter(private val fragment: GameYLCFragment) :
        BaseBannerAdapter<List<HolderData>>() {
        override fun bindData(
            holder: BaseViewHolder<List<HolderData>>,
            data: List<HolderData>,
            position: Int,
            pageSize: Int
        ) {
            // Page views are recycled, so the grid is configured only the first time (adapter
            // still null) and later binds only swap the data at the end.
            val view = holder.itemView.findViewById<RecyclerView>(R.id.rvGameYLCItem)
            if (view.adapter == null) {
                // Three columns; App.instance is used as the context for the layout manager.
                view.layoutManager = GridLayoutManager(App.instance, 3)
                view.addItemDecoration(object : RecyclerView.ItemDecoration() {
                    override fun getItemOffsets(
                        outRect: Rect,
                        itemView: View,
                        parent: RecyclerView,
                        state: RecyclerView.State
                    ) {
                        // Each cell gets 2dp on every side, so adjacent cells end up 4dp apart.
                        outRect.set(getDp(2), getDp(2), getDp(2), getDp(2))
                    }
                })
                // The click listener reads the tapped item with getItem(position), so it stays
                // correct after the page's data is replaced on a later bind.
                view.adapter = GameBannerImgAdapter().apply {
                    setOnItemClickListener { _, _, position ->
                        when (val item = getItem(position)) {
                            is GamesconctrlPlatsinfoBean -> {
                                // A platform tap opens the game list for that platform, passing
                                // its cid, p_code and p_name as the title.
                                fragment.go2Next(
                                    GameList2Activity::class.java,
                                    ActivityFlag.CAN_BACK
                                        .apply {
                                            bundle = bundleOf(
                                                "cid" to item.cid,
                                                "pCode" to item.p_code,
                                                "title" to item.p_name
                                            )
                                        }
                                )
                            }

                            is GamesconctrlGamesinfoNewItem -> {
                                // For a game, the tap stops if needLogin() returns true, and a
                                // game whose is_o is 2 only shows a maintenance tip.
                                if ((fragment.mActivity as? MainActivity)?.needLogin() == true) return@setOnItemClickListener
                                if (item.is_o == 2) {
                                    (fragment.mActivity as? MainActivity)?.showTips("游戏维护中")
                                    return@setOnItemClickListener
                                }
                                //游戏
                                if (item.cid == BuildConfig.localGameCid) {
                                    // Games in the local game category open a room-select screen
                                    // chosen by their gt code; star_level is passed on to that
                                    // screen.
                                    val starLevel = item.star_level
                                    (when (item.gt?.toIntOrNull() ?: return@setOnItemClickListener) {
                                        // Each listed gt code maps to one room-select activity; a
                                        // code not listed gives null, so nothing opens, and a gt
                                        // that is not a number ends the handler.
                                        1042 -> {
                                            QZNNSelectRoomActivity::class.java
                                        }

                                        1055 -> {
                                            KPQZNNSelectRoomActivity::class.java
                                        }

                                        1034 -> {
                                            DZNNSelectRoomActivity::class.java
                                        }

                                        1037 -> {
                                            TSNNSelectRoomActivity::class.java
                                        }

                                        1031 -> {
                                            BRNNSelectRoomActivity::class.java
                                        }
                                        1036 -> {
                                            TBNNSelectRoomActivity::class.java
                                        }
                                        1056 -> {
                                            YQNNSelectRoomActivity::class.java
                                        }
                                        10422 -> {
                                            YBQZNNSelectRoomActivity::class.java
                                        }
                                        else -> {
                                            null
                                        }
                                    })?.let {
                                        // The room-select screen is opened with only starLevel in
                                        // its bundle.
                                        fragment.go2Next(
                                            it,
                                            ActivityFlag.CAN_BACK.apply {
                                                bundle = bundleOf("starLevel" to starLevel)
                                            })
                                    }
                                    return@setOnItemClickListener
                                }
                                // Other games go straight to MainActivity.toGame with the parsed
                                // gt; if gt does not parse, nothing happens.
                                item.gt?.toIntOrNull()?.let {
                                    (fragment.mActivity as? MainActivity)
                                        ?.toGame(item.gtn, item.screen, it,)
                                }
                            }
                        }
                    }
                }
            }
            (view.adapter as? GameBannerImgAdapter)?.setNewInstance(ArrayList(data))
        }

        /**
         * Every page uses the same layout, which holds the rvGameYLCItem grid.
         */
        override fun getLayoutId(viewType: Int): Int {
            return R.layout.item_game_ylc_game_type
        }
    }

    /**
     * Draws one cell of a page grid: the entry's icon plus a maintenance overlay.
     */
    class GameBannerImgAdapter :
        BaseQuickAdapter<HolderData, com.chad.library.adapter.base.viewholder.BaseViewHolder>(R.layout.item_game_ylc_game_img) {
        override fun convert(helper: com.chad.library.adapter.base.viewholder.BaseViewHolder, data: HolderData) {
            // Picks the icon and the maintenance flag per entry type: platforms use a_icon, local
            // games a_icon, other games p_icon; any other type has no icon and no overlay.
            val (icon, isMaintained) = when (data) {
                is GamesconctrlPlatsinfoBean -> {
                    Pair(data.a_icon, data.is_o == 2)
                }

                is GamesconctrlGamesinfoNewItem -> {
                    Pair(
                        if (data.cid == BuildConfig.localGameCid) data.a_icon else data.p_icon,
                        data.is_o == 2
                    )
                }

                else -> {
                    Pair(null, false)
                }
            }
            // The overlay is shown exactly when the entry's is_o is 2, the same state that blocks
            // taps in GameBannerAdapter.
            setGone(helper.getView<FrameLayout>(R.id.flMaintained), isMaintained)
            // Cell width is a third of the screen after 38dp of margins; for a 1080px screen where
            // getDp(38) gives 114px, each cell is (1080 - 114) / 3 = 322px wide.
            val width = (screenWidth() - getDp(38)) / 3
            val imgView = helper.getView<ImageView>(R.id.ivGameImg)
            // With no icon, the cell's earlier picture (from a recycled item) is cleared.
            if (icon != null) {
                GlideUtil.loadImg(
                    imgView,
                    icon,
                    width,
                    getDp(135),
                    getDp(15)
                )
            } else {
                GlideApp.with(imgView).clear(imgView)
            }
        }
    }

    /**
     * Binds one category row: a title and icon, then either a single clickable picture or a paged
     * grid with previous/next arrows and a "more" button.
     */
    class YLCGameTypeAdapter(val fragment: GameYLCFragment) :
        BaseQuickAdapter<YLCGameTypeData, com.chad.library.adapter.base.viewholder.BaseViewHolder>(R.layout.item_game_ylc) {
        override fun convert(
            helper: com.chad.library.adapter.base.viewholder.BaseViewHolder,
            data: YLCGameTypeData,
        ) {
            // text and icon stay null and 0 for a ctype with no branch below; the two single-image
            // values are filled only for the lottery and "dianjing" kinds.
            var text: String? = null
            var icon = 0

            var singleImgId = 0
            var singleImgUrl: String? = null

            when (data.ctype) {

                "qipaidating" -> {
                    icon = R.mipmap.main_icon_qp_blue
                    text = "棋牌"
                }

                "dianzipingtai" -> {
                    icon = R.mipmap.main_icon_dz_blue
                    text = "电子"
                }

                "dianjing" -> {
                    icon = R.mipmap.main_icon_dj_blue
                    text = "电竞"
                    singleImgId = R.mipmap.bg_game_ylc_dianjing
                    singleImgUrl = data.singleImgUrl
                }

                "buyupingtai" -> {
                    icon = R.mipmap.main_icon_by_blue
                    text = "捕鱼"
                }

                "tiyu" -> {
                    icon = R.mipmap.main_icon_ty_blue
                    text = "体育"
                }

                "zhenrenshixun" -> {
                    icon = R.mipmap.main_icon_zr_blue
                    text = "视讯"
                }

                "caipiaopingtai" -> {
                    icon = R.mipmap.main_icon_cp_blue
                    text = "彩票"
                    singleImgId = R.mipmap.bg_game_ylc_caipiao
                    singleImgUrl = data.singleImgUrl
                }

                "local_game" -> {
                    icon = R.mipmap.main_icon_local_game_blue
                    text = "牛牛"
                }
            }
            // The row's name and icon come from the when block above; icon 0 gives
            // setImageResource(0).
            helper.setText(R.id.tvTypeName, text)
                .setImageResource(R.id.ivTypeIcon, icon)
            val bvp = helper.getView<BannerViewPager<List<HolderData>>>(R.id.bvp)
            val ivImg = helper.getView<ImageView>(R.id.ivImg)
            var isHasMore = false
            // Lottery and "dianjing" rows hide the pager, show one picture and open the game list
            // for their cid with a fixed title; they never show arrows.
            if (data.ctype == "caipiaopingtai") {
                setGone(bvp, false)
                setGone(ivImg, true)
                // singleImgUrl comes from the row data and is null for rows built in initData, so
                // the picture comes from singleImgId given to loadUrl.
                ivImg.loadUrl(singleImgUrl, 0, singleImgId, singleImgId)
                // delayClick is used for every tap handler in this row, including the arrows and
                // the "more" button.
                ivImg.delayClick {
                    fragment.go2Next(
                        GameList2Activity::class.java,
                        ActivityFlag.CAN_BACK.apply {
                            bundle = bundleOf(
                                "title" to "彩票游戏",
                                "cid" to data.cid
                            )
                        }
                    )
                }

                isHasMore = false
            } else if (data.ctype == "dianjing") {
                setGone(bvp, false)
                setGone(ivImg, true)
                ivImg.loadUrl(singleImgUrl, 0, singleImgId, singleImgId)
                ivImg.delayClick {
                    fragment.go2Next(
                        GameList2Activity::class.java,
                        ActivityFlag.CAN_BACK.apply {
                            bundle = bundleOf(
                                "title" to "电竞游戏",
                                "cid" to data.cid
                            )
                        }
                    )
                }
                isHasMore = false
            } else {
                // All other rows show the pager instead of the single picture.
                setGone(bvp, true)
                setGone(ivImg, false)
                // The row's entries are passed through splitList(6), and each resulting group
                // becomes one pager page; a null list gives a size of 0.
                val list = data.list?.splitList(6)
                val size = list?.size ?: 0
                // With more than one page, the pager loops and the arrows show; the "more" button
                // also needs isHasMore and is limited to the local-game cid and the three listed
                // ctypes.
                isHasMore = size > 1
                // Paging is manual only: no auto-play and no indicator, so the arrows and swipes
                // are the only ways to move between pages.
                bvp.setAutoPlay(false)
                    .setCanLoop(size > 1)
                    .setIndicatorVisibility(View.GONE)
                    .setAdapter(GameBannerAdapter(fragment)).create(list)
            }
            //是否显示滑动箭头
            val ivPre = helper.getView<ImageView>(R.id.ivPre)
            val ivNext = helper.getView<ImageView>(R.id.ivNext)
            // Both arrows start visible only when there is more than one page; the arrow handlers
            // then hide one of them at either end.
            setGone(ivPre, isHasMore)
            setGone(ivNext, isHasMore)
            // Moves one page back and hides an arrow at either end; the handler stops if the pager
            // has no data.
            ivPre.delayClick {
                // For page counts below Int.MAX_VALUE / 2000 (1073741), the division gives 0, so
                // the offset term is 0; with 3 pages and currentItem 1 the result is 0.
                val currentItem =
                    bvp.currentItem - 1 - 1000 * ((bvp.data?.size ?: return@delayClick) / (Int.MAX_VALUE / 2000))
                if (currentItem >= (bvp.data?.size ?: return@delayClick)) {
                    setGone(ivPre, true)
                    setGone(ivNext, false)
                } else {
                    if (currentItem <= 0) {
                        setGone(ivPre, false)
                        setGone(ivNext, true)
                    } else {
                        setGone(ivPre, false)
                        setGone(ivNext, false)
                    }
                    // The pager is moved one page back in every case except when the computed
                    // index is at or past the page count.
                    bvp.setCurrentItem(bvp.currentItem - 1, true)
                }
            }
            // Mirror of the previous-arrow handler: moves one page forward, hiding the next arrow
            // on the last page and the previous one at index 0 or below.
            ivNext.delayClick {
                // Same offset term as the previous handler; with 3 pages and currentItem 1 the
                // result is 2, the last index, so the next arrow hides.
                val currentItem =
                    bvp.currentItem + 1 - 1000 * ((bvp.data?.size ?: return@delayClick) / (Int.MAX_VALUE / 2000))
                if (currentItem <= 0) {
                    setGone(ivPre, false)
                    setGone(ivNext, true)
                } else {
                    if (currentItem >= (bvp.data?.size ?: return@delayClick) - 1) {
                        setGone(ivPre, true)
                        setGone(ivNext, false)
                    } else {
                        setGone(ivPre, false)
                        setGone(ivNext, false)
                    }
                    // The pager advances one page unless the computed index is 0 or below.
                    bvp.setCurrentItem(bvp.currentItem + 1, true)
                }
            }

            // "More" hides something through MainActivity.onHideClick for the local-game cid, and
            // opens a titled game list for the three listed ctypes; other rows do nothing on tap.
            helper.getView<View>(R.id.rtvMore).delayClick {
                when {
                    //特殊处理 CID
                    data.cid == BuildConfig.localGameCid -> {
                        (fragment.mContext as? MainActivity)?.onHideClick()
                    }

                    // The row's label is passed as the list title, as the lottery and e-sports rows do.
                    data.ctype == "buyupingtai" || data.ctype == "zhenrenshixun" || data.ctype == "tiyu" -> {
                        fragment.go2Next(
                            GameList2Activity::class.java, ActivityFlag.CAN_BACK
                                .apply {
                                    bundle = bundleOf("title" to "${text}游戏", "cid" to data.cid)
                                }
                        )
                    }
                }
            }
            //是否显示更多按钮
            helper.setVisible(
                R.id.rtvMore,
                //特殊处理
                (data.cid == BuildConfig.localGameCid || data.ctype == "buyupingtai" || data.ctype == "zhenrenshixun" || data.ctype=="tiyu") && isHasMore
            )
        }

    }
}
