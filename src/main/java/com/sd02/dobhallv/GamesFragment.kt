/*
 * Builds the games home screen: a horizontal row of game-category tabs, a matching set of pages in
 * `vp`, a side drawer of betting and push preferences, and a wallet balance with a refresh
 * animation. initData reads cached category records from the Room database through
 * initGameTypeByLocal, turns each allowed ctype into one tab entry and one page in the same order,
 * and asks the server for the list only when the cache is empty and a user is logged in. The
 * server's answer is only written to the database here, so it first shows up in tabs the next time
 * initData runs. processMessageEvent dispatches bus events by type to update the shared user info
 * in Constants, the balance, the selected tab and values cached in MMKV. Each drawer preference is
 * kept in a private field, an MMKV key and its views, which initView reads back and each change
 * method keeps in step.
 */
package com.sd02.dobhallv

import android.animation.ObjectAnimator
import android.view.View
import android.view.ViewGroup
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.AbsoluteSizeSpan
import android.view.animation.LinearInterpolator

import androidx.appcompat.widget.LinearLayoutCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView

import com.gyf.immersionbar.ImmersionBar
import com.sd02.common.adapter.BaseAdapter
import com.sd02.common.adapter.BaseHolder
import com.sd02.common.adapter.HolderData
import com.sd02.common.app.App
import com.sd02.common.base.ActivityFlag
import com.sd02.common.event.BusEvent
import com.sd02.common.extension.delayClick
import com.sd02.common.extension.getDp
import com.sd02.common.extension.getSp
import com.sd02.common.extension.screenWidth
import com.sd02.common.extension.setGone
import com.sd02.common.extension.setVisible
import com.sd02.common.util.NumberUtils
import com.sd02.common.util.ReflectUtils
import com.sd02.dobhallv.adapter.FmPagerAdapter
import com.sd02.dobhallv.base.MyBaseFragment
import com.sd02.dobhallv.base.isLogin
import com.sd02.dobhallv.config.Constants
import com.sd02.dobhallv.models.AccountInfoInfoEvent
import com.sd02.dobhallv.models.ChangeGamesFragmentTabEvent
import com.sd02.dobhallv.models.CmsInfoEvent
import com.sd02.dobhallv.models.ErrorEvent
import com.sd02.dobhallv.models.FinishGameEvent
import com.sd02.dobhallv.models.GamesconctrlTypesinfoBean
import com.sd02.dobhallv.models.GamesconctrlTypesinfoEvent
import com.sd02.dobhallv.models.LoginOrRegisterSuccessEvent
import com.sd02.dobhallv.models.LogoutThirdPlaEvent
import com.sd02.dobhallv.models.LogoutThirdplatHandEvent
import com.sd02.dobhallv.models.RealDataEvent
import com.sd02.dobhallv.models.RefreshMainPageUserInfoEvent
import com.sd02.dobhallv.net.Api
import com.sd02.dobhallv.net.SocketHelper
import com.sd02.dobhallv.room.DatabaseManager
import com.sd02.dobhallv.utils.GlideUtil
import com.sd02.dobhallv.widgets.SmoothScrollLayoutManager
import com.sd02.dobhallv.xj.HomeSportEvent
import com.sd02.dobhallv.xj.fb.fragment.HomeFBFragment
import com.sd02.dobhallv.xj.pm.fragment.HomePmFragment
import com.tencent.mmkv.MMKV

import java.io.UnsupportedEncodingException
import java.math.BigDecimal
import java.text.DecimalFormat
import java.util.ArrayList
import java.util.Random

import kotlin.math.abs

import kotlinx.android.synthetic.main.fm_games.*
import kotlinx.android.synthetic.main.item_games_game_type.view.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * initView, initData and initListener override hooks of MyBaseFragment, and useEventBus returns
 * true, so bus events reach processMessageEvent.
 */
class GamesFragment : MyBaseFragment() {

    /**
     * One tab entry. select and padding are var so that the click handler and findGameTypeIndex
     * can flip them in place and then call notifyItemChanged, which makes the adapter's own list
     * the record of which tab is selected. padding defaults to false and is set to true only for
     * the PM and FB sports tabs.
     */
    data class GameTypeData(
        val name: String,
        val selectIcon: Int,
        val unselectIcon: Int,
        var select: Boolean,
        var padding: Boolean? = false
    ) :
        HolderData

    /**
     * Binds one tab entry. initView registers it with the adapter through ReflectUtils.
     */
    class GameTypeHolder(viewGroup: ViewGroup) :
        BaseHolder<GameTypeData>(viewGroup, R.layout.item_games_game_type) {

        override fun convert(data: GameTypeData) {
            // Each tab is one fifth of the screen width, so five tabs fill the row and any further
            // tabs must be scrolled into view.
            itemView.tvGameTypeName.run {
                val layoutParams = layoutParams as LinearLayoutCompat.LayoutParams
                layoutParams.width = screenWidth() / 5
                layoutParams.height = LinearLayoutCompat.LayoutParams.WRAP_CONTENT
                this.layoutParams = layoutParams
            }

            // A null padding counts as false. When it is true, 32 pixels on every side shrink the
            // icon inside its view.
            val padding = data.padding == true
            itemView.ivGameTypeIcon.setImageResource(if (data.select) data.selectIcon else data.unselectIcon)
            itemView.ivGameTypeIcon.setPadding(
                if (padding) 32 else 0,
                if (padding) 32 else 0,
                if (padding) 32 else 0,
                if (padding) 32 else 0
            )
            itemView.tvGameTypeName.text = data.name
            // The unselected colour has eight hex digits, which Color.parseColor reads as alpha
            // followed by RGB.
            itemView.tvGameTypeName.setTextColor(Color.parseColor(if (data.select) "#F5DDB7" else "#8FFFFFFF"))
            itemView.ivSelect.setVisible(data.select)
        }
    }

    /**
     * Assigned in initView. It must be set before any ChangeGamesFragmentTabEvent is handled,
     * because reading an unset lateinit property throws.
     */
    private lateinit var gameTypeAdapter: BaseAdapter
    /**
     * Time in milliseconds at which refreshMoney last started. The LogoutThirdplatHandEvent branch
     * uses it to keep the spinner visible for at least one second.
     */
    private var refreshTime = 0L

    /**
     * Non-null while a refresh spin is running. The LogoutThirdplatHandEvent branch and the
     * 5-second timeout in refreshMoney both cancel it and set it to null, and the timeout acts
     * only while it is still non-null, so whichever comes first resets the views.
     */
    private var refreshUserInfoAnimation: ObjectAnimator? = null

    /**
     * Pages in the same order as the tab entries, so tab position i always opens page i. It is
     * cleared at the start of initData.
     */
    private val fragments = ArrayList<Fragment>()

    override fun processMessageEvent(event: BusEvent) {
        // Hides any loading indicator and shows the error text when one is present.
        if (event is ErrorEvent) {
            hideActionLoading()
            event.error?.also { showTips(it) }
        } else if (event is LoginOrRegisterSuccessEvent) {
            // Switches the header between the login/register buttons and the balance views, then
            // requests fresh account and CMS info.
            changeViewWithHasUser()

            Api.getAccountInfo()
            Api.cmsInfo()
        } else if (event is AccountInfoInfoEvent) {
            // Replaces the shared user info. When the body is null, the block below is skipped and
            // the balance stays as it was.
            Constants.curUserInfo = event.accountInfoBean.body

            Constants.curUserInfo?.also { userInfoBean ->
                setMoney(userInfoBean.bag_money)

                // Stores the user id as a string under "cur_user_id".
                MMKV.defaultMMKV().putString("cur_user_id", userInfoBean.userid.toString())

                // A sex of 0 counts as unset. A random value from NumberUtils.randomInt(1, 2) is
                // stored locally and sent to the server.
                if (userInfoBean.sex == 0) {
                    userInfoBean.sex = NumberUtils.randomInt(1, 2)
                    Api.setSex(userInfoBean.sex)
                }
                // Runs only while no avatar has been stored. For example, avatarNo 7 stores
                // "photo_sex_7", and later account-info events keep that first choice because the
                // key then exists. avatar_no is set only on the local bean.
                if (MMKV.defaultMMKV().getString("select_avatar", null) == null) {
                    val avatarNo = NumberUtils.randomInt(1, 20)
                    val avatar = "photo_sex_$avatarNo"
                    userInfoBean.avatar_no = avatarNo
                    MMKV.defaultMMKV().putString("select_avatar", avatar)
                }
                // A null or blank nickname is replaced on the local bean only. This code does not
                // send it to the server.
                userInfoBean.nickname.apply {
                    if (isNullOrBlank())
                        userInfoBean.nickname = getRandomNickName()
                }
            }
        } else if (event is RefreshMainPageUserInfoEvent) {
            // Re-evaluates which header views show, and the balance, from the shared user state.
            changeViewWithHasUser()
        } else if (event is GamesconctrlTypesinfoEvent) {
            // Writes the category list to Room on the IO dispatcher. The tabs are not rebuilt
            // here; the list is read on the next initData.
            event.gamesBean.body?.also { list ->
                lifecycleScope.launch(Dispatchers.IO) {
                    DatabaseManager.db.gameTypeDao().insertAll(list)
                }
            }
        } else if (event is RealDataEvent) {
            // Updates the balance only when the event has a body.
            event.bean.body?.also {
                setMoney(it.bag_money)
            }
        } else if (event is ChangeGamesFragmentTabEvent) {
            (gameTypeAdapter.data as? List<GameTypeData>)
                ?.also {
                    // findGameTypeIndex also marks the matching tab as selected and clears the
                    // others. It returns 0 when no tab has the mapped label.
                    val index =
                        findGameTypeIndex(it, this, event.name)
                    // Because also is inline, this return leaves processMessageEvent itself. No
                    // page change happens when the target page is already current.
                    if (index == vp.currentItem) return
                    // Shows the target page and moves the tab row straight to it.
                    vp.setCurrentItem(index)
                    rvTabs.scrollToPosition(index)
                }
        } else if (event is CmsInfoEvent) {
            // Serializes the CMS body with the shared Gson instance and caches it under
            // "cms_info".
            MMKV.defaultMMKV().putString(
                "cms_info",
                SocketHelper.gson.toJson(event.bean.body)
            )
        } else if (event is LogoutThirdplatHandEvent) {
            // Both refreshMoney and initData call Api.logoutThirdplatHand. This branch ends any
            // refresh display and shows the money carried by the event.
            event.bean.body?.also {
                val money = it.money

                // Let the refresh animation run for at least one second before showing the new balance
                var delay =
                    1000 - (System.currentTimeMillis() - refreshTime)
                // Example: a refresh started 300 ms ago gives a delay of 700; a reply after 1500
                // ms gives -500, which becomes 0. If refreshTime is still 0, the difference is
                // huge and the negative result becomes 0. A value above 1000 can only come from a
                // clock moving backwards, and it also becomes 0.
                if (delay < 0 || delay > 1000) delay = 0

                // Undoes the view toggles that refreshMoney made, stops the spin and the lvMoney
                // animation, and then writes the new balance.
                ivRefresh.postDelayed({
                    ivRefresh.clearAnimation()
                    refreshUserInfoAnimation?.cancel()
                    refreshUserInfoAnimation = null
                    ivRefresh.rotation = 0f
                    lvMoney.cancelAnimation()
                    lvMoney.setGone(false)
                    tvMoney.setGone(true)
                    setMoney(money)
                }, delay)
            }
        } else if (event is LogoutThirdPlaEvent) {
            // Fetches the account info again.
            Api.getAccountInfo()
        } else if (event is FinishGameEvent) {
            // Skips the refresh when the activity is gone or finishing, because refreshMoney
            // touches views.
            if (activity == null || activity!!.isFinishing) return

            refreshMoney()
        }
    }

    /**
     * Maps an event code to a tab label, selects that tab and deselects the rest, scrolls the row
     * so a neighbour of the target stays visible, and returns the tab's index.
     */
    private fun findGameTypeIndex(
        list: List<GameTypeData>,
        fragment: GamesFragment,
        name: String
    ): Int {
        // Codes not listed map to the label that initData gives its first tab.
        val clickTabName = when (name) {
            "zhenren" -> {
                "视讯"
            }
            "buyu" -> {
                "捕鱼"
            }
            "fbty" -> {
                "FB体育"
            }
            "pmty" -> {
                "PM体育"
            }
            "tiyu" -> {
                "体育"
            }
            "qipai" -> {
                "棋牌"
            }
            "caipiao" -> {
                "彩票"
            }
            "dianzhi" -> {
                "电子"
            }
            else -> {
                "娱乐场"
            }
        }

        // Stays 0 when no label matches. In that case every tab ends up deselected and page 0 is
        // returned.
        var index = 0
        // Only rows whose select flag actually changes are notified. If two entries had the same
        // label, the later one's index would be returned.
        list.forEachIndexed { lIndex, gameTypeData ->
            if (gameTypeData.name == clickTabName) {
                index = lIndex

                if (!gameTypeData.select) {
                    gameTypeData.select = true
                    fragment.gameTypeAdapter.notifyItemChanged(lIndex)
                }
            } else if (gameTypeData.select) {
                gameTypeData.select = false
                fragment.gameTypeAdapter.notifyItemChanged(lIndex)
            }
        }

        val layoutManager =
            fragment.rvTabs.layoutManager as SmoothScrollLayoutManager
        val lastCompletelyPosition = layoutManager.findLastCompletelyVisibleItemPosition()
        val firstCompletelyPosition = layoutManager.findFirstCompletelyVisibleItemPosition()
        // Scrolls one tab past the edge so the next tab comes into view. Example: with tabs 0–4
        // fully visible out of 7, an index of 4 scrolls to 5. The first and last tabs have no
        // neighbour on that side, so they are not scrolled.
        if (index >= lastCompletelyPosition && index != list.size - 1) {
            fragment.rvTabs.smoothScrollToPosition(index + 1)
        } else if (index <= firstCompletelyPosition && index != 0) {
            fragment.rvTabs.smoothScrollToPosition(index - 1)
        }

        return index
    }

    // Builds a nickname of one to six random characters from the GBK Chinese character range
    private fun getRandomNickName(): String {
        val nickName = StringBuilder()
        val random = Random()
        // nextInt(6) yields 0..5, so the length is 1..6.
        var len = 1 + random.nextInt(6)

        while (len != 0) {
            // The first byte is 176..214 and the second is 161..253. nextInt with a bound is never
            // negative, so abs changes nothing. toByte keeps the low eight bits, so values above
            // 127 become negative bytes with the same bit pattern.
            val gbkBytes = byteArrayOf(
                (176 + abs(random.nextInt(39))).toByte(),
                (161 + abs(random.nextInt(93))).toByte()
            )
            var character = ""
            try {
                character = String(gbkBytes, charset("GBK"))
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            }
            // Only the first decoded character is appended, so each pass adds exactly one
            // character.
            nickName.append(character[0])

            len--
        }

        return nickName.toString()
    }

    override fun getLayoutId(): Int = R.layout.fm_games

    override fun initView() {
        // Pushes the scrolling content below the status bar, and ivClose a further 32 dp below
        // that.
        nsv.setPadding(0, ImmersionBar.getStatusBarHeight(this), 0, 0)

        ivClose.setPadding(0, ImmersionBar.getStatusBarHeight(this) + getDp(32), 0, 0)

        // Without a stored "logo_url", the logo is the mipmap resource named by BuildConfig.logo,
        // looked up by name. Otherwise it is loaded from the URL through GlideUtil.
        val logoUrl = MMKV.defaultMMKV().getString("logo_url", null)
        if (logoUrl.isNullOrBlank()) {
            mContext?.resources?.getIdentifier(
                BuildConfig.logo,
                "mipmap",
                mContext?.packageName
            )?.run {
                ivLogo.setImageResource(this)
            }
        } else {
            GlideUtil.loadImg(ivLogo, logoUrl)
        }

        dl.addDrawerListener(object : DrawerLayout.DrawerListener {
            override fun onDrawerStateChanged(newState: Int) {
                when (newState) {
                    DrawerLayout.STATE_SETTLING -> {
                        // Reads the offset last stored by onDrawerSlide. Settling from fully
                        // closed (0) gives a dark-font, half-alpha status bar without
                        // fitsSystemWindows; settling from fully open (1) gives a light font with
                        // fitsSystemWindows. Any value in between changes nothing.
                        when (slideOffset) {
                            0f -> {
                                immersionBar
                                    ?.statusBarDarkFont(true)
                                    ?.statusBarColorInt(Color.TRANSPARENT)
                                    ?.statusBarAlpha(0.5f)
                                    ?.fitsSystemWindows(false)
                                    ?.init()
                            }
                            1f -> {
                                immersionBar
                                    ?.statusBarDarkFont(false)
                                    ?.statusBarColorInt(Color.TRANSPARENT)
                                    ?.fitsSystemWindows(true)
                                    ?.init()
                            }
                        }
                    }
                }
            }

            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
                val contentView = dl.getChildAt(0)
                // The content scales as 0.7 + 0.3 × (1 − offset): 1.0 when closed, 0.85 at half,
                // 0.7 when open. The drawer scales the other way, from 0.7 to 1.0. The 0.3 literal
                // is a Double, hence toFloat.
                contentView.scaleY = (0.5f + 0.2f).plus(0.3 * (1f - slideOffset)).toFloat()
                drawerView.scaleY = (1f - 0.3 * (1f - slideOffset)).toFloat()
                // Shifts the content by the drawer's revealed width, so the two move together.
                val offset: Float = drawerView.measuredWidth * slideOffset
                contentView.translationX = offset

                // Stored for onDrawerStateChanged, which has no offset parameter.
                this@GamesFragment.slideOffset = slideOffset
            }

            override fun onDrawerClosed(drawerView: View) {
                // Toggles ivClose opposite to onDrawerOpened and restores the light status bar
                // that is used while the drawer is closed.
                ivClose.setGone(false)

                immersionBar
                    ?.statusBarDarkFont(false)
                    ?.statusBarColorInt(Color.TRANSPARENT)
                    ?.fitsSystemWindows(true)
                    ?.init()
            }

            override fun onDrawerOpened(drawerView: View) {
                ivClose.setGone(true)
            }

        })
        rvTabs.layoutManager = SmoothScrollLayoutManager(mContext, RecyclerView.HORIZONTAL, false, 300f)
        gameTypeAdapter = BaseAdapter(this).apply {
            // Maps the hashCode of the name of the class returned by ReflectUtils.getTypeClass to
            // GameTypeHolder. If that call returns null, no holder is registered.
            ReflectUtils.getTypeClass(GameTypeHolder::class.java, HolderData::class.java)?.let {
                holderManager.mItemType2Holder[it.name.hashCode()] = GameTypeHolder::class.java
            }

            setOnItemClickListener { _, view, position ->
                val data = getItem(position) ?: return@setOnItemClickListener
                if (data is GameTypeData) {
                    // Deselects the first selected tab and stops there through return@loop. If the
                    // clicked tab was already selected, it is deselected here and reselected
                    // below, which gives two notifications.
                    run loop@{
                        this.data.forEachIndexed { index, holderData ->
                            val gameTypeData = holderData as GameTypeData
                            if (gameTypeData.select) {
                                gameTypeData.select = false
                                notifyItemChanged(index)
                                return@loop
                            }
                        }
                    }
                    data.select = true
                    notifyItemChanged(position)

                    val layoutManager =
                        rvTabs.layoutManager as SmoothScrollLayoutManager
                    val lastCompletelyPosition = layoutManager.findLastCompletelyVisibleItemPosition()
                    val firstCompletelyPosition = layoutManager.findFirstCompletelyVisibleItemPosition()
                    // Uses the same edge-scroll rule as findGameTypeIndex.
                    if (position >= lastCompletelyPosition && position != this.data.size - 1) {
                        rvTabs.smoothScrollToPosition(position + 1)
                    } else if (position <= firstCompletelyPosition && position != 0) {
                        rvTabs.smoothScrollToPosition(position - 1)
                    }

                    if (position == vp.currentItem) return@setOnItemClickListener
                    // Tab position equals page index because tabs and fragments are built in the
                    // same order.
                    vp.setCurrentItem(position, true)
                }
            }
        }

        rvTabs.adapter = gameTypeAdapter

        // Restores the saved preferences. changeHandicap and changeOdds return early when the
        // value equals their field, which starts at 0, so a stored 0 leaves those views as the
        // layout defines them.
        changeHandicap(MMKV.defaultMMKV().getInt("HANDICAP", 0))
        changeOdds(MMKV.defaultMMKV().getInt("odds", 0))
        changeGoalPush(MMKV.defaultMMKV().getBoolean("goal_push", false))
        changeMyBetGame(MMKV.defaultMMKV().getBoolean("my_bet_game", false))
        changeMyCareGame(MMKV.defaultMMKV().getBoolean("my_care_game", false))
        changePushAll(MMKV.defaultMMKV().getBoolean("push_all", false))
        changePushVoice(MMKV.defaultMMKV().getBoolean("push_voice", false))
        changePushVoiceType(MMKV.defaultMMKV().getInt("push_voice_type", 0))
        changePushVibrate(MMKV.defaultMMKV().getBoolean("push_voice_vibrate", false))
    }

    override fun initData() {
        changeViewWithHasUser()

        // Cleared so that a repeated initData does not append a second set of pages.
        fragments.clear()

        Api.logoutThirdplatHand()
        Api.logoutThirdplatGame()

        if (isLogin())
            Api.cmsInfo()

        lifecycleScope.launch {
            val list = initGameTypeByLocal()

            // Asks the server only when the cache is empty and a user is logged in. This pass
            // still builds tabs from the empty list, so only the first tab appears until initData
            // runs again.
            if (list.isNullOrEmpty() && isLogin()) {
                Api.getGamesconctrlTypesinfo(BuildConfig.mainAgentId.toInt())
            }

            val iconData = ArrayList<GameTypeData>()

            // The first tab is always present and selected, paired with GameYLCFragment at index
            // 0.
            iconData += GameTypeData(
                "娱乐场",
                R.mipmap.main_tab_ylc_yes_s7,
                R.mipmap.main_tab_ylc_no_yellowhg,
                true
            )
            fragments += GameYLCFragment()

            list?.forEach {
                // The bundle reaches only PlatGamesFragment pages: cid and ctype for every such
                // page, plus hotCid for some types.
                val bundle = Bundle().also { bd ->
                    bd.putInt("cid", it.cid)
                    bd.putString("ctype", it.ctype)
                }

                var text: String? = null
                var iconSelect: Int? = null
                var iconUnselect: Int? = null

                // A ctype not listed leaves all three values null and is skipped.
                // initGameTypeByLocal already limits the list to these eight ctypes.
                when (it.ctype) {
                    "qipaidating" -> {
                        text = "棋牌"
                        iconSelect = R.mipmap.main_tab_qp_yes_s7
                        iconUnselect = R.mipmap.main_tab_qp_no_yellowhg
                        // hotCid comes from Constants fields that initGameTypeByLocal fills from
                        // records with other ctypes, for example "qipai" sets rmqpCid.
                        bundle.putInt("hotCid", Constants.rmqpCid)
                    }
                    "dianzipingtai" -> {
                        text = "电子"
                        iconSelect = R.mipmap.main_tab_dz_yes_s7
                        iconUnselect = R.mipmap.main_tab_dz_no_s7
                        bundle.putInt("hotCid", Constants.rmdzCid)
                    }
                    "pmtiyuyuansheng" -> {
                        text = "PM体育"
                        iconSelect = R.mipmap.main_tab_pm_select
                        iconUnselect = R.mipmap.main_tab_pm_unselect
                    }
                    "buyupingtai" -> {
                        text = "捕鱼"
                        iconSelect = R.mipmap.main_tab_by_yes_s7
                        iconUnselect = R.mipmap.main_tab_by_no_s7
                        bundle.putInt("hotCid", Constants.rmbyCid)
                    }
                    "caipiaopingtai" -> {
                        text = "彩票"
                        iconSelect = R.mipmap.main_tab_cp_yes_s7
                        iconUnselect = R.mipmap.main_tab_cp_s7
                        bundle.putInt("hotCid", Constants.rmcpCid)
                    }
                    "zhenrenshixun" -> {
                        text = "视讯"
                        iconSelect = R.mipmap.main_tab_shixun_yes_s7
                        iconUnselect = R.mipmap.main_tab_shixun_s7
                        bundle.putInt("hotCid", Constants.rmzrCid)
                    }
                    "fbtiyuyuansheng" -> {
                        text = "FB体育"
                        iconSelect = R.mipmap.main_tab_fb_select
                        iconUnselect = R.mipmap.main_tab_fb_unselect
                    }
                    "tiyu" -> {
                        text = "体育"
                        iconSelect = R.mipmap.main_tab_ty_ex_yes_s7
                        iconUnselect = R.mipmap.main_tab_ty_ex_no_s7
                    }
                }

                // Every branch above sets all three values together, so this check passes exactly
                // for the matched ctypes.
                if (text != null && iconSelect != null && iconUnselect != null) {
                    // The PM and FB sports tabs get padded icons and their own home fragments,
                    // which are created without the bundle.
                    if (it.ctype == "pmtiyuyuansheng") {
                        iconData += GameTypeData(
                            text, iconSelect, iconUnselect, select = false, padding = true
                        )
                        fragments += HomePmFragment.newInstance()
                    } else if (it.ctype == "fbtiyuyuansheng") {
                        iconData += GameTypeData(
                            text, iconSelect, iconUnselect, select = false, padding = true
                        )
                        fragments += HomeFBFragment.newInstance()
                    } else {
                        iconData += GameTypeData(
                            text, iconSelect, iconUnselect, select = false
                        )
                        fragments += PlatGamesFragment().also { fm -> fm.arguments = bundle }
                    }
                }
            }

            // Records how many pages were built in this pass.
            normalGameSize = fragments.size

            // Tab order matches the fragments list, so tab i opens page i.
            gameTypeAdapter.setList(iconData)

            vp.adapter = FmPagerAdapter(this@GamesFragment, fragments)
            // Swiping is off, so pages change only through tab clicks and
            // ChangeGamesFragmentTabEvent. offscreenPageLimit set to the page count keeps every
            // page alive.
            vp.isUserInputEnabled = false
            vp.offscreenPageLimit = fragments.size
        }

        // Shows the known balance, or 0.00 until one arrives.
        setMoney(Constants.curUserInfo?.bag_money ?: 0.0)
    }

    /**
     * Last drawer offset: 0 means closed, 1 means open. It is written by onDrawerSlide and read by
     * onDrawerStateChanged.
     */
    private var slideOffset = 0f
    override fun initListener() {
        ivOpen.delayClick {
            // Opens the drawer only when the activity is a MainActivity whose needLogin() returns
            // false. With any other activity, the null result is not false, so the click returns.
            if ((mActivity as? MainActivity)?.needLogin() != false) return@delayClick
            dl.open()
        }
        ivClose.delayClick {
            dl.close()
        }
        ivLogin.delayClick {
            go2Next(
                LoginActivity::class.java,
                ActivityFlag.CAN_BACK.setBundle(Bundle())
            )
        }
        ivRegister.delayClick {
            go2Next(
                RegisterActivity::class.java,
                ActivityFlag.CAN_BACK.setBundle(Bundle())
            )
        }
        ivRefresh.delayClick {
            refreshMoney()
        }
        tvMoney.delayClick {
            refreshMoney()
        }
        ivMoney.delayClick {
            refreshMoney()
        }
        tvMyMessage.delayClick {
            go2Next(
                MyMessagesActivity::class.java,
                ActivityFlag.CAN_BACK.setBundle(Bundle())
            )
        }
        // Handicap values: 0 selects tvEurope and 1 selects tvHongKong, matching changeHandicap.
        tvEurope.delayClick {
            changeHandicap(0)
        }
        tvHongKong.delayClick {
            changeHandicap(1)
        }
        // Odds values 0, 1 and 2 map to the three options in changeOdds.
        tvWithoutFluctuate.delayClick {
            changeOdds(0)
        }
        tvBetterOdds.delayClick {
            changeOdds(1)
        }
        tvAnyOdds.delayClick {
            changeOdds(2)
        }
        // Each toggle passes the inverse of its field's current value.
        icSwitchGoalPush.delayClick {
            changeGoalPush(!goalPush)
        }
        tvMyBetGame.delayClick {
            changeMyBetGame(!myBetGame)
        }
        tvMyCareGame.delayClick {
            changeMyCareGame(!myCareGame)
        }
        tvPushAll.delayClick {
            changePushAll(!pushAll)
        }
        icSwitchPushVoice.delayClick {
            changePushVoice(!pushVoice)
        }
        tvCheers.delayClick {
            changePushVoiceType(0)
        }
        tvWhistle.delayClick {
            changePushVoiceType(1)
        }
        icSwitchPushVibrate.delayClick {
            changePushVibrate(!pushVibrate)
        }
        // Balances reported by the PM and FB sports events are shown directly.
        observe(HomeSportEvent.pmBalanceEvent) {
            setMoney(it.toDouble())
        }
        observe(HomeSportEvent.fbBalanceEvent) {
            setMoney(it.toDouble())
        }
    }

    /**
     * Current handicap choice, persisted under "HANDICAP".
     */
    private var handicap = 0
    private fun changeHandicap(handicap: Int) {
        // The early return skips the MMKV write and redraw when nothing changed.
        if (this.handicap == handicap) return
        this.handicap = handicap
        MMKV.defaultMMKV().putInt("HANDICAP", handicap)
        tvEurope.setCompoundDrawablesWithIntrinsicBounds(if (handicap == 0) R.mipmap.ic_slide_select else R.mipmap.ic_slide_unselect, 0, 0, 0)
        tvHongKong.setCompoundDrawablesWithIntrinsicBounds(if (handicap == 1) R.mipmap.ic_slide_select else R.mipmap.ic_slide_unselect, 0, 0, 0)
        tvEurope.setTextColor(Color.parseColor(if (handicap == 0) "#000000" else "#999999"))
        tvHongKong.setTextColor(Color.parseColor(if (handicap == 1) "#000000" else "#999999"))
    }

    /**
     * Current odds choice 0..2, persisted under "odds".
     */
    private var odds = 0
    private fun changeOdds(odds: Int) {
        if (this.odds == odds) return
        this.odds = odds
        MMKV.defaultMMKV().putInt("odds", odds)
        tvWithoutFluctuate.setCompoundDrawablesWithIntrinsicBounds(if (odds == 0) R.mipmap.ic_slide_select else R.mipmap.ic_slide_unselect, 0, 0, 0)
        tvBetterOdds.setCompoundDrawablesWithIntrinsicBounds(if (odds == 1) R.mipmap.ic_slide_select else R.mipmap.ic_slide_unselect, 0, 0, 0)
        tvAnyOdds.setCompoundDrawablesWithIntrinsicBounds(if (odds == 2) R.mipmap.ic_slide_select else R.mipmap.ic_slide_unselect, 0, 0, 0)
        tvWithoutFluctuate.setTextColor(Color.parseColor(if (odds == 0) "#000000" else "#999999"))
        tvBetterOdds.setTextColor(Color.parseColor(if (odds == 1) "#000000" else "#999999"))
        tvAnyOdds.setTextColor(Color.parseColor(if (odds == 2) "#000000" else "#999999"))
    }

    private var goalPush = false
    /**
     * Has no early return, so every call rewrites MMKV and the views. llGoalPushOpen follows the
     * switch.
     */
    private fun changeGoalPush(goalPush: Boolean) {
        this.goalPush = goalPush
        MMKV.defaultMMKV().putBoolean("goal_push", goalPush)
        icSwitchGoalPush.setImageResource(if (goalPush) R.mipmap.user_switch_on else R.mipmap.user_switch_off)
        llGoalPushOpen.setGone(goalPush)
    }

    private var myBetGame = false
    private fun changeMyBetGame(myBetGame: Boolean) {
        this.myBetGame = myBetGame
        MMKV.defaultMMKV().putBoolean("my_bet_game", myBetGame)
        tvMyBetGame.setCompoundDrawablesWithIntrinsicBounds(if (myBetGame) R.mipmap.ic_select_right else R.mipmap.ic_slide_unselect, 0, 0, 0)
        tvMyBetGame.setTextColor(Color.parseColor(if (myBetGame) "#000000" else "#999999"))
    }

    private var myCareGame = false
    private fun changeMyCareGame(myCareGame: Boolean) {
        this.myCareGame = myCareGame
        MMKV.defaultMMKV().putBoolean("my_care_game", myCareGame)
        tvMyCareGame.setCompoundDrawablesWithIntrinsicBounds(if (myCareGame) R.mipmap.ic_select_right else R.mipmap.ic_slide_unselect, 0, 0, 0)
        tvMyCareGame.setTextColor(Color.parseColor(if (myCareGame) "#000000" else "#999999"))
    }

    private var pushAll = false
    private fun changePushAll(pushAll: Boolean) {
        this.pushAll = pushAll
        MMKV.defaultMMKV().putBoolean("push_all", pushAll)
        tvPushAll.setCompoundDrawablesWithIntrinsicBounds(if (pushAll) R.mipmap.ic_select_right else R.mipmap.ic_slide_unselect, 0, 0, 0)
        tvPushAll.setTextColor(Color.parseColor(if (pushAll) "#000000" else "#999999"))
    }

    private var pushVoice = false
    /**
     * Also toggles the two sound-type options, which appear together with the voice switch.
     */
    private fun changePushVoice(pushVoice: Boolean) {
        this.pushVoice = pushVoice
        MMKV.defaultMMKV().putBoolean("push_voice", pushVoice)
        icSwitchPushVoice.setImageResource(if (pushVoice) R.mipmap.user_switch_on else R.mipmap.user_switch_off)
        tvCheers.setGone(pushVoice)
        tvWhistle.setGone(pushVoice)
    }

    private var pushVibrate = false
    private fun changePushVibrate(pushVibrate: Boolean) {
        this.pushVibrate = pushVibrate
        MMKV.defaultMMKV().putBoolean("push_voice_vibrate", pushVibrate)
        icSwitchPushVibrate.setImageResource(if (pushVibrate) R.mipmap.user_switch_on else R.mipmap.user_switch_off)
    }

    private var pushVoiceType = 0
    /**
     * A type of 0 marks tvCheers and 1 marks tvWhistle.
     */
    private fun changePushVoiceType(type: Int) {
        pushVoiceType = type
        MMKV.defaultMMKV().putInt("push_voice_type", pushVoiceType)
        tvCheers.setCompoundDrawablesWithIntrinsicBounds(if (pushVoiceType == 0) R.mipmap.ic_slide_select else R.mipmap.ic_slide_unselect, 0, 0, 0)
        tvWhistle.setCompoundDrawablesWithIntrinsicBounds(if (pushVoiceType == 1) R.mipmap.ic_slide_select else R.mipmap.ic_slide_unselect, 0, 0, 0)
    }

    override fun onUserVisibilityChanged(userVisible: Boolean) {
    }

    private var normalGameSize = 0
    override fun useEventBus(): Boolean = true

    /**
     * Returns at once while tvMoney is GONE.
     */
    private fun refreshMoney() {
        if (tvMoney.visibility == View.GONE) return

        lvMoney.playAnimation()
        lvMoney.setGone(true)
        tvMoney.setVisible(false)

        // The spin started below ends in the LogoutThirdplatHandEvent branch or in the timeout
        // below.
        Api.logoutThirdplatHand()

        // Spins 0→359 degrees every 500 ms indefinitely. The linear interpolator avoids a pause at
        // each turn.
        refreshUserInfoAnimation =
            ObjectAnimator.ofFloat(ivRefresh, "rotation", 0f, 359f).apply {
                repeatCount = ObjectAnimator.INFINITE
                duration = 500L
                interpolator = LinearInterpolator()
                start()
            }

        // Start time, used for the minimum one-second display.
        refreshTime = System.currentTimeMillis()
        // Fallback after 5 seconds: if nothing has cleared the animator, the views are reset
        // without changing the balance. A null mActivity makes the check false, so nothing runs.
        App.post(5000L) {
            if (mActivity?.isFinishing == false && refreshUserInfoAnimation != null) {
                ivRefresh.clearAnimation()
                refreshUserInfoAnimation?.cancel()
                refreshUserInfoAnimation = null
                ivRefresh.rotation = 0f
                lvMoney.cancelAnimation()
                lvMoney.setGone(false)
                tvMoney.setGone(true)
            }
        }
    }

    private fun changeViewWithHasUser() {
        // A non-null userBean shows the balance group. The login and register buttons get the
        // opposite argument.
        ivRefresh.setGone(Constants.userBean != null)
        flMoney.setGone(Constants.userBean != null)
        ivMoney.setGone(Constants.userBean != null)
        ivRegister.setGone(Constants.userBean == null)
        ivLogin.setGone(Constants.userBean == null)

        Constants.curUserInfo?.also { userInfoBean ->
            setMoney(userInfoBean.bag_money)
        }
    }

    private fun setMoney(money: Double) {
        // Formats with two decimals from the exact binary value of money. For example, 1234.5
        // becomes "1234.50".
        val df = DecimalFormat("#0.00")
        val moneyStr = df.format(BigDecimal(money))

        val moneySpanBuilder = SpannableStringBuilder(moneyStr).apply {
            // For "1234.50" the point is at 4: 18 sp covers "1234." and 13 sp covers ".50", so the
            // two sizes overlap on the point.
            moneyStr.indexOf(".").also { point ->
                this.setSpan(
                    AbsoluteSizeSpan(getSp(18)),
                    0,
                    point + 1,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                )
                this.setSpan(
                    AbsoluteSizeSpan(getSp(13)),
                    point,
                    moneyStr.length,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                )
            }
        }
        // tvMoney gets the styled text and tvMyMoney the plain string.
        tvMoney.text = moneySpanBuilder
        tvMyMoney.text = moneyStr
    }

    /**
     * Reads every cached category, copies each known ctype's cid into Constants (a later record
     * with the same ctype overwrites an earlier one), then returns in database order only the
     * records with is_o == 0 and one of the eight tab ctypes. Returns null when the DAO returns
     * null.
     */
    private suspend fun initGameTypeByLocal(): List<GamesconctrlTypesinfoBean>? {
        val typeList = DatabaseManager.db.gameTypeDao().getAll()
        typeList?.forEach {
            when (it.ctype) {
                "pmtiyuyuansheng" -> {
                    Constants.pmCid = it.cid
                }
                "buyupingtai" -> {
                    Constants.buptCid = it.cid
                }
                "qipai" -> {
                    Constants.rmqpCid = it.cid
                }
                "qipaidating" -> {
                    Constants.qpptCid = it.cid
                }
                "dianzi" -> {
                    Constants.rmdzCid = it.cid
                }
                "zhenrenshixun" -> {
                    Constants.zrsxCid = it.cid
                }
                "caipiao" -> {
                    Constants.rmcpCid = it.cid
                }
                "caipiaopingtai" -> {
                    Constants.cpptCid = it.cid
                }
                "buyu" -> {
                    Constants.rmbyCid = it.cid
                }
                "dianzipingtai" -> {
                    Constants.dzptCid = it.cid
                }
                "caipiaoquanbu" -> {
                    Constants.cpqbCid = it.cid
                }
                "zhenrenquanbu" -> {
                    Constants.zrqbCid = it.cid
                }
                "tiyu" -> {
                    Constants.tyCid = it.cid
                }
                "dianjing" -> {
                    Constants.djCid = it.cid
                }
                "fbtiyuyuansheng" -> {
                    Constants.fmCid = it.cid
                }
                "zhenrenpingtai" -> {
                    Constants.rmzrCid = it.cid
                }
            }
        }

        return typeList
            ?.filter { typeBean ->
                typeBean.is_o == 0 && (typeBean.ctype == "qipaidating"
                        || typeBean.ctype == "dianzipingtai"
                        || typeBean.ctype == "zhenrenshixun"
                        || typeBean.ctype == "caipiaopingtai"
                        || typeBean.ctype == "buyupingtai"
                        || typeBean.ctype == "tiyu"
                        || typeBean.ctype == "pmtiyuyuansheng"
                        || typeBean.ctype == "fbtiyuyuansheng")

            }
    }
}
