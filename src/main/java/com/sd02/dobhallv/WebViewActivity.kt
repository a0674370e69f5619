/*
 * Shows a web page full screen under a title bar, with JavaScript and DOM storage on; url and
 * title are fields marked @ArgName, and the back icon returns to the previous screen.
 */
package com.sd02.dobhallv

import android.webkit.WebViewClient
import com.sd02.common.data.ArgName
import com.sd02.common.extension.delayClick
import com.sd02.dobhallv.base.MyBaseActivity
import kotlinx.android.synthetic.main.act_webview.*

/** Shows the page of the extra `url` under the extra `title` (customer service and other pages). */
class WebViewActivity : MyBaseActivity() {

    @ArgName
    private var url: String? = null

    @ArgName
    private var title: String? = null

    override fun getLayoutId(): Int = R.layout.act_webview

    override fun initView() {
        tvTitle.text = title
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // A plain WebViewClient keeps followed links inside this view instead of handing them to
        // another app.
        webView.webViewClient = WebViewClient()
        // A null url loads nothing, leaving only the title over an empty view.
        url?.let { webView.loadUrl(it) }
    }

    override fun initData() {
    }

    override fun initListener() {
        ivBack.delayClick {
            back2Pre()
        }
    }
}
