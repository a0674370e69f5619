/*
 * Fills one order row from an OrderModel: its type, number, money, time and status texts, plus the
 * continue button.
 */
package com.sd02.dobhallv.adapter

import android.view.ViewGroup
import android.widget.TextView
import com.aries.ui.view.radius.RadiusTextView
import com.sd02.common.adapter.BaseHolder
import com.sd02.common.extension.setGone
import com.sd02.dobhallv.R
import com.sd02.dobhallv.models.OrderModel

/** One one-by-one recharge or exclusive-withdraw order; an unfinished one has a continue button. */
class VipRechargeOrWithdrawOrderHolder(viewGroup: ViewGroup) :
    BaseHolder<OrderModel>(viewGroup, R.layout.item_vip_recharge_or_withdraw_order) {

    /**
     * Every bind looks each view up again by id, since the holder keeps no view references.
     */
    override fun convert(data: OrderModel) {
        itemView.findViewById<TextView>(R.id.tvOrderType).text = data.type
        itemView.findViewById<TextView>(R.id.tvOrderNum).text = data.orderNum
        itemView.findViewById<TextView>(R.id.tvOrderMoney).text = data.money
        itemView.findViewById<TextView>(R.id.tvOrderTime).text = data.time
        itemView.findViewById<TextView>(R.id.tvOrderStatus).text = data.status
        // Passes setGone the negation of isRecord.
        itemView.findViewById<RadiusTextView>(R.id.rtvOrderGoOn).setGone(!data.isRecord)
    }
}
