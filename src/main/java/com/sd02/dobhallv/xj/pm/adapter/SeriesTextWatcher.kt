package com.sd02.dobhallv.xj.pm.adapter

import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView
import com.sd02.dobhallv.xj.StringUtils
import com.sd02.dobhallv.xj.pm.data.SportBetMaxMinBean
import com.sd02.dobhallv.xj.pm.data.SportSeriesMutiPopBean

/** Keeps the stake typed for a bet kind in its bean; a stake above orderMaxPay is cut down to it. */
class SeriesTextWatcher(
    private val et: TextView,
    private val bean: SportBetMaxMinBean,
    @Suppress("UNUSED_PARAMETER") item: SportSeriesMutiPopBean
) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

    override fun afterTextChanged(s: Editable?) {
        val amount = StringUtils.formatStringToInt(s?.toString().orEmpty())
        if (bean.orderMaxPay > 0 && amount > bean.orderMaxPay) {
            et.text = bean.orderMaxPay.toString()
            return
        }
        bean.amount = amount
        bean.focus = et.hasFocus()
    }
}
