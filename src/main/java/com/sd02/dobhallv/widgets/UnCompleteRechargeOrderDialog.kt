package com.sd02.dobhallv.widgets

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.aries.ui.view.radius.RadiusTextView
import com.sd02.common.extension.delayClick
import com.sd02.common.extension.safeGet
import com.sd02.dobhallv.R
import com.sd02.dobhallv.net.Api

/**
 * The user has an unfinished one-by-one recharge order. [orderInfo] is the server's result split on
 * commas: "1|message", the order number, then its amount. Continuing calls [callback] with the
 * continue type of a recharge (1); abandoning cancels the order on the server.
 */
class UnCompleteRechargeOrderDialog(
    private val orderInfo: List<String>,
    private val callback: (action: Int) -> Unit
) : DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_uncomplete_recharge_order, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.tvUnCompleteMessage).text = orderInfo.safeGet(0)?.removePrefix("1|")
        view.findViewById<TextView>(R.id.tvUnCompleteOrderNum).text = orderInfo.safeGet(1)
        view.findViewById<TextView>(R.id.tvUnCompleteMoney).text = orderInfo.safeGet(2)
        view.findViewById<RadiusTextView>(R.id.rtvContinueOrder).delayClick {
            dismiss()
            callback(1)
        }
        view.findViewById<RadiusTextView>(R.id.rtvCancelOrder).delayClick {
            dismiss()
            orderInfo.safeGet(1)?.let { Api.cancelDeliverBankMerchantOrder(it) }
        }
    }
}
