package com.sd02.dobhallv

import com.sd02.common.data.ArgName
import com.sd02.common.event.BusEvent
import com.sd02.common.extension.delayClick
import com.sd02.dobhallv.base.MyBaseActivity
import com.sd02.dobhallv.models.BindAccountEvent
import com.sd02.dobhallv.models.BindAccountParams
import com.sd02.dobhallv.models.ErrorEvent
import com.sd02.dobhallv.net.Api
import kotlinx.android.synthetic.main.act_add_zfb_account.*

/** Binds an Alipay account (real name, account) under the Alipay type id [type]. */
class AddZFBAccountActivity : MyBaseActivity() {

    @ArgName
    private var type: Int = 0

    override fun getLayoutId(): Int = R.layout.act_add_zfb_account

    override fun useEventBus(): Boolean = true

    override fun initView() {
        tvTitle.text = "添加支付宝账号"
    }

    override fun initData() {
    }

    override fun initListener() {
        ivBack.delayClick {
            back2Pre()
        }
        rtvConfirm.delayClick {
            showActionLoading()
            Api.bindAccount(BindAccountParams(type, etZfbAccount.text.toString().trim(), etOwnerName.text.toString().trim(), "", ""))
        }
    }

    override fun processMessageEvent(event: BusEvent) {
        when (event) {
            is ErrorEvent -> {
                hideActionLoading()
                event.error?.let { showTips(it) }
            }
            is BindAccountEvent -> {
                hideActionLoading()
                back2Pre()
            }
        }
    }
}
