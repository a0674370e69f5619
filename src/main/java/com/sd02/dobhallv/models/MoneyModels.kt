package com.sd02.dobhallv.models

import com.sd02.common.adapter.HolderData
import com.sd02.common.event.BusEvent
import java.io.Serializable

/** A bound receiving account, as get_bind_account_list lists it; select marks the one in use. */
class AccountBean(
    val bind_account: String?,
    val bank_name: String?,
    val owner_name: String?,
    val remark: String?,
    val bind_type: Int?,
    var select: Boolean
)

/**
 * A one-by-one recharge or exclusive-withdraw order: its number, amount and time, the kind
 * ("充值"/"提现"), its status text, and whether it is a finished record (no continue button).
 */
class OrderModel(
    val orderNum: String?,
    val money: String?,
    val time: String?,
    val type: String,
    val status: String?,
    val isRecord: Boolean
) : HolderData

/** A crypto wallet type that can be bound: its bind type id and name. */
class XNBModel(
    val id: Int,
    val name: String
) : Serializable

/** The account [unBindAccount] was unbound (posted by the wallet manager). */
class UnBindAccountSuccessEvent(val unBindAccount: String?) : BusEvent()
