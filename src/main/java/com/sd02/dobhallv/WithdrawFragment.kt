/*
 * Runs the withdrawal screen. A horizontal strip of channel tabs chooses which account card, hint
 * texts and balance figure are shown. Channel modes are 0 for bank card, 1 for Alipay, 2 for
 * crypto, 3 for exclusive withdrawal and 4 for WeChat. Api requests are sent from initData,
 * onResume and the click handlers, and their results are handled as bus events in
 * processMessageEvent, which stores them in the bean fields and redraws the screen. The fields
 * selectChannel, bindAccountListBean, bankListBean and curSelectAccount are state shared by
 * changeChannel, setAccount, setCurrentAccountInfo, setPackageLimit and withdraw, so those methods
 * show "add account" prompts or refuse to submit until the matching events have arrived. The
 * channel list is built in initView from cached user config and rebuilt by an account-info event
 * only when its set of labels changes.
 */
package com.sd02.dobhallv

import android.graphics.Color
import android.os.Bundle
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.aries.ui.view.radius.RadiusEditText
import com.aries.ui.view.radius.RadiusTextView
import com.google.gson.Gson
import com.sd02.common.adapter.BaseAdapter
import com.sd02.common.adapter.BaseHolder
import com.sd02.common.adapter.HolderData
import com.sd02.common.base.ActivityFlag
import com.sd02.common.event.BusEvent
import com.sd02.common.extension.afterTextChanged
import com.sd02.common.extension.delayClick
import com.sd02.common.extension.getDp
import com.sd02.common.extension.safeGet
import com.sd02.common.extension.setGone
import com.sd02.common.util.ReflectUtils
import com.sd02.common.util.StringUtils
import com.sd02.common.widget.RadiusConstraintLayout
import com.sd02.dobhallv.adapter.VipRechargeOrWithdrawOrderHolder
import com.sd02.dobhallv.base.MyBaseFragment
import com.sd02.dobhallv.base.findBankBackgroundColor
import com.sd02.dobhallv.base.findBankBg
import com.sd02.dobhallv.base.findBankIcon
import com.sd02.dobhallv.base.getWithdrawServiceUrl
import com.sd02.dobhallv.base.loadUrl
import com.sd02.dobhallv.config.Constants
import com.sd02.dobhallv.models.AccountBean
import com.sd02.dobhallv.models.AccountInfoInfoEvent
import com.sd02.dobhallv.models.BankListBean
import com.sd02.dobhallv.models.BankListEvent
import com.sd02.dobhallv.models.BindAccountListBean
import com.sd02.dobhallv.models.BindAccountListEvent
import com.sd02.dobhallv.models.ContinueBankMerchantOrderEvent
import com.sd02.dobhallv.models.ErrorEvent
import com.sd02.dobhallv.models.OrderModel
import com.sd02.dobhallv.models.UnBindAccountSuccessEvent
import com.sd02.dobhallv.models.UserWithdrawLimitBean
import com.sd02.dobhallv.models.UserWithdrawLimitEvent
import com.sd02.dobhallv.models.VipWithdrawEvent
import com.sd02.dobhallv.models.VipWithdrawRecordEvent
import com.sd02.dobhallv.models.WithdrawEvent
import com.sd02.dobhallv.models.XNBModel
import com.sd02.dobhallv.net.Api
import com.sd02.dobhallv.widgets.SelectWithdrawAccountDialogFragment
import com.sd02.dobhallv.widgets.SmoothScrollLayoutManager
import java.math.BigDecimal
import java.text.DecimalFormat

/**
 * Fragment whose three adapters are created in initView; processMessageEvent reads them, so events
 * must not be handled before initView has run.
 */
class WithdrawFragment : MyBaseFragment() {

    /**
     * Per-channel amount limits (min/max for card and Alipay) from BankListEvent. It stays null
     * until Api.getBanks answers, and withdraw() re-requests it instead of submitting while it is
     * null. It is also handed to AddBankCardActivity.
     */
    internal var bankListBean: BankListBean? = null

    /**
     * Bound-account data from BindAccountListEvent, reloaded on every onResume. bind_list maps
     * labels such as 银行卡 to a type id in column 0. noXnbList groups non-crypto accounts by that
     * id, with the accounts in column 1. xnbList groups crypto wallets per coin, with the rate as
     * text in column 2. url is the base for coin icons.
     */
    internal var bindAccountListBean: BindAccountListBean? = null

    /**
     * Written by UserWithdrawLimitEvent, which is requested when a bind list arrives while no
     * account is selected.
     */
    private var userWithdrawLimitBean: UserWithdrawLimitBean? = null

    /**
     * Account that the next withdrawal pays to. setAccount clears it and then picks the channel's
     * first bound account. The picker dialog replaces it, and unbinding the same bind_account
     * clears it. withdraw() stops with a tip while it is null.
     */
    internal var curSelectAccount: AccountBean? = null

    /**
     * Set to true once an exclusive-withdraw web page has been opened, and never reset here. From
     * then on, every onResume also reloads the exclusive order lists, so returning from the page
     * shows current orders.
     */
    private var is1By1toWithdraw: Boolean = false

    /**
     * Assigned inside the adapter apply blocks of initView; the event handlers below call setList
     * on them.
     */
    private lateinit var channelAdapter: BaseAdapter
    private lateinit var unCompleteOrderAdapter: BaseAdapter
    private lateinit var recordOrderAdapter: BaseAdapter

    /**
     * Currently highlighted tab; its mode drives every when-branch in this class. It is null only
     * when no channel is enabled, and then the when-branches fall to their else cases or do
     * nothing.
     */
    private var selectChannel: WithdrawChannelModel? = null

    /**
     * True after the first record reply, so that selecting the mode-3 tab again does not request
     * the lists each time.
     */
    private var isGetVipWithdrawRecord: Boolean = false

    override fun getLayoutId(): Int {
        return R.layout.fm_withdraw
    }

    override fun onUserVisibilityChanged(userVisible: Boolean) {

    }

    override fun useEventBus(): Boolean {
        return true
    }

    /**
     * 消息事件
     */
    override fun processMessageEvent(event: BusEvent) {
        hideActionLoading()
        when (event) {
            is ErrorEvent -> event.error?.let {
                showTips(it)
            }
            is BankListEvent -> {
                bankListBean = event.bean.body
                setTips()
            }
            is BindAccountListEvent -> {
                // A refreshed bind list resets the selection only when nothing is selected, so an
                // account the user picked survives the onResume reload. After the selected account
                // is unbound (see below), the selection is null and this branch picks the
                // channel's first account again.
                bindAccountListBean = event.bean.body
                if (curSelectAccount == null) {
                    Api.getUserWithdrawLimit()
                    setAccount()
                }
            }
            is UserWithdrawLimitEvent -> {
                userWithdrawLimitBean = event.bean.body
                setTips()
            }
            is UnBindAccountSuccessEvent -> {
                // Only an unbind of the selected account clears the selection; the list is
                // refetched in either case, which brings control back to the branch above.
                if (event.unBindAccount == curSelectAccount?.bind_account)
                    curSelectAccount = null
                Api.getBindAccountList()
            }
            is VipWithdrawRecordEvent -> {
                isGetVipWithdrawRecord = true
                val data = event.bean.body
                if (data != null) {
                    // Rows are untyped positional lists read with safeGet. The argument order
                    // differs between the two lists: pending rows pass columns 1, 4, 3 with a
                    // fixed 匹配中 status and false, while record rows pass 1, 3, 4, take their
                    // status from column 2 and pass true.
                    val ongoingList = ArrayList<OrderModel>()
                    val recordList = ArrayList<OrderModel>()

                    data.withdrawal_order?.forEach {
                        ongoingList.add(
                            OrderModel(
                                it.safeGet(1)?.toString(),
                                it.safeGet(4)?.toString(),
                                it.safeGet(3)?.toString(),
                                "提现",
                                "匹配中",
                                false
                            )
                        )
                    }
                    data.withdrawal_record?.forEach {
                        recordList.add(
                            OrderModel(
                                it.safeGet(1)?.toString(),
                                it.safeGet(3)?.toString(),
                                it.safeGet(4)?.toString(),
                                "提现",
                                it.safeGet(2)?.toString(),
                                true
                            )
                        )
                    }
                    // Both lists are replaced wholesale; a null body leaves the previous lists on
                    // screen.
                    unCompleteOrderAdapter.setList(ongoingList)
                    recordOrderAdapter.setList(recordList)
                }
            }
            is VipWithdrawEvent -> {
                val data = event.bean.body
                if (data != null) {
                    // A blank or missing para means there is no page to open, so nothing happens
                    // beyond hiding the loader.
                    if (!data.para.isNullOrBlank()) {
                        go2Next(
                            WebViewActivity::class.java,
                            ActivityFlag.CAN_BACK.apply { setBundle(bundleOf("url" to data.para, "title" to "专享提现")) }
                        )
                        is1By1toWithdraw = true
                    }
                }
            }
            is WithdrawEvent -> {
                // Success only triggers a balance reload; its reply is the AccountInfoInfoEvent
                // below, which redraws the balance and may rebuild the channels.
                showTips("提现成功")
                Api.getAccountInfo()
            }
            is AccountInfoInfoEvent -> {
                // A missing balance counts as 0. For the crypto tab the balance is converted to
                // coin units by setXNBRate. Other tabs show it with two decimals, for example
                // 1234.5 becomes 1234.50 and 7 becomes 7.00.
                val money = event.accountInfoBean.body?.bag_money ?: 0.0
                if (selectChannel?.mode == 2) {
                    setXNBRate(money)
                } else {
                    val dft = DecimalFormat("#0.00")
                    requireView().findViewById<TextView>(R.id.tvLimitMoney).text = dft.format(money)
                }
                // Rebuilding is skipped while the tab list is empty, so a screen that started with
                // no channels is not filled in from this event.
                if (channelAdapter.data.size > 0) {
                    val info = event.accountInfoBean.body?.platformUIConfig
                    if (info != null) {
                        // A missing value counts here as non-zero (null != 0), which hides
                        // rtvAgent and attaches the wallet button after the title. An explicit 0
                        // shows rtvAgent and attaches the wallet button before rtvRecord. initView
                        // applies the same 0 case from cached config.
                        val agent = info.safeGet(55)
                        if (agent != 0) {
                            requireView().findViewById<RadiusTextView>(R.id.rtvAgent).setGone(true)
                            val lp =
                                requireView().findViewById<RadiusTextView>(R.id.rtvWalletManager).layoutParams as ConstraintLayout.LayoutParams
                            lp.startToEnd = R.id.tvWithdrawTitle
                            // UNSET clears the constraint. Changing layoutParams in place does
                            // not re-measure the view, hence requestLayout.
                            lp.endToStart = ConstraintLayout.LayoutParams.UNSET
                            lp.marginStart = getDp(15)
                            requireView().findViewById<RadiusTextView>(R.id.rtvWalletManager)
                                .requestLayout()
                        } else {
                            requireView().findViewById<RadiusTextView>(R.id.rtvAgent).setGone(false)
                            val lp =
                                requireView().findViewById<RadiusTextView>(R.id.rtvWalletManager).layoutParams as ConstraintLayout.LayoutParams
                            lp.startToEnd = ConstraintLayout.LayoutParams.UNSET
                            lp.endToStart = R.id.rtvRecord
                            lp.marginEnd = getDp(10)
                            requireView().findViewById<RadiusTextView>(R.id.rtvWalletManager)
                                .requestLayout()
                        }

                        //渠道  47:专享提现  20:银行卡提现 21:支付宝提现 46:虚拟币提现
                        val isEnableWithdrawPrivilege = info.safeGet(47) ?: 1
                        val isEnableBankCardWithdrawal = info.safeGet(20) ?: 1
                        val isEnableAliPayWithdrawal = info.safeGet(21) ?: 1
                        val isVirtualCurrencyWithdraw = info.safeGet(46) ?: 1
                        val newChannel = ArrayList<HolderData>()
                        // The labels are concatenated in display order and compared with the
                        // labels currently in the adapter. The list is replaced and reset to its
                        // first tab only when the strings differ. For example, if Alipay is
                        // switched off, 支付宝提现 drops out of newStr, so the list is rebuilt and the
                        // user's tab and account choice are lost. An unchanged set keeps both.
                        var oldStr = ""
                        var newStr = ""
                        if (isEnableWithdrawPrivilege == 1) {
                            newStr += "专享提现"
                            newChannel.add(WithdrawChannelModel("专享提现", 3, true))
                        }
                        if (isVirtualCurrencyWithdraw == 1) {
                            newChannel.add(WithdrawChannelModel("虚拟币提现", 2, false))
                            newStr += "虚拟币提现"
                        }
                        if (isEnableBankCardWithdrawal == 1) {
                            newChannel.add(WithdrawChannelModel("银行卡提现", 0, false))
                            newStr += "银行卡提现"
                        }
                        if (isEnableAliPayWithdrawal == 1) {
                            newChannel.add(WithdrawChannelModel("支付宝提现", 1, false))
                            newStr += "支付宝提现"
                        }
                        channelAdapter.data.forEach {
                            oldStr += (it as? WithdrawChannelModel)?.text
                        }
                        if (newStr != oldStr) {
                            channelAdapter.setList(newChannel)
                            // Resetting to the first tab goes through changeChannel and
                            // setAccount, which also clears and reselects curSelectAccount.
                            selectChannel = newChannel.safeGet(0) as? WithdrawChannelModel
                            selectChannel?.select = true
                            changeChannel()
                        }
                    }
                }
            }
            is ContinueBankMerchantOrderEvent -> {
                // Ignored while the fragment isn't visible, so a reply that arrives after the user
                // has left doesn't open a page; the loader was already hidden above.
                if (!isVisible) {
                    return
                }
                val link = event.bean.body?.para
                if (!link.isNullOrBlank()) {
                    go2Next(
                        WebViewActivity::class.java,
                        ActivityFlag.CAN_BACK.apply { setBundle(bundleOf("url" to link, "title" to "专享提现")) }
                    )
                    is1By1toWithdraw = true
                }
            }
        }
    }

    override fun initView() {
        // The agent button and the channel flags are first taken from the cached
        // Constants.curUserInfo. Unlike the event handler, only an explicit 0 at index 55 changes
        // the layout here; a missing value leaves the layout as inflated.
        val info = Constants.curUserInfo?.platformUIConfig
        val agent = info.safeGet(55)
        if (agent != null && agent == 0) {
            requireView().findViewById<RadiusTextView>(R.id.rtvAgent).setGone(false)
            val lp =
                requireView().findViewById<RadiusTextView>(R.id.rtvWalletManager).layoutParams as ConstraintLayout.LayoutParams
            lp.startToEnd = ConstraintLayout.LayoutParams.UNSET
            lp.endToStart = R.id.rtvRecord
            lp.marginEnd = getDp(10)
            requireView().findViewById<RadiusTextView>(R.id.rtvWalletManager).requestLayout()
        }


        requireView().findViewById<RecyclerView>(R.id.rvWithdrawChannel)
            .apply {
                layoutManager = SmoothScrollLayoutManager(
                    mContext,
                    LinearLayoutManager.HORIZONTAL,
                    false,
                    300f
                )
                addItemDecoration(object : RecyclerView.ItemDecoration() {})
            }
        //渠道列表
        requireView().findViewById<RecyclerView>(R.id.rvWithdrawChannel)
            .adapter = BaseAdapter(this).apply {
            // Registers WithdrawChannelHolder in holderManager.mItemType2Holder, keyed by the
            // hashCode of the class name that ReflectUtils.getTypeClass returns. If that call
            // returns null, nothing is registered.
            ReflectUtils.getTypeClass(WithdrawChannelHolder::class.java, HolderData::class.java)?.let {
                holderManager.mItemType2Holder[it.name.hashCode()] = WithdrawChannelHolder::class.java
            }

            setOnItemClickListener { _, _, position ->
                //选择渠道
                val item = getItem(position) as? WithdrawChannelModel ?: return@setOnItemClickListener
                // Tapping the already selected tab is ignored, so changeChannel, which drops the
                // chosen account, runs only on a real switch.
                if (item.select)
                    return@setOnItemClickListener
                // One pass clears the old selection and marks the tapped tab, and notifies only
                // those two rows. The hard cast requires every item to be a WithdrawChannelModel.
                this.data.forEachIndexed { index, channel ->
                    channel as WithdrawChannelModel
                    if (channel.select) {
                        channel.select = false
                        notifyItemChanged(index)
                    } else if (index == position) {
                        channel.select = true
                        notifyItemChanged(index)
                    }
                }

                selectChannel = item
                changeChannel()

                val rvChannel = requireView().findViewById<RecyclerView>(R.id.rvWithdrawChannel)
                val lm = rvChannel.layoutManager as SmoothScrollLayoutManager
                // Reveals a neighbour of the tapped tab. For example, with five tabs of which 1 to
                // 3 are fully visible, tapping 3 scrolls to 4 and tapping 1 scrolls to 0. A middle
                // tab, or the first or last tab, scrolls to itself.
                val lastIndex = lm.findLastCompletelyVisibleItemPosition()
                val firstIndex = lm.findFirstCompletelyVisibleItemPosition()
                if (position >= lastIndex && position != data.size - 1) {
                    //优先定位到左边
                    rvChannel.smoothScrollToPosition(position + 1)
                } else if (position <= firstIndex && position != 0) {
                    //定位到右边
                    rvChannel.smoothScrollToPosition(position - 1)
                } else {
                    //直接定位到点击的item位置
                    rvChannel.smoothScrollToPosition(position)
                }
            }
        }


        // The channels must be added in the same order as in the AccountInfoInfoEvent handler.
        // That handler compares concatenated labels, so a different order would count as a change
        // and reset the selection.
        val channelList = ArrayList<HolderData>()

        //渠道  47:专享提现  20:银行卡提现 21:支付宝提现 46:虚拟币提现
        val isEnableWithdrawPrivilege = info.safeGet(47) ?: 1
        val isEnableBankCardWithdrawal = info.safeGet(20) ?: 1
        val isEnableAliPayWithdrawal = info.safeGet(21) ?: 1
        val isVirtualCurrencyWithdraw = info.safeGet(46) ?: 1

        if (isEnableWithdrawPrivilege == 1) {
            channelList.add(WithdrawChannelModel("专享提现", 3, true))
        }
        if (isVirtualCurrencyWithdraw == 1) {
            channelList.add(WithdrawChannelModel("虚拟币提现", 2, false))
        }
        if (isEnableBankCardWithdrawal == 1) {
            channelList.add(WithdrawChannelModel("银行卡提现", 0, false))
        }
        if (isEnableAliPayWithdrawal == 1) {
            channelList.add(WithdrawChannelModel("支付宝提现", 1, false))
        }

        (requireView().findViewById<RecyclerView>(R.id.rvWithdrawChannel).adapter as BaseAdapter).apply {
            // Selecting the first tab here runs setAccount before any bind list exists. Account
            // tabs therefore start with the add prompt until BindAccountListEvent arrives, and an
            // exclusive first tab requests its order lists at once.
            setList(channelList)
            selectChannel = channelList.safeGet(0) as? WithdrawChannelModel
            selectChannel?.select = true
            changeChannel()
            // Assigned only after changeChannel; nothing reached from changeChannel reads
            // channelAdapter.
            channelAdapter = this
        }


        //未完成订单列表
        requireView().findViewById<RecyclerView>(R.id.rvUnCompleteOrder)
            .layoutManager = LinearLayoutManager(mContext)
        requireView().findViewById<RecyclerView>(R.id.rvUnCompleteOrder)
            .adapter = BaseAdapter(this).apply {
            // Only the rtvOrderGoOn button in a pending row reacts. It asks the server to continue
            // that order, and the reply, ContinueBankMerchantOrderEvent, opens the returned page.
            addChildClickViewIds(R.id.rtvOrderGoOn)
            ReflectUtils.getTypeClass(VipRechargeOrWithdrawOrderHolder::class.java, HolderData::class.java)?.let {
                holderManager.mItemType2Holder[it.name.hashCode()] = VipRechargeOrWithdrawOrderHolder::class.java
            }
            setOnItemChildClickListener { _, view, position ->
                val item = getItem(position) as? OrderModel ?: return@setOnItemChildClickListener
                val orderNum = item.orderNum
                // Rows without an order number do nothing and show no loader.
                if (orderNum!=null) {
                    showActionLoading()
                    Api.continueBankMerchantOrder(orderNum, 2)
                }
            }
            unCompleteOrderAdapter = this
        }

        //已完成订单列表
        requireView().findViewById<RecyclerView>(R.id.rvCompletedOrder)
            .layoutManager = LinearLayoutManager(mContext)
        requireView().findViewById<RecyclerView>(R.id.rvCompletedOrder)
            .adapter = BaseAdapter(this).apply {
            ReflectUtils.getTypeClass(VipRechargeOrWithdrawOrderHolder::class.java, HolderData::class.java)?.let {
                holderManager.mItemType2Holder[it.name.hashCode()] = VipRechargeOrWithdrawOrderHolder::class.java
            }
            recordOrderAdapter = this
        }
    }

    override fun initData() {
        // Only the card and Alipay limits are loaded here; the bound accounts are requested in
        // onResume.
        Api.getBanks()
    }

    override fun initListener() {
        requireView().findViewById<RadiusTextView>(R.id.rtvAgent).delayClick {
            go2Next(
                WebViewActivity::class.java,
                ActivityFlag.CAN_BACK.apply { setBundle(bundleOf("url" to (getWithdrawServiceUrl()), "title" to "提现客服")) }
            )
        }

        requireView().findViewById<RadiusTextView>(R.id.rtvWalletManager).delayClick {
            go2Next(WalletManagerActivity::class.java, ActivityFlag.CAN_BACK.setBundle(Bundle()))
        }

        // The field uses a small font while it is empty, which suits the hint, and a large font
        // once an amount is typed.
        requireView().findViewById<EditText>(R.id.etMoneyOrNum)
            .afterTextChanged {
                requireView().findViewById<EditText>(R.id.etMoneyOrNum)
                    .setTextSize(if (it.toString().isBlank()) 13f else 26f)
            }

        requireView().findViewById<LinearLayoutCompat>(R.id.llAddBankOrPackage).delayClick {
            // Opens the add-account screen for the current tab. Bank card and Alipay need the
            // numeric type id from the bind_list row labelled 银行卡 or 支付宝, and a missing row or id
            // makes the click do nothing. Crypto passes every coin type that has both an id and a
            // name. Modes 3 and 4 have no branch here.
            when (selectChannel?.mode) {
                0 -> {
                    val cardId = bindAccountListBean?.bind_list?.firstOrNull { it.safeGet(1)?.toString() == "银行卡" }?.let {
                        it.safeGet(0)?.toString()?.toIntOrNull()
                    } ?: return@delayClick

                    go2Next(AddBankCardActivity::class.java, ActivityFlag.CAN_BACK.apply { setBundle(bundleOf("bankListBean" to bankListBean, "bindType" to cardId)) })
                }
                1 -> {
                    //支付宝
                    val zfbId = bindAccountListBean?.bind_list?.firstOrNull { it.safeGet(1)?.toString() == "支付宝" }?.let {
                        it.safeGet(0)?.toString()?.toIntOrNull()
                    } ?: return@delayClick
                    go2Next(AddZFBAccountActivity::class.java, ActivityFlag.CAN_BACK.apply { setBundle(bundleOf("type" to zfbId)) })
                }
                2 -> {
                    val packageList = ArrayList<XNBModel>()
                    bindAccountListBean?.bind_list_crypto?.forEach {
                        val id = it.safeGet(0)?.toString()?.toIntOrNull()
                        val name = it.safeGet(1)?.toString()
                        if (id != null && name != null) {
                            packageList.add(XNBModel(id, name))
                        }
                    }
                    go2Next(AddXNBAccountActivity::class.java, ActivityFlag.CAN_BACK.apply { setBundle(bundleOf("packageList" to packageList)) })

                }
            }
        }

        requireView().findViewById<RadiusConstraintLayout>(R.id.rclBankOrPackage).delayClick {
            // Builds the picker list for the current tab. For bank card, Alipay and WeChat it
            // takes the noXnbList group whose id matches the bind_list id for that label. For
            // crypto it collects every wallet across all coin groups. Raw rows become AccountBean
            // through a Gson toJson/fromJson round trip, so each opening works on fresh copies. A
            // group that can't be found aborts the click, while mode 3 yields an empty list and
            // still opens the dialog.
            val mode = selectChannel?.mode ?: return@delayClick
            // Only the crypto picker receives the icon base url.
            val backgroundUrl = if (mode == 2) bindAccountListBean?.url else null

            val gson = Gson()
            val accountList: List<AccountBean> = when (mode) {
                0 -> {
                    //银行卡
                    val cardId = bindAccountListBean?.bind_list?.find { it.safeGet(1) == "银行卡" }?.let {
                        it.safeGet(0)?.toString()?.toIntOrNull()
                    }
                    bindAccountListBean?.noXnbList?.find { it.safeGet(0)?.toString()?.toIntOrNull() == cardId }?.let {
                        (it.safeGet(1) as? List<*>)?.map {
                            gson.fromJson(gson.toJson(it), AccountBean::class.java)
                        }
                    }
                }
                1 -> {
                    //支付宝
                    val zfbId = bindAccountListBean?.bind_list?.find { it.safeGet(1) == "支付宝" }?.let {
                        it.safeGet(0)?.toString()?.toIntOrNull()
                    }
                    bindAccountListBean?.noXnbList?.find { it.safeGet(0)?.toString()?.toIntOrNull() == zfbId }?.let {
                        (it.safeGet(1) as? List<*>)?.map {
                            gson.fromJson(gson.toJson(it), AccountBean::class.java)
                        }
                    }
                }
                2 -> {
                    //所有虚拟币
                    val list = ArrayList<AccountBean>()
                    bindAccountListBean?.xnbList?.forEach {
                        (it.safeGet(1) as? List<*>)?.map {
                            gson.fromJson(gson.toJson(it), AccountBean::class.java)
                        }?.let { it1 -> list.addAll(it1) }
                    }
                    list
                }
                4 -> {
                    //微信
                    val weChatId = bindAccountListBean?.bind_list?.find { it.safeGet(1) == "微信" }?.let {
                        it.safeGet(0)?.toString()?.toIntOrNull()
                    }
                    bindAccountListBean?.noXnbList?.find { it.safeGet(0)?.toString()?.toIntOrNull() == weChatId }?.let {
                        (it.safeGet(1) as? List<*>)?.map {
                            gson.fromJson(gson.toJson(it), AccountBean::class.java)
                        }
                    }
                }
                else -> ArrayList<AccountBean>()
            } ?: return@delayClick

            //设置选中账号
            accountList.find { it.bind_account == curSelectAccount?.bind_account }?.select = true

            val dialog =
                SelectWithdrawAccountDialogFragment(mode, backgroundUrl, accountList, { account: AccountBean ->
                    // show the account picked in the dialog
                    curSelectAccount = account
                    // This redraws only the account card. For crypto it also recomputes the coin
                    // balance for the new wallet's rate through setXNBRate.
                    setCurrentAccountInfo()
                }, {
                    // add a new account for the current channel
                    requireView().findViewById<LinearLayoutCompat>(R.id.llAddBankOrPackage).performClick()
                })
            dialog.show(childFragmentManager, SelectWithdrawAccountDialogFragment::class.java.simpleName)
        }

        requireView().findViewById<RadiusTextView>(R.id.rtvWithdraw).delayClick {
            withdraw()
        }


        requireView().findViewById<RadiusTextView>(R.id.rtvOnyByOneTo).delayClick {
            if (requireView().findViewById<RadiusEditText>(R.id.retMoney).text.toString().isBlank()) {
                showTips("请输入提现金额")
                return@delayClick
            }
            requireView().findViewById<RadiusEditText>(R.id.retMoney)
                .text.toString().toDoubleOrNull()?.let { money ->
                    oneByOneInputMoney = money
                    Constants.curUserInfo?.let {
                        Api.vipWithdraw(money, it.userid.toString(), "shengda2")
                        showActionLoading()
                    }
                }
        }

        requireView().findViewById<RadiusTextView>(R.id.rtvRecord).delayClick {
            go2Next(WithdrawRecordsActivity::class.java, ActivityFlag.CAN_BACK.setBundle(Bundle()))
        }
    }

    override fun onResume() {
        super.onResume()
        // Each return to the screen shows the loader and reloads the bound accounts, so accounts
        // added on the add screens appear. The order lists are reloaded only after an exclusive
        // page has been opened.
        showActionLoading()
        Api.getBindAccountList()
        if (is1By1toWithdraw) {
            Api.vipWithdrawRecord()
        }
    }

    /**
     * 改变渠道
     */
    private fun changeChannel() {
        // Heading of the account card by mode; mode 3 gets an empty heading.
        requireView().findViewById<TextView>(R.id.tvType).text = when (selectChannel?.mode) {
            0 -> "收款银行"
            1, 4 -> "收款账号"
            2 -> "收款钱包"
            else -> ""
        }


        // llHideID is passed false only for Alipay.
        requireView().findViewById<LinearLayoutCompat>(R.id.llHideID).setGone(selectChannel?.mode != 1)
        // switching tabs always goes through setAccount, which discards the previous account
        // choice.
        setAccount()
    }


    private fun setAccount() {
        // Cleared first, so a tab with no bound account ends with no selection, and withdraw()
        // then asks the user to add one.
        curSelectAccount = null

        // The two panels are toggled with opposite conditions: mode 3 uses the exclusive panel and
        // every other mode uses the normal form.
        requireView().findViewById<ConstraintLayout>(R.id.clNormal).setGone(selectChannel?.mode != 3)
        requireView().findViewById<ConstraintLayout>(R.id.clVipWithdraw).setGone(selectChannel?.mode == 3)

        val gson = Gson()
        when (selectChannel?.mode) {
            0 -> {
                //银行卡
                requireView().findViewById<AppCompatImageView>(R.id.ivBankBg).setGone(true)

                // Two-step lookup: the bind_list row labelled 银行卡 gives the type id in column 0,
                // and the noXnbList row with that id holds the accounts in column 1.
                // isExistBankCard tests only that the matching row is non-empty, so the add prompt
                // is hidden even when the row's account list is empty, and then no account is
                // selected.
                val cardId = bindAccountListBean?.bind_list?.firstOrNull { it.safeGet(1) == "银行卡" }?.let {
                    it.safeGet(0)?.toString()?.toIntOrNull()
                }
                val data = bindAccountListBean?.noXnbList?.firstOrNull { it.safeGet(0)?.toString()?.toIntOrNull() == cardId }
                val isExistBankCard = (data?.size ?: 0) > 0

                requireView().findViewById<RadiusConstraintLayout>(R.id.rclBankOrPackage)
                    .setGone(isExistBankCard)
                requireView().findViewById<LinearLayoutCompat>(R.id.llAddBankOrPackage)
                    .setGone(!isExistBankCard)
                requireView().findViewById<TextView>(R.id.tvAdd).text = "添加银行卡"
                // The first account of the group becomes the default selection; it is converted
                // with Gson because the rows are untyped lists.
                if (isExistBankCard) {
                    (data?.safeGet(1) as? List<*>)?.map {
                            gson.fromJson(gson.toJson(it), AccountBean::class.java)
                    }?.safeGet(0) as? AccountBean
                } else {
                    null
                }?.let {
                    curSelectAccount = it
                    setCurrentAccountInfo()
                }

                requireView().findViewById<TextView>(R.id.tvWithdrawUnit).text = "提现金额"
                requireView().findViewById<EditText>(R.id.etMoneyOrNum).hint = "请输入提现金额"
            }
            1 -> {
                //支付宝
                requireView().findViewById<AppCompatImageView>(R.id.ivBankBg).setGone(false)

                val zfbId = bindAccountListBean?.bind_list?.firstOrNull { it.safeGet(1) == "支付宝" }?.let {
                    it.safeGet(0)?.toString()?.toIntOrNull()
                }
                val data = bindAccountListBean?.noXnbList?.firstOrNull { it.safeGet(0)?.toString()?.toIntOrNull() == zfbId }
                val isExistZFB = (data?.size ?: 0) > 0

                requireView().findViewById<RadiusConstraintLayout>(R.id.rclBankOrPackage)
                    .setGone(isExistZFB)
                requireView().findViewById<LinearLayoutCompat>(R.id.llAddBankOrPackage).setGone(!isExistZFB)
                requireView().findViewById<TextView>(R.id.tvAdd).text = "添加支付宝账号"
                if (isExistZFB) {
                    (data?.safeGet(1) as? List<*>)?.map {
                        gson.fromJson(gson.toJson(it), AccountBean::class.java)
                    }?.safeGet(0) as? AccountBean
                } else {
                    null
                }?.let {
                    curSelectAccount = it
                    setCurrentAccountInfo()
                }

                requireView().findViewById<TextView>(R.id.tvWithdrawUnit).text = "提现金额"
                requireView().findViewById<EditText>(R.id.etMoneyOrNum).hint = "请输入提现金额"
            }
            2 -> {
                //虚拟币
                requireView().findViewById<AppCompatImageView>(R.id.ivBankBg).setGone(false)

                // Existence is judged by the number of coin groups; the default wallet is the
                // first wallet of the first group.
                val count = bindAccountListBean?.xnbList?.size ?: 0
                val isExistXNB = count > 0
                requireView().findViewById<RadiusConstraintLayout>(R.id.rclBankOrPackage)
                    .setGone(isExistXNB)
                requireView().findViewById<LinearLayoutCompat>(R.id.llAddBankOrPackage)
                    .setGone(!isExistXNB)
                requireView().findViewById<TextView>(R.id.tvAdd).text = "添加虚拟币钱包"
                if (isExistXNB) {
                    val list = bindAccountListBean?.xnbList?.safeGet(0)?.let {
                        (it.safeGet(1) as? List<*>)?.map {
                            gson.fromJson(gson.toJson(it), AccountBean::class.java)
                        }
                    }
                    curSelectAccount = list?.safeGet(0) as? AccountBean
                    setCurrentAccountInfo()
                }

                requireView().findViewById<TextView>(R.id.tvWithdrawUnit).text = "提币数量"
                requireView().findViewById<EditText>(R.id.etMoneyOrNum).hint = "请输入提币数量"
            }
            3 ->{
                // The exclusive tab has no account card; it only loads the order lists, and only
                // the first time.
                if (!isGetVipWithdrawRecord) {
                    Api.vipWithdrawRecord()
                }
            }
            4 ->{
                //微信
                requireView().findViewById<AppCompatImageView>(R.id.ivBankBg).setGone(false)

                val weChatId = bindAccountListBean?.bind_list?.firstOrNull { it.safeGet(1) == "微信" }?.let {
                    it.safeGet(0)?.toString()?.toIntOrNull()
                }
                val data = bindAccountListBean?.noXnbList?.firstOrNull { it.safeGet(0)?.toString()?.toIntOrNull() == weChatId }
                val isExistWeChat = (data?.size ?: 0) > 0

                requireView().findViewById<RadiusConstraintLayout>(R.id.rclBankOrPackage)
                    .setGone(isExistWeChat)
                requireView().findViewById<LinearLayoutCompat>(R.id.llAddBankOrPackage).setGone(!isExistWeChat)
                requireView().findViewById<TextView>(R.id.tvAdd).text = "添加微信账号"
                if (isExistWeChat) {
                    (data?.safeGet(1) as? List<*>)?.map {
                        gson.fromJson(gson.toJson(it), AccountBean::class.java)
                    }?.safeGet(0) as? AccountBean
                } else {
                    null
                }?.let {
                    curSelectAccount = it
                    setCurrentAccountInfo()
                }

                requireView().findViewById<TextView>(R.id.tvWithdrawUnit).text = "提现金额"
                requireView().findViewById<EditText>(R.id.etMoneyOrNum).hint = "请输入提现金额"
            }
        }
        // Runs after the selection is settled, because its tip text depends on whether
        // curSelectAccount is null.
        setPackageLimit()
    }

    /**
     * Draws the account card from curSelectAccount for the current mode. With no account selected
     * it changes nothing, so the previous card contents remain. Bank and crypto ids show only
     * their last four characters, for example 6222001234567890 shows as 7890, and an id of four
     * characters or fewer is shown whole.
     */
    fun setCurrentAccountInfo() {
        when (selectChannel?.mode) {
            0 -> {
                //银行卡
                curSelectAccount?.let {
                    requireView().findViewById<TextView>(R.id.tvItemName).text = it.bank_name
                    val cardId = it.bind_account
                    val size = cardId?.length ?: 0
                    val index = if (size > 4) size - 4 else 0
                    requireView().findViewById<TextView>(R.id.tvID).text = cardId?.substring(index)
                    requireView().findViewById<AppCompatImageView>(R.id.ivSelectIcon)
                        .setImageResource(findBankIcon(it.bank_name))
                    requireView().findViewById<RadiusConstraintLayout>(R.id.rclBankOrPackage).delegate
                        .setBackgroundColor(findBankBackgroundColor(it.bank_name))
                    requireView().findViewById<AppCompatImageView>(R.id.ivBankBg)
                        .setImageResource(findBankBg(it.bank_name))
                }
            }
            1 -> {
                //支付宝
                curSelectAccount?.let {
                    requireView().findViewById<TextView>(R.id.tvItemName).text = StringUtils.hidePartName(it.owner_name)
                    requireView().findViewById<TextView>(R.id.tvID).text = StringUtils.hideCardId(it.bind_account)
                    requireView().findViewById<AppCompatImageView>(R.id.ivSelectIcon)
                        .setImageResource(R.mipmap.ic_zfb)
                    requireView().findViewById<RadiusConstraintLayout>(R.id.rclBankOrPackage).delegate
                        .setBackgroundColor(Color.parseColor("#3D7FB2"))
                }
            }
            2 -> {
                //虚拟币
                curSelectAccount?.let {
                    requireView().findViewById<TextView>(R.id.tvItemName).text = it.remark
                    val cardId = it.bind_account
                    val size = cardId?.length ?: 0
                    val index = if (size > 4) size - 4 else 0
                    requireView().findViewById<TextView>(R.id.tvID).text = cardId?.substring(index)
                    // The old icon is cleared before loading. The icon URL is the list's url base
                    // followed by the wallet's bind_type and .png.
                    requireView().findViewById<AppCompatImageView>(R.id.ivSelectIcon)
                        .setImageResource(0)
                    loadUrl(
                        requireView().findViewById(R.id.ivSelectIcon),
                        bindAccountListBean?.url+it.bind_type+".png",
                        0,
                        0
                    )

                    requireView().findViewById<RadiusConstraintLayout>(R.id.rclBankOrPackage).delegate
                        .setBackgroundColor(Color.parseColor("#1CA27D"))
                    // Uses the cached Constants.curUserInfo balance, not the value carried by the
                    // latest AccountInfoInfoEvent.
                    setXNBRate(Constants.curUserInfo?.bag_money ?: 0.0)
                }
            }
            4 -> {
                //微信
                curSelectAccount?.let {
                    requireView().findViewById<TextView>(R.id.tvItemName).text = StringUtils.hidePartName(it.owner_name)
                    requireView().findViewById<TextView>(R.id.tvID).text = StringUtils.hideCardId(it.bind_account)
                    requireView().findViewById<AppCompatImageView>(R.id.ivSelectIcon)
                        .setImageResource(R.mipmap.ic_wechat2)
                    requireView().findViewById<RadiusConstraintLayout>(R.id.rclBankOrPackage).delegate
                        .setBackgroundColor(Color.parseColor("#3D7FB2"))
                }
            }
        }
    }

    /**
     * tvLimitUnit and tvLimitTips are toggled with mode != 2 and tvRate with mode == 2, so the
     * crypto tab swaps one set for the other. With no account selected, the tip asks the user to
     * add an account of the tab's kind; otherwise it reads (CNY). The balance comes from the
     * cached user info.
     */
    private fun setPackageLimit() {
        val money = Constants.curUserInfo?.bag_money ?: 0.0
        requireView().findViewById<TextView>(R.id.tvLimitUnit).setGone(selectChannel?.mode != 2)
        requireView().findViewById<TextView>(R.id.tvRate).setGone(selectChannel?.mode == 2)
        requireView().findViewById<TextView>(R.id.tvLimitTips).setGone(selectChannel?.mode != 2)
        if (curSelectAccount == null) {
            requireView().findViewById<TextView>(R.id.tvLimitTips)
                .text = when (selectChannel?.mode) {
                0 -> {
                    "（请添加银行卡）"
                }
                1 -> {
                    "（请添加支付宝账号）"
                }
                2 -> {
                    "（请添加虚拟币地址）"
                }
                4 -> {
                    "（请添加微信账号）"
                }
                else -> {
                    ""
                }
            }
        }else{
            requireView().findViewById<TextView>(R.id.tvLimitTips)
                .text = "(CNY)"
        }
        if (selectChannel?.mode == 2) {
            setXNBRate(money)
        }else{
            val dft = DecimalFormat("#0.00")
            requireView().findViewById<TextView>(R.id.tvLimitMoney).text = dft.format(money)
        }
    }

    /**
     * Converts a CNY balance to coin units. It finds the xnbList group whose id equals the
     * selected wallet's bind_type and reads that group's rate from column 2, as CNY per coin. The
     * result is balance / rate, rounded to two places with HALF_DOWN; for example 1000 at a rate
     * of 6.5 gives 153.846…, shown as 153.85. With no selected wallet, no matching group or a
     * non-string rate, it returns early and the previous text stays.
     */
    private fun setXNBRate(money: Double) {
        val row = bindAccountListBean?.xnbList?.find { it.safeGet(0)?.toString()?.toIntOrNull() == curSelectAccount?.bind_type }
        val rateText = row?.safeGet(2) as? String ?: return
        // Going through toString keeps the double's shortest decimal form (0.1 stays 0.1) rather
        // than the exact binary value that BigDecimal(Double) would produce.
        val balance = BigDecimal(money.toString())
        val rate = BigDecimal(rateText)
        val xnb = balance.divide(rate,2,BigDecimal.ROUND_HALF_DOWN)
        requireView().findViewById<TextView>(R.id.tvLimitMoney).text = xnb.toString()
        // The coin name comes from bind_list_crypto, matched by the same bind_type.
        val xnbName = bindAccountListBean?.bind_list_crypto?.find { it.safeGet(0)?.toString()?.toIntOrNull() == curSelectAccount?.bind_type }?.safeGet(1)?.toString()
        requireView().findViewById<TextView>(R.id.tvRate).text = "当前汇率：${rate}CNY ：1${xnbName}钱包代付"
    }

    private fun setTips() {

    }



    /**
     * The checks run in this order: limits loaded, tab present, account selected, amount non-blank
     * and numeric, range for bank and Alipay, then submit. If the limits are missing, the method
     * refetches them and returns, so the user has to tap again. Text that isn't a number, such as
     * 12.3.4, returns without a tip.
     */
    private fun withdraw() {
        if (bankListBean == null) {
            showActionLoading()
            Api.getBanks()
            return
        }

        val mode = selectChannel?.mode ?: return
        if (curSelectAccount == null) {
            showTips(when(mode){
                0 -> "请添加收款银行"
                1 -> "请添加收款账户"
                2 -> "请添加收款钱包"
                else -> ""
            })
            return
        }

        val money = requireView().findViewById<EditText>(R.id.etMoneyOrNum).text.toString()
        if (money.isBlank()) {
            showTips(when(mode){
                0,1,4 -> "请输入提现金额"
                else -> "请输入提现提币数量"
            })
            return
        }
        val curMoney = money.toDoubleOrNull() ?: return


        val cfg = bankListBean ?: return

        when (mode) {
            0 -> {
                // Both bounds are inclusive. For example, with min_card_money 100 and
                // max_card_money 50000, 99.5 is rejected with the minimum tip and 50000 is
                // accepted. Crypto and WeChat amounts are not range-checked here.
                if (curMoney < cfg.min_card_money) {
                    showTips("提现金额不能小于" + cfg.min_card_money)
                    return
                }

                if (curMoney > cfg.max_card_money) {
                    showTips("提现金额不能大于" + cfg.max_card_money)
                    return
                }
            }
            1 -> {
                if (curMoney < cfg.min_zfb_money) {
                    showTips("提现金额不能小于" + cfg.min_zfb_money)
                    return
                }

                if (curMoney > cfg.max_zfb_money) {
                    showTips("提现金额不能大于" + cfg.max_zfb_money)
                    return
                }
            }
        }

        val bindAccount = curSelectAccount?.bind_account ?: return
        // Maps the tab to the server bind type: bank card 2, Alipay 1, WeChat 3. Crypto, and any
        // other mode, gets -1 and uses the wallet's own bind_type instead; a wallet without one
        // aborts silently. The success reply is WithdrawEvent.
        val bindType = when (mode) {
            0 -> {
                2
            }
            1 -> {
                1
            }
            4 -> {
                3
            }
            else -> -1
        }
        if (bindType == -1) {
            val type = curSelectAccount?.bind_type ?: return
            showActionLoading()
            Api.withdraw(bindAccount, type, curMoney)
        }else{
            showActionLoading()
            Api.withdraw(bindAccount, bindType, curMoney)
        }
    }

    /**
     * Last amount sent through the exclusive withdraw button.
     */
    private var oneByOneInputMoney: Double? = null

    /**
     * Shows the tab label. The selected tab gets the highlight drawable, and resource 0 removes
     * the background so that a recycled view doesn't keep a stale highlight.
     */
    class WithdrawChannelHolder(viewGroup: ViewGroup) :
        BaseHolder<WithdrawChannelModel>(viewGroup, R.layout.item_withdraw_channel) {
        override fun convert(data: WithdrawChannelModel) {
            itemView.findViewById<TextView>(R.id.tvWithdrawChannelName).text = data.text
            itemView.findViewById<TextView>(R.id.tvWithdrawChannelName).setBackgroundResource(
                if (data.select)
                    R.drawable.recharge_money_bg_select
                else
                    0
            )
        }
    }

    /**
     * select is mutable and flipped in place by the tab click handler. text also serves as the
     * identity compared when the account-info event decides whether to rebuild the tabs.
     */
    class WithdrawChannelModel(
        val text: String,
        val mode: Int,
        var select: Boolean
    ) : HolderData
}
