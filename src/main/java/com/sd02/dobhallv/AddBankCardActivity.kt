package com.sd02.dobhallv

import com.sd02.common.data.ArgName
import com.sd02.dobhallv.base.BindAccountActivity
import com.sd02.dobhallv.models.BindAccountParams
import kotlinx.android.synthetic.main.act_add_bank_card.*

/** Binds a bank card (owner, card number, bank) under the card type id [bindType]. */
class AddBankCardActivity : BindAccountActivity() {

    @ArgName
    private var bindType: Int = 0

    override val screenTitle = "添加银行卡"

    override fun getLayoutId(): Int = R.layout.act_add_bank_card

    override fun params() =
        BindAccountParams(bindType, etCardNum.text.toString().trim(), etOwnerName.text.toString().trim(), etBankName.text.toString().trim(), "")
}
