package com.sd02.dobhallv

import com.sd02.dobhallv.base.MyBaseActivity
import com.sd02.dobhallv.base.isLogin
import com.sd02.dobhallv.widgets.NeedLoginDialogFragment

/** The host of the main tabs; each tab joins as its fragment comes into the build. */
class MainActivity : MyBaseActivity() {

    override fun getLayoutId(): Int = R.layout.act_main

    override fun initView() {
    }

    override fun initData() {
    }

    /** True when nobody is logged in; the dialog then offers log-in and register. */
    fun needLogin(): Boolean {
        if (isLogin()) return false
        NeedLoginDialogFragment(this, true).show(supportFragmentManager, "NeedLoginDialog")
        return true
    }
}
