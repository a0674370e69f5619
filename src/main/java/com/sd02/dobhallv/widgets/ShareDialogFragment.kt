/*
 * Shows the stored share link and, on the button, copies it to the clipboard, shows a tip and
 * closes. The link is read once in initView, and a missing value shows and copies as an empty
 * string.
 */
package com.sd02.dobhallv.widgets

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.TextView
import com.aries.ui.view.radius.RadiusTextView
import com.sd02.common.base.BaseDialogFragment
import com.sd02.common.extension.delayClick
import com.sd02.dobhallv.R
import com.sd02.dobhallv.base.MyBaseFragment
import com.tencent.mmkv.MMKV

/** The agent's share link (MMKV "EXTENSION_URL", from get_wechat_web); the button copies it. */
class ShareDialogFragment(private val fragment: MyBaseFragment) : BaseDialogFragment() {

    private var url = ""

    override fun getLayoutId(): Int = R.layout.dialog_share

    override fun initView() {
        url = MMKV.defaultMMKV().getString("EXTENSION_URL", null) ?: ""
        requireView().findViewById<TextView>(R.id.tvShareUrl).text = url
    }

    override fun initData() {
    }

    override fun initListener() {
        requireView().findViewById<RadiusTextView>(R.id.rtvShareCopy).delayClick {
            val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // This copies the url field set in initView, so the copied text matches the displayed
            // one. The clip label is null.
            clipboard.setPrimaryClip(ClipData.newPlainText(null, url))
            // The tip is shown on the owning fragment, which stays on screen after this dialog
            // closes on the next line.
            fragment.showTips("链接已复制，快去分享吧")
            dismissAllowingStateLoss()
        }
    }
}
