package com.sd02.dobhallv

import android.widget.TextView
import com.aries.ui.view.radius.RadiusTextView
import com.google.gson.Gson
import com.sd02.common.event.BusEvent
import com.sd02.common.event.EventBusHelper
import com.sd02.common.extension.delayClick
import com.sd02.common.extension.safeGet
import com.sd02.dobhallv.base.MyBaseActivity
import com.sd02.dobhallv.models.AccountBean
import com.sd02.dobhallv.models.BindAccountListEvent
import com.sd02.dobhallv.models.ErrorEvent
import com.sd02.dobhallv.models.UnBindAccountEvent
import com.sd02.dobhallv.models.UnBindAccountSuccessEvent
import com.sd02.dobhallv.net.Api
import kotlinx.android.synthetic.main.act_wallet_manager.*

/**
 * Lists every bound receiving account (cards, Alipay, WeChat and crypto wallets) and unbinds one.
 * After the server confirms, UnBindAccountSuccessEvent tells the withdraw page which account went.
 */
class WalletManagerActivity : MyBaseActivity() {

    /** The account whose unbinding is waiting for the server. */
    private var unBindAccount: String? = null

    override fun getLayoutId(): Int = R.layout.act_wallet_manager

    override fun useEventBus(): Boolean = true

    override fun initView() {
        tvTitle.text = "钱包管理"
    }

    override fun initData() {
        showActionLoading()
        Api.getBindAccountList()
    }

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
            is BindAccountListEvent -> {
                hideActionLoading()
                val gson = Gson()
                // Groups are [type id, [accounts…]] (crypto groups also carry their rate).
                val accounts = ((event.bean.body?.noXnbList ?: listOf()) + (event.bean.body?.xnbList ?: listOf())).flatMap { group ->
                    (group.safeGet(1) as? List<*>)?.map { gson.fromJson(gson.toJson(it), AccountBean::class.java) } ?: listOf()
                }
                llAccounts.removeAllViews()
                accounts.forEach { account ->
                    val row = layoutInflater.inflate(R.layout.item_wallet_account, llAccounts, false)
                    row.findViewById<TextView>(R.id.tvWalletAccountName).text =
                        listOfNotNull(account.bank_name, account.remark, account.owner_name).firstOrNull { it.isNotBlank() }
                    row.findViewById<TextView>(R.id.tvWalletAccountId).text = account.bind_account
                    row.findViewById<RadiusTextView>(R.id.rtvUnbind).delayClick {
                        val bindAccount = account.bind_account ?: return@delayClick
                        unBindAccount = bindAccount
                        showActionLoading()
                        Api.unBindPayAccountMult(bindAccount)
                    }
                    llAccounts.addView(row)
                }
            }
            is UnBindAccountEvent -> {
                EventBusHelper.post(UnBindAccountSuccessEvent(unBindAccount))
                unBindAccount = null
                Api.getBindAccountList()
            }
        }
    }
}
