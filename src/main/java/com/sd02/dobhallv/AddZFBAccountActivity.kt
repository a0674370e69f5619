package com.sd02.dobhallv

import com.sd02.common.data.ArgName
import com.sd02.dobhallv.base.BindAccountActivity
import com.sd02.dobhallv.models.BindAccountParams
import kotlinx.android.synthetic.main.act_add_zfb_account.*

/** Binds an Alipay account (real name, account) under the Alipay type id [type]. */
class AddZFBAccountActivity : BindAccountActivity() {

    @ArgName
    private var type: Int = 0

    override val screenTitle = "添加支付宝账号"

    override fun getLayoutId(): Int = R.layout.act_add_zfb_account

    override fun params() =
        BindAccountParams(type, etZfbAccount.text.toString().trim(), etOwnerName.text.toString().trim(), "", "")
}
