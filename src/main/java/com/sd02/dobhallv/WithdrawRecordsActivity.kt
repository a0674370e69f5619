package com.sd02.dobhallv

import com.sd02.dobhallv.net.Api

/** The user's withdrawals of the last 30 days (get_zfg_charge_record), on the records screen. */
class WithdrawRecordsActivity : RechargeRecordsActivity() {

    override val kind = "提现"

    override fun request(startTime: String, endTime: String) = Api.getWithdrawRecords(startTime, endTime)
}
