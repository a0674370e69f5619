/*
 * Lists the wallet types of packageList as radio buttons in rgPackage. params(), which the base
 * class declares, turns the checked type and the typed address into BindAccountParams.
 */
package com.sd02.dobhallv

import android.widget.RadioButton
import com.sd02.common.data.ArgName
import com.sd02.dobhallv.base.BindAccountActivity
import com.sd02.dobhallv.models.BindAccountParams
import com.sd02.dobhallv.models.XNBModel
import kotlinx.android.synthetic.main.act_add_xnb_account.*

/** Binds a crypto wallet address under one of the wallet types of [packageList] (the first is preselected). */
class AddXNBAccountActivity : BindAccountActivity() {

    @ArgName
    private var packageList: ArrayList<XNBModel>? = null

    override val screenTitle = "添加虚拟币钱包"

    override fun getLayoutId(): Int = R.layout.act_add_xnb_account

    override fun initView() {
        super.initView()
        packageList?.forEachIndexed { index, model ->
            rgPackage.addView(RadioButton(this).apply {
                // Each id is the index plus one, so the third type gets id 3; params() subtracts
                // one to find the list entry again.
                id = index + 1
                text = model.name
            })
        }
        if (!packageList.isNullOrEmpty()) rgPackage.check(1)
    }

    override fun params(): BindAccountParams? {
        // With nothing checked, checkedRadioButtonId is -1, so getOrNull(-2) gives null and no
        // params are built.
        val model = packageList?.getOrNull(rgPackage.checkedRadioButtonId - 1) ?: return null
        return BindAccountParams(model.id, etAddress.text.toString().trim(), "", "", model.name)
    }
}
