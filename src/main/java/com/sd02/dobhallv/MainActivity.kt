package com.sd02.dobhallv

import com.sd02.dobhallv.base.MyBaseActivity

/** The host of the main tabs; each tab joins as its fragment comes into the build. */
class MainActivity : MyBaseActivity() {

    override fun getLayoutId(): Int = R.layout.act_main

    override fun initView() {
    }

    override fun initData() {
    }
}
