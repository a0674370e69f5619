package com.sd02.dobhallv

import androidx.recyclerview.widget.LinearLayoutManager
import com.sd02.common.adapter.BaseAdapter
import com.sd02.common.adapter.HolderData
import com.sd02.common.event.BusEvent
import com.sd02.common.extension.delayClick
import com.sd02.common.extension.safeGet
import com.sd02.common.util.ReflectUtils
import com.sd02.dobhallv.adapter.VipRechargeOrWithdrawOrderHolder
import com.sd02.dobhallv.base.MyBaseActivity
import com.sd02.dobhallv.models.ChargeHistoryEvent
import com.sd02.dobhallv.models.ErrorEvent
import com.sd02.dobhallv.models.OrderModel
import com.sd02.dobhallv.models.WithdrawRecordEvent
import com.sd02.dobhallv.net.Api
import kotlinx.android.synthetic.main.act_money_records.*
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The user's recharges of the last 30 days (agent_charge_history_new); rows are [orderNo, money, time, status]. */
open class RechargeRecordsActivity : MyBaseActivity() {

    /** What the rows are records of. */
    protected open val kind = "充值"

    private lateinit var adapter: BaseAdapter

    override fun getLayoutId(): Int = R.layout.act_money_records

    override fun useEventBus(): Boolean = true

    override fun initView() {
        tvTitle.text = "${kind}记录"
        rvRecords.layoutManager = LinearLayoutManager(this)
        adapter = BaseAdapter(this)
        ReflectUtils.getTypeClass(VipRechargeOrWithdrawOrderHolder::class.java, HolderData::class.java)?.let {
            adapter.holderManager.mItemType2Holder[it.name.hashCode()] = VipRechargeOrWithdrawOrderHolder::class.java
        }
        rvRecords.adapter = adapter
    }

    override fun initData() {
        val format = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
        val now = System.currentTimeMillis()
        showActionLoading()
        request(format.format(Date(now - 30 * 24 * 3600 * 1000L)), format.format(Date(now)))
    }

    protected open fun request(startTime: String, endTime: String) = Api.chargeHistory(startTime, endTime)

    override fun initListener() {
        ivBack.delayClick {
            back2Pre()
        }
    }

    override fun processMessageEvent(event: BusEvent) {
        when (event) {
            is ErrorEvent -> {
                hideActionLoading()
                event.error?.let { showTips(it) }
            }
            is ChargeHistoryEvent -> show(event.bean.body)
            is WithdrawRecordEvent -> show(event.bean.body)
        }
    }

    private fun show(body: Any?) {
        hideActionLoading()
        adapter.setList((body as? List<*>)?.map {
            val row = it as? List<*>
            OrderModel(row.safeGet(0)?.toString(), row.safeGet(1)?.toString(), row.safeGet(2)?.toString(), kind, row.safeGet(3)?.toString(), true)
        })
    }
}
