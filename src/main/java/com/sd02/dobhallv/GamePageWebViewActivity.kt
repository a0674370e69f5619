package com.sd02.dobhallv

import android.content.pm.ActivityInfo
import com.sd02.common.data.ArgName
import com.sd02.dobhallv.base.MyBaseActivity
import com.sd02.dobhallv.base.initSetting
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient

/** A third-party game's page: [url] from its login in the X5 WebView, shown across the screen when [screen] is 1. */
class GamePageWebViewActivity : MyBaseActivity() {
    @ArgName
    var url: String? = null

    @ArgName
    var screen: Int = 0

    @ArgName
    var gameName: String? = null

    override fun getLayoutId(): Int = R.layout.act_game_page_web_view

    override fun initView() {
        if (screen == 1) requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        val webView = findViewById<WebView>(R.id.webView)
        webView.initSetting()
        webView.webViewClient = WebViewClient()
    }

    override fun initData() {
        url?.let { findViewById<WebView>(R.id.webView).loadUrl(it) }
    }
}
