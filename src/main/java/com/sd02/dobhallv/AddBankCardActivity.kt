package com.sd02.dobhallv

import com.sd02.common.data.ArgName
import com.sd02.common.event.BusEvent
import com.sd02.common.extension.delayClick
import com.sd02.dobhallv.base.MyBaseActivity
import com.sd02.dobhallv.models.BindAccountEvent
import com.sd02.dobhallv.models.BindAccountParams
import com.sd02.dobhallv.models.ErrorEvent
import com.sd02.dobhallv.net.Api
import kotlinx.android.synthetic.main.act_add_bank_card.*

/** Binds a bank card (owner, card number, bank) under the card type id [bindType]. */
class AddBankCardActivity : MyBaseActivity() {

    @ArgName
    private var bindType: Int = 0

    override fun getLayoutId(): Int = R.layout.act_add_bank_card

    override fun useEventBus(): Boolean = true

    override fun initView() {
        tvTitle.text = "添加银行卡"
    }

    override fun initData() {
    }

    override fun initListener() {
        ivBack.delayClick {
            back2Pre()
        }
        rtvConfirm.delayClick {
            showActionLoading()
            Api.bindAccount(BindAccountParams(bindType, etCardNum.text.toString().trim(), etOwnerName.text.toString().trim(), etBankName.text.toString().trim(), ""))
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
