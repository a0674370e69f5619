package com.sd02.dobhallv

import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import com.pg.zjhbs.ZJH
import com.pg.zjhbs.model.RoomImg
import com.pg.zjhbs.model.RoomImgConfig
import com.pg.zjhbs.ui.ZJHBSActivity
import com.sd02.common.base.ActivityFlag
import com.sd02.common.event.BusEvent
import com.sd02.dobhallv.base.MyBaseActivity
import com.sd02.dobhallv.config.Constants
import com.sd02.dobhallv.models.LoginThirdplatGameEvent
import com.sd02.dobhallv.net.Api
import com.sd02.dobhallv.base.isLogin
import com.sd02.dobhallv.widgets.NeedLoginDialogFragment

/** The host of the main tabs. */
class MainActivity : MyBaseActivity() {

    /** A main tab: its title and how its page is made. The page is made when first selected. */
    class Tab(val title: String, val create: () -> Fragment) {
        var fragment: Fragment? = null
    }

    /**
     * The tabs in their order: goTab(index) selects one. The lobby is at 0 and the recharge page at
     * 2 (the tasks send the user there).
     */
    private val tabs = arrayListOf(
        Tab("首页") { GamesFragment() },
        Tab("活动") { ActivityAndTaskFragment() },
        Tab("充值") { RechargeFragment() },
        Tab("提现") { WithdrawFragment() },
        Tab("我的") { MineFragment() },
    )

    override fun getLayoutId(): Int = R.layout.act_main

    override fun initView() {
        val llTabs = findViewById<LinearLayout>(R.id.llTabs)
        tabs.forEachIndexed { index, tab ->
            llTabs.addView(TextView(this).apply {
                text = tab.title
                gravity = Gravity.CENTER
                setOnClickListener { goTab(index) }
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
        }
        goTab(0)
    }

    override fun initData() {
    }

    /** Shows the page of tab [index] in flContent and hides the others, which stay alive. */
    fun goTab(index: Int) {
        val tab = tabs.getOrNull(index) ?: return
        val transaction = supportFragmentManager.beginTransaction()
        tabs.forEach { other ->
            other.fragment?.let { if (other != tab) transaction.hide(it) }
        }
        val fragment = tab.fragment ?: tab.create().also {
            tab.fragment = it
            transaction.add(R.id.flContent, it)
        }
        transaction.show(fragment).commitNow()
        val llTabs = findViewById<LinearLayout>(R.id.llTabs)
        for (i in 0 until llTabs.childCount) {
            (llTabs.getChildAt(i) as TextView).setTextColor(Color.parseColor(if (i == index) "#F5DDB7" else "#8FFFFFFF"))
        }
    }

    /** The game asked for by [toGame], opened when its third-party login answers; null when none is asked for. */
    private var mGameName: String? = null
    private var mGameScreen = 0
    private var waitingGame = false

    override fun useEventBus(): Boolean = true

    /** Logs the user into the third-party game [gt]; the reply opens its page (or the 炸金花 module). */
    fun toGame(gameName: String?, gameScreen: Int, gt: Int) {
        mGameName = gameName
        mGameScreen = gameScreen
        waitingGame = true
        Api.loginThirdplatGame(gt)
        showActionLoading()
    }

    override fun processMessageEvent(event: BusEvent) {
        // Only the login this screen asked for opens a game: the lists above it send their own.
        if (event !is LoginThirdplatGameEvent || !waitingGame) return
        waitingGame = false
        hideActionLoading()
        val body = event.gameBean.body
        if (body?.salf == 1 && body.data?.gameId == "zjhbs") {
            val roomImgs = ArrayList<RoomImg>()
            body.roomImgConfig?.roomImgs?.forEach { roomImgs.add(RoomImg(it.tuisai, it.baoming)) }
            ZJH.init(body.data.apiGameId, body.data.applobbyroute, body.data.appgameroute, body.data.userName,
                body.data.token, RoomImgConfig(body.roomImgConfig?.header, roomImgs))
            go2Next(ZJHBSActivity::class.java, ActivityFlag.CAN_BACK.setBundle(bundleOf("userSex" to (Constants.curUserInfo?.sex ?: 1))))
        } else if (!body?.bg_game_url.isNullOrBlank()) {
            go2Next(GamePageWebViewActivity::class.java, ActivityFlag.CAN_BACK.setBundle(
                bundleOf("url" to body?.bg_game_url, "screen" to mGameScreen, "gameName" to mGameName)))
        } else {
            event.gameBean.result?.let { showTips(it) }
        }
        mGameName = null
        mGameScreen = 0
    }

    /** True when nobody is logged in; the user is then offered to log in or register. */
    fun needLogin(): Boolean {
        if (isLogin()) return false
        NeedLoginDialogFragment(this, true).show(supportFragmentManager, "NeedLoginDialog")
        return true
    }
}
