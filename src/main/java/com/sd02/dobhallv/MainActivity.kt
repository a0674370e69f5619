package com.sd02.dobhallv

import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.sd02.dobhallv.base.MyBaseActivity
import com.sd02.dobhallv.base.isLogin
import com.sd02.dobhallv.widgets.NeedLoginDialogFragment

/** The host of the main tabs; each tab joins as its fragment comes into the build. */
class MainActivity : MyBaseActivity() {

    /** A main tab: its title and how its page is made. The page is made when first selected. */
    class Tab(val title: String, val create: () -> Fragment) {
        var fragment: Fragment? = null
    }

    /**
     * The tabs in their order: goTab(index) selects one. The lobby is at 0 and the recharge page at
     * 2 (the tasks send the user there). A tab whose page is not in the build yet shows an empty
     * page until it joins.
     */
    private val tabs = arrayListOf(
        Tab("首页") { Fragment() },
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

    /** True when nobody is logged in; the user is then offered to log in or register. */
    fun needLogin(): Boolean {
        if (isLogin()) return false
        NeedLoginDialogFragment(this, true).show(supportFragmentManager, "NeedLoginDialog")
        return true
    }
}
