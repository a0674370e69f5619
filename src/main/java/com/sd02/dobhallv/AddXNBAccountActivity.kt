package com.sd02.dobhallv

import android.widget.RadioButton
import com.sd02.common.data.ArgName
import com.sd02.common.event.BusEvent
import com.sd02.common.extension.delayClick
import com.sd02.dobhallv.base.MyBaseActivity
import com.sd02.dobhallv.models.BindAccountEvent
import com.sd02.dobhallv.models.BindAccountParams
import com.sd02.dobhallv.models.ErrorEvent
import com.sd02.dobhallv.models.XNBModel
import com.sd02.dobhallv.net.Api
import kotlinx.android.synthetic.main.act_add_xnb_account.*

/** Binds a crypto wallet address under one of the wallet types of [packageList] (the first is preselected). */
class AddXNBAccountActivity : MyBaseActivity() {

    @ArgName
    private var packageList: ArrayList<XNBModel>? = null

    override fun getLayoutId(): Int = R.layout.act_add_xnb_account

    override fun useEventBus(): Boolean = true

    override fun initView() {
        tvTitle.text = "添加虚拟币钱包"
        packageList?.forEachIndexed { index, model ->
            rgPackage.addView(RadioButton(this).apply {
                id = index + 1
                text = model.name
            })
        }
        if (!packageList.isNullOrEmpty()) rgPackage.check(1)
    }

    override fun initData() {
    }

    override fun initListener() {
        ivBack.delayClick {
            back2Pre()
        }
        rtvConfirm.delayClick {
            val model = packageList?.getOrNull(rgPackage.checkedRadioButtonId - 1) ?: return@delayClick
            showActionLoading()
            Api.bindAccount(BindAccountParams(model.id, etAddress.text.toString().trim(), "", "", model.name))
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
