package com.sd02.dobhallv

import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.aries.ui.view.radius.RadiusTextView
import com.sd02.common.event.BusEvent
import com.sd02.common.extension.delayClick
import com.sd02.dobhallv.base.MyBaseActivity
import com.sd02.dobhallv.models.ErrorEvent
import com.sd02.dobhallv.models.MyExtensionBean
import com.sd02.dobhallv.models.MyExtensionEvent
import com.sd02.dobhallv.models.bodyAs
import com.sd02.dobhallv.net.Api
import com.sd02.dobhallv.widgets.PromotionShareDialogFragment

/** 推广分享: the invitation code and link (my_extension_v2), shared through PromotionShareDialogFragment. */
class MyExtensionActivity : MyBaseActivity() {

    private var invitationCode = ""
    private var link = ""

    override fun getLayoutId(): Int = R.layout.act_my_extension

    override fun useEventBus(): Boolean = true

    override fun initView() {
    }

    override fun initData() {
        showActionLoading()
        Api.getMyExtension()
    }

    override fun initListener() {
        findViewById<AppCompatImageView>(R.id.ivBack).delayClick {
            back2Pre()
        }
        // 0 copies the link, 1 shows the QR code, 2 copies the link for WeChat.
        listOf(R.id.rtvCopyLink to 0, R.id.rtvQrcode to 1, R.id.rtvWechat to 2).forEach { (id, type) ->
            findViewById<RadiusTextView>(id).delayClick {
                if (link.isBlank()) return@delayClick
                PromotionShareDialogFragment(this, type, invitationCode, link)
                    .show(supportFragmentManager, "PromotionShareDialogFragment")
            }
        }
    }

    override fun processMessageEvent(event: BusEvent) {
        when (event) {
            is ErrorEvent -> {
                if (event.tag != "my_extension_v2") return
                hideActionLoading()
                event.error?.let { showTips(it) }
            }

            is MyExtensionEvent -> {
                hideActionLoading()
                val bean = event.bean.bodyAs<MyExtensionBean>() ?: return
                invitationCode = bean.invitation_code.orEmpty()
                link = bean.link.orEmpty()
                findViewById<TextView>(R.id.tvCode).text = "我的邀请码：$invitationCode"
                findViewById<TextView>(R.id.tvLink).text = link
            }
        }
    }
}
