/*
 * Shows a recharge screen where the user picks a payment type, a channel and a preset amount, then
 * opens a payment URL; the AGENTPAY type instead submits an order with a typed amount and chosen
 * ways. Payment types arrive as raw nested lists from Api.getUserPaymentList and are cached in
 * MMKV. They flow through setTypeData into setChannelData, setMoneyData and setTextUI, which fill
 * the adapters and keep selectType, selectChannel and selectMoney in step. Each list's click
 * handler changes the select flags of its models in place and redraws only the changed rows.
 * Server replies return as bus events to processMessageEvent, which also runs a button action that
 * was held back by a throttled refresh; onResume always refreshes, and refreshTypeData sends at
 * most one more request every 15 seconds.
 */
package com.sd02.dobhallv

import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.aries.ui.view.radius.RadiusEditText
import com.aries.ui.view.radius.RadiusTextView
import com.google.gson.reflect.TypeToken
import com.sd02.common.adapter.BaseAdapter
import com.sd02.common.adapter.BaseHolder
import com.sd02.common.adapter.HolderData
import com.sd02.common.app.App
import com.sd02.common.base.ActivityFlag
import com.sd02.common.event.BusEvent
import com.sd02.common.extension.afterTextChanged
import com.sd02.common.extension.delayClick
import com.sd02.common.extension.safeGet
import com.sd02.common.extension.setGone
import com.sd02.common.util.ReflectUtils
import com.sd02.common.view.CornerTipView
import com.sd02.common.widget.RadiusConstraintLayout
import com.sd02.dobhallv.adapter.VipRechargeOrWithdrawOrderHolder
import com.sd02.dobhallv.base.MyBaseActivity
import com.sd02.dobhallv.base.MyBaseFragment
import com.sd02.dobhallv.base.paymentServiceUrl
import com.sd02.dobhallv.config.Constants
import com.sd02.dobhallv.models.AccountInfoInfoEvent
import com.sd02.dobhallv.models.CancelDeliverBankMerchantOrderEvent
import com.sd02.dobhallv.models.CoinRateEvent
import com.sd02.dobhallv.models.ContinueBankMerchantOrderEvent
import com.sd02.dobhallv.models.DeliverBankMerchantPayRecordEvent
import com.sd02.dobhallv.models.ErrorEvent
import com.sd02.dobhallv.models.GetRechargeWayListEvent
import com.sd02.dobhallv.models.OrderModel
import com.sd02.dobhallv.models.RechargeBankMerchantOrderEvent
import com.sd02.dobhallv.models.UserPaymentListEvent
import com.sd02.dobhallv.net.Api
import com.sd02.dobhallv.net.SocketHelper
import com.sd02.dobhallv.utils.GlideUtil
import com.sd02.dobhallv.widgets.SmoothScrollLayoutManager
import com.sd02.dobhallv.widgets.UnCompleteRechargeOrderDialog
import com.tencent.mmkv.MMKV
import java.io.StringReader

class RechargeFragment : MyBaseFragment() {

    /**
     * One payment type built by setTypeData from a row of typeList: key from index 0, name from 1,
     * icon from 2 and flag from 9 (0 when missing); select is changed in place by the type click
     * handler.
     */
    data class RechargeTypeModel(
        val name: String?,
        val key: String?,
        val flag: Int,
        var select: Boolean,
        val icon: String?
    ) : HolderData

    class RechargeTypeHolder(viewGroup: ViewGroup) :
        BaseHolder<RechargeTypeModel>(viewGroup, R.layout.item_recharge_type) {

        /**
         * The corner tip's visibility follows flag > 0 and its text is 赠 plus the flag, so flag 5
         * gives 赠5%; the check image follows select.
         */
        override fun convert(data: RechargeTypeModel) {
            GlideUtil.loadImg(itemView.findViewById<AppCompatImageView>(R.id.ivRechargeType), data.icon)
            itemView.findViewById<TextView>(R.id.tvRechargeType).text = data.name
            itemView.findViewById<CornerTipView>(R.id.ctv).setGone(data.flag > 0)
            itemView.findViewById<CornerTipView>(R.id.ctv).tipContent = "赠${data.flag}%"
            itemView.findViewById<AppCompatImageView>(R.id.ivRechargeSelect).setGone(data.select)
        }

    }

    /**
     * One channel of the chosen type; key holds the type key, not a channel key, and data keeps
     * the raw channel row, from which toRecharge reads the paytype at index 4 and the base URL at
     * index 5.
     */
    data class RechargeChannelModel(
        val key: String,
        val title: String,
        val range: List<Int>,
        var select: Boolean,
        val data: List<Any?>?,
        val give: Int?,
        val isJump: Boolean,
    ) : HolderData

    class RechargeChannelHolder(viewGroup: ViewGroup) :
        BaseHolder<RechargeChannelModel>(viewGroup, R.layout.item_recharge_channel) {

        override fun convert(data: RechargeChannelModel) {
            // give 5 yields 送5%; a null, zero or negative give yields an empty tip, and the tip
            // view's visibility then follows whether the text is empty.
            val giveTips: String = if (data.give != null && data.give!! > 0) {
                if (data.give == 103 || data.give == 101) {
                    // 101、103 不显示赠送比例
                    ""
                } else {
                    "送${data.give}%"
                }
            } else ""

            itemView.findViewById<TextView>(R.id.tvGive).text = giveTips

            itemView.findViewById<TextView>(R.id.tvGive).setGone(giveTips.isNotEmpty())

            itemView.findViewById<TextView>(R.id.tvChannelName).text = data.title

            itemView.findViewById<AppCompatImageView>(R.id.ivChannelSelect).setGone(data.select)
            // USDTPAY amounts carry the unit 个, every other type 元.
            val unit = if (data.key == "USDTPAY") "个" else "元"

            // The tip shows the smallest and largest value of range, so [100, 500, 50] reads
            // 单笔金额：50-500元.
            val minValue = data.range.min()
            val maxValue = data.range.max()
            itemView.findViewById<TextView>(R.id.tvChannelTips).text =
                "单笔金额：$minValue-$maxValue$unit"

        }

    }

    /**
     * One preset amount; isCountUnit is set true only for USDTPAY in setMoneyData.
     */
    data class RechargeMoneyModel(
        val money: Int,
        var select: Boolean,
        val isCountUnit: Boolean
    ) : HolderData

    class RechargeMoneyHolder(viewGroup: ViewGroup) :
        BaseHolder<RechargeMoneyModel>(viewGroup, R.layout.item_recharge_money) {

        override fun convert(data: RechargeMoneyModel) {
            itemView.findViewById<TextView>(R.id.tvRechargeMoney).text = data.money.toString()

            // Each bind sets all four styles from select, gold text, selected icon, light fill and
            // gold stroke when chosen and black on white otherwise, so reused rows never keep an
            // old look.
            itemView.findViewById<TextView>(R.id.tvRechargeMoney).setTextColor(Color.parseColor(if (data.select) "#AC8E45" else "#000000"))
            itemView.findViewById<AppCompatImageView>(R.id.ivRechargeMoneyUnit).setImageResource(if (data.select) R.mipmap.ic_recharge_money_select else R.mipmap.user_rmb_black)
            itemView.findViewById<RadiusConstraintLayout>(R.id.rclRechargeMoney).delegate.setBackgroundColor(if (data.select) Color.parseColor("#F5F3E7") else Color.parseColor("#FFFFFF"))
            itemView.findViewById<RadiusConstraintLayout>(R.id.rclRechargeMoney).delegate.setStrokeColor(if (data.select) Color.parseColor("#AC8E45") else Color.parseColor("#FFFFFF"))

        }

    }

    /**
     * One way of the AGENTPAY flow, built from GetRechargeWayListEvent; key is the value collected
     * in oneByOneRechargeList.
     */
    data class OneByOneRechargeWayData(
        val key: String,
        val name: String,
        var select: Boolean
    ) : HolderData

    class OneByOneRechargeWayHolder(viewGroup: ViewGroup) :
        BaseHolder<OneByOneRechargeWayData>(viewGroup, R.layout.item_one_by_one_recharge_way) {

        override fun convert(data: OneByOneRechargeWayData) {
            itemView.findViewById<AppCompatTextView>(R.id.tvOneByOneRechargeType).text = data.name
            itemView.findViewById<AppCompatImageView>(R.id.ivOneByOneRechargeSelect)
                .setGone(data.select)
        }

    }

    private lateinit var typeAdapter: BaseAdapter
    private lateinit var channelAdapter: BaseAdapter
    private lateinit var moneyAdapter: BaseAdapter
    private lateinit var unCompleteOrderAdapter: BaseAdapter
    private lateinit var recordOrderAdapter: BaseAdapter
    private lateinit var oneByOneRechargeWayAdapter: BaseAdapter

    /**
     * Raw payment rows from the server or the cache; setTypeData, setChannelData and setTextUI
     * find rows by the key at index 0, and processMessageEvent compares its JSON with each reply
     * to decide whether to replace it.
     */
    private var typeList: List<List<Any?>>? = null
    /**
     * selectChannel and selectMoney belong to selectType, so the type click handler clears them
     * when the type changes.
     */
    private var selectChannel: RechargeChannelModel? = null
    private var selectType: RechargeTypeModel? = null
    private var selectMoney: RechargeMoneyModel? = null

    /**
     * Last rate from CoinRateEvent, used only for the rate text.
     */
    private var usdtRate: Double? = null

    /**
     * Amount parsed from retMoney when the one-by-one button passes its checks; kept so
     * CancelDeliverBankMerchantOrderEvent can submit it again.
     */
    private var oneByOneInputMoney: Double? = null
    /**
     * Keys of the chosen ways in the order chosen; the way click handler refuses to remove the
     * last key still in it.
     */
    private val oneByOneRechargeList = arrayListOf<String>()
    /**
     * Set by the first UserPaymentListEvent; onResume fetches the way list only before that and
     * the pay record afterwards.
     */
    private var isLoad = false

    /**
     * Set when a button press started a refresh, so its action runs from processMessageEvent once
     * a reply arrives that leaves the rows unchanged, rather than at once.
     */
    private var isToOneByOne = false
    private var isToRecharge = false
    /**
     * Time in milliseconds of the last payment list request, checked by refreshTypeData's 15
     * second throttle.
     */
    private var lastRefreshTypeDataTime = 0L

    override fun initView() {
        // The agent button's visibility follows whether platform config entry 54 equals 1;
        // AccountInfoInfoEvent applies the same rule again.
        requireView().findViewById<RadiusTextView>(R.id.rtvAgent).setGone(Constants.curUserInfo?.platformUIConfig?.safeGet(54) == 1)

        requireView().findViewById<RecyclerView>(R.id.rvRechargeType).itemAnimator = null
        requireView().findViewById<RecyclerView>(R.id.rvRechargeType).layoutManager =
            GridLayoutManager(mContext, 4)
        requireView().findViewById<RecyclerView>(R.id.rvRechargeType)
            .addItemDecoration(object : RecyclerView.ItemDecoration() {
                override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                    // 网格项之间的下边距
                    outRect.bottom = (8 * parent.resources.displayMetrics.density).toInt()
                }
            })
        val typeAdapter = BaseAdapter(this)
        // The holder is stored under the hash code of the class name ReflectUtils returns for it;
        // when that lookup returns null, no holder is registered.
        ReflectUtils.getTypeClass(
            RechargeTypeHolder::class.java,
            HolderData::class.java
        )?.let {
            typeAdapter.holderManager.mItemType2Holder[it.name.hashCode()] = RechargeTypeHolder::class.java
        }
        requireView().findViewById<RecyclerView>(R.id.rvRechargeType).adapter = typeAdapter
        // Tapping the already selected type does nothing; otherwise the old row is cleared and the
        // tapped row marked, each redrawn on its own.
        typeAdapter.setOnItemClickListener { adapter, view, position ->
            val item = adapter.getItem(position) as? RechargeTypeModel ?: return@setOnItemClickListener
            if (item.select) return@setOnItemClickListener
            // The old channel belongs to the old type, so it is dropped and setChannelData then
            // picks the first channel of the new type.
            selectChannel = null
            for ((index, model) in adapter.data.withIndex()) {
                model as RechargeTypeModel
                if (model.select) {
                    model.select = false
                    adapter.notifyItemChanged(index)
                } else if (index == position) {
                    model.select = true
                    adapter.notifyItemChanged(index)
                }
            }
            selectType = item
            // When refreshTypeData sends a request, the rebuild waits for UserPaymentListEvent,
            // which calls setTypeData; within 15 seconds of the last request the rows already held
            // are used at once.
            if(!refreshTypeData()){
                setChannelData()
                setMoneyData()
                setTextUI()
            }
            // A preset amount belongs to the old type's channel, so it is cleared in both cases.
            selectMoney = null
            setMoney()
        }
        this.typeAdapter = typeAdapter

        requireView().findViewById<RecyclerView>(R.id.rvChannel).itemAnimator = null
        requireView().findViewById<RecyclerView>(R.id.rvChannel).layoutManager =
            SmoothScrollLayoutManager(mContext, RecyclerView.HORIZONTAL, false, 300f)
        requireView().findViewById<RecyclerView>(R.id.rvChannel)
            .addItemDecoration(object : RecyclerView.ItemDecoration() {
                override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                    // 横向列表项之间的右边距
                    outRect.right = (8 * parent.resources.displayMetrics.density).toInt()
                }
            })
        val channelAdapter = BaseAdapter(this)
        ReflectUtils.getTypeClass(
            RechargeChannelHolder::class.java,
            HolderData::class.java
        )?.let {
            channelAdapter.holderManager.mItemType2Holder[it.name.hashCode()] = RechargeChannelHolder::class.java
        }
        requireView().findViewById<RecyclerView>(R.id.rvChannel).adapter = channelAdapter
        channelAdapter.setOnItemClickListener { adapter, view, position ->
            val item =
                adapter.getItem(position) as? RechargeChannelModel
                    ?: return@setOnItemClickListener
            if (item.select) return@setOnItemClickListener
            for ((index, model) in adapter.data.withIndex()) {
                model as RechargeChannelModel
                if (model.select) {
                    model.select = false
                    adapter.notifyItemChanged(index)
                } else if (index == position) {
                    model.select = true
                    adapter.notifyItemChanged(index)
                }
            }
            // Scrolls so a neighbour of the tapped chip comes into view: with rows 2 to 5 fully
            // visible, tapping 5 scrolls to 6 and tapping 2 scrolls to 1, except at the last and
            // first rows.
            val lm = requireView().findViewById<RecyclerView>(R.id.rvChannel)
                .layoutManager as SmoothScrollLayoutManager
            val lastP = lm.findLastCompletelyVisibleItemPosition()
            val firstP = lm.findFirstCompletelyVisibleItemPosition()
            if (position >= lastP && position != channelAdapter.data.size - 1) {
                requireView().findViewById<RecyclerView>(R.id.rvChannel)
                    .smoothScrollToPosition(position + 1)
            } else if (position <= firstP && position != 0) {
                requireView().findViewById<RecyclerView>(R.id.rvChannel)
                    .smoothScrollToPosition(position - 1)
            } else {
                requireView().findViewById<RecyclerView>(R.id.rvChannel)
                    .smoothScrollToPosition(position)
            }
            selectChannel = item
            // Presets are rebuilt from the new channel's range with none marked; selectMoney
            // itself is not changed here.
            setMoneyData()
        }
        this.channelAdapter = channelAdapter

        requireView().findViewById<RecyclerView>(R.id.rvRechargeMoney).itemAnimator = null
        requireView().findViewById<RecyclerView>(R.id.rvRechargeMoney).layoutManager =
            GridLayoutManager(mContext, 4)
        requireView().findViewById<RecyclerView>(R.id.rvRechargeMoney)
            .addItemDecoration(object : RecyclerView.ItemDecoration() {
                override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                    // 网格项之间的下边距
                    outRect.bottom = (8 * parent.resources.displayMetrics.density).toInt()
                }
            })
        val moneyAdapter = BaseAdapter(this)
        ReflectUtils.getTypeClass(
            RechargeMoneyHolder::class.java,
            HolderData::class.java
        )?.let {
            moneyAdapter.holderManager.mItemType2Holder[it.name.hashCode()] = RechargeMoneyHolder::class.java
        }
        requireView().findViewById<RecyclerView>(R.id.rvRechargeMoney).adapter = moneyAdapter
        moneyAdapter.setOnItemClickListener { adapter, view, position ->
            val item =
                adapter.getItem(position) as? RechargeMoneyModel ?: return@setOnItemClickListener
            if (item.select) return@setOnItemClickListener
            for ((index, model) in adapter.data.withIndex()) {
                model as RechargeMoneyModel
                if (model.select) {
                    model.select = false
                    adapter.notifyItemChanged(index)
                } else if (index == position) {
                    model.select = true
                    adapter.notifyItemChanged(index)
                }
            }
            // The chosen preset fills tvSelectMoney, which the recharge button later reads back.
            selectMoney = item
            setMoney()
        }
        this.moneyAdapter = moneyAdapter


        requireView().findViewById<RecyclerView>(R.id.rvUnCompleteOrder).layoutManager =
            LinearLayoutManager(mContext)
        val unCompleteOrderAdapter = BaseAdapter(this)
        // Only the continue button on each row reports a child click.
        unCompleteOrderAdapter.addChildClickViewIds(com.sd02.ydgjv.R.id.rtvOrderGoOn)
        ReflectUtils.getTypeClass(
            VipRechargeOrWithdrawOrderHolder::class.java,
            HolderData::class.java
        )?.let {
            unCompleteOrderAdapter.holderManager.mItemType2Holder[it.name.hashCode()] = VipRechargeOrWithdrawOrderHolder::class.java
        }
        requireView().findViewById<RecyclerView>(R.id.rvUnCompleteOrder).adapter =
            unCompleteOrderAdapter
        unCompleteOrderAdapter.setOnItemChildClickListener { adapter, view, position ->
            val orderData =
                adapter.getItem(position) as? OrderModel ?: return@setOnItemChildClickListener
            // Orders without a number are ignored; otherwise action 1 is sent for it.
            orderData.orderNum?.let {
                showActionLoading()
                Api.continueBankMerchantOrder(it, 1)
            }
        }
        this.unCompleteOrderAdapter = unCompleteOrderAdapter

        requireView().findViewById<RecyclerView>(R.id.rvCompletedOrder).layoutManager =
            LinearLayoutManager(mContext)
        // Completed orders are only displayed and get no click handler.
        val recordOrderAdapter = BaseAdapter(this)
        ReflectUtils.getTypeClass(
            VipRechargeOrWithdrawOrderHolder::class.java,
            HolderData::class.java
        )?.let {
            recordOrderAdapter.holderManager.mItemType2Holder[it.name.hashCode()] = VipRechargeOrWithdrawOrderHolder::class.java
        }
        requireView().findViewById<RecyclerView>(R.id.rvCompletedOrder).adapter = recordOrderAdapter
        this.recordOrderAdapter = recordOrderAdapter


        requireView().findViewById<RecyclerView>(R.id.rvOneByOneRechargeWayList).itemAnimator = null
        requireView().findViewById<RecyclerView>(R.id.rvOneByOneRechargeWayList).layoutManager =
            GridLayoutManager(mContext, 4)
        requireView().findViewById<RecyclerView>(R.id.rvOneByOneRechargeWayList)
            .addItemDecoration(object : RecyclerView.ItemDecoration() {
                override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                    // 网格项之间的下边距
                    outRect.bottom = (8 * parent.resources.displayMetrics.density).toInt()
                }
            })
        val oneByOneRechargeWayAdapter = BaseAdapter(this)
        ReflectUtils.getTypeClass(
            OneByOneRechargeWayHolder::class.java,
            HolderData::class.java
        )?.let {
            oneByOneRechargeWayAdapter.holderManager.mItemType2Holder[it.name.hashCode()] = OneByOneRechargeWayHolder::class.java
        }
        requireView().findViewById<RecyclerView>(R.id.rvOneByOneRechargeWayList).adapter =
            oneByOneRechargeWayAdapter
        oneByOneRechargeWayAdapter.setOnItemClickListener { adapter, view, position ->
            val item =
                adapter.getItem(position) as? OneByOneRechargeWayData
                    ?: return@setOnItemClickListener
            // An unselected way adds its key; a selected one removes its key unless it is the only
            // key left, in which case a tip is shown and the row stays selected.
            if(!item.select){
                oneByOneRechargeList.add(item.key)
            } else {
                if(oneByOneRechargeList.contains(item.key)){
                    if(oneByOneRechargeList.size==1){
                        showTips("至少需要选择一种充值方式")
                        return@setOnItemClickListener
                    } else {
                        oneByOneRechargeList.remove(item.key)
                    }
                }

            }
            item.select = !item.select
            adapter.notifyItemChanged(position)
        }
        this.oneByOneRechargeWayAdapter = oneByOneRechargeWayAdapter
    }

    override fun initData() {
        // The cache is read only when the host is MyBaseActivity; otherwise typeList stays null
        // until the server reply.
        val dataStr = if (mActivity is MyBaseActivity) {
            MMKV.mmkvWithID("data_cache")
                .getString("get_user_payment_list_sort_new_icon", null)
        } else null
        typeList = if (dataStr != null) {
            SocketHelper.gson.fromJson(
                StringReader(dataStr),
                object : TypeToken<List<List<Any?>>>() {}.type
            )
        } else null
        // With cached rows the content is shown and built at once, before the request from
        // onResume returns.
        if(typeList!=null){
            requireView().findViewById<LinearLayoutCompat>(R.id.llParent).setGone(true)
            setTypeData()
        }
    }

    override fun initListener() {
        requireView().findViewById<RadiusTextView>(R.id.rtvAgent).delayClick {
            go2Next(WebViewActivity::class.java, ActivityFlag.CAN_BACK.apply { bundle = bundleOf("url" to paymentServiceUrl, "title" to "充值客服") })
        }
        requireView().findViewById<RadiusTextView>(R.id.rtvOnyByOneTo).delayClick {
            if(requireView().findViewById<RadiusEditText>(R.id.retMoney).text.toString().isBlank()){
                showTips("请输入金额")
                return@delayClick
            }
            // With no way selected, the way list is fetched again, but only while no ways are
            // listed.
            if(oneByOneRechargeList.size==0){
                if(oneByOneRechargeWayAdapter.data.size==0){
                    showActionLoading()
                    Api.getRechargeWayList()
                }
                return@delayClick
            }
            // An amount that does not parse as a number ends the press without a tip.
            oneByOneInputMoney = requireView().findViewById<RadiusEditText>(R.id.retMoney).text.toString().toDoubleOrNull()?:return@delayClick
            // If this press started a refresh, the order waits for the reply in
            // processMessageEvent; otherwise it is submitted now.
            if(refreshTypeData()){
                isToOneByOne = true
            } else{
                toOneByOne()
            }
        }
        // Only one preset is ever selected, so the loop stops at the first selected one.
        requireView().findViewById<AppCompatImageView>(R.id.ivClear).delayClick {
            selectMoney = null
            setMoney()
            for ((index, model) in moneyAdapter.data.withIndex()) {
                model as RechargeMoneyModel
                if (model.select) {
                    model.select = false
                    moneyAdapter.notifyItemChanged(index)
                    break
                }
            }
        }
        requireView().findViewById<RadiusEditText>(R.id.retMoney).afterTextChanged {
            // Text size is 13 while the field is blank and 26 once an amount is typed.
            requireView().findViewById<RadiusEditText>(R.id.retMoney).setTextSize(if(it.toString().isBlank()) 13f else 26f)
        }

        requireView().findViewById<RadiusTextView>(R.id.rtvRecharge).delayClick {
            // tvSelectMoney holds the chosen preset's amount, so this checks that a preset is
            // chosen.
            if(requireView().findViewById<TextView>(R.id.tvSelectMoney).text.toString().isBlank()){
                showTips("请选定金额")
                return@delayClick
            }
            if(refreshTypeData()){
                isToRecharge = true
            } else {
                toRecharge()
            }
        }
        requireView().findViewById<RadiusTextView>(R.id.rtvRecord).delayClick {
            go2Next(RechargeRecordsActivity::class.java,
                ActivityFlag.CAN_BACK.setBundle(Bundle())
            )
        }
    }

    private fun toOneByOne(){
        // Joins the keys with commas: [A, B, C] gives A,B,C and a single key gives just that key.
        var rechargeWays = ""
        oneByOneRechargeList.forEachIndexed { index, s ->
            rechargeWays += s
            if(index!=oneByOneRechargeList.size-1) rechargeWays += ","
        }
        // Nothing is sent when no amount is stored.
        oneByOneInputMoney?.let {
            showActionLoading()
            Api.rechargeBankMerchantOrderV2(
                it, rechargeWays
            )
        }
    }

    private fun toRecharge(){
        // The base URL and paytype come from the selected channel's raw row at indexes 5 and 4;
        // bank_type_code is the selected type's key.
        val apiUrl = selectChannel?.data?.safeGet(5)
        val userId = Constants.curUserInfo?.userid
        // The text was set from an Int in setMoney and rtvRecharge checks it is not blank, so it
        // parses back to the chosen amount.
        val charAmount = requireView().findViewById<TextView>(R.id.tvSelectMoney).text.toString().toInt()
        val paymentId = selectType?.key
        val packageId = ""
        val businessType = selectChannel?.data?.safeGet(4)

        // package_id is always sent empty.
        val url = "$apiUrl?userId=$userId&bank_type_code=$paymentId&money_amount=$charAmount&package_id=$packageId&paytype=$businessType"

        // The URL is handed to whatever app handles ACTION_VIEW for it.
        val intent  = Intent().apply {
            action = Intent.ACTION_VIEW
            data = Uri.parse(url)
        }
        startActivity(intent)
    }

    private fun setTypeData() {
        val list = arrayListOf<RechargeTypeModel>()
        // Rows kept: AGENTPAY only when platform config entry 53 is 1 or missing, USDTPAY always,
        // and any other type only when index 8 holds a non-empty channel list.
        typeList?.filter {
            val payTerminal = it.safeGet(0)?.toString()
            if(payTerminal=="AGENTPAY"){
                (Constants.curUserInfo?.platformUIConfig?.safeGet(53) ?: 1)==1
            } else if(payTerminal=="USDTPAY") {
                true
            } else {
                it.safeGet(8)is List<*> && (it.safeGet(8)as List<*>).isNotEmpty()
            }
        }?.forEachIndexed { index, row ->
            list.add(
                RechargeTypeModel(
                    row.safeGet(1)?.toString(),
                    row.safeGet(0)?.toString(),
                    row.safeGet(9)?.toString()?.toInt()?:0,
                    if(selectType==null) index==0 else  selectType?.key==row.safeGet(0)?.toString(),
                    row.safeGet(2)?.toString()
                )
            )
        }
        // Rows were marked by index 0 when no type was chosen yet, or by matching the chosen key;
        // if that key is no longer listed the first row becomes the type, and with no rows
        // selectType becomes null and setChannelData does nothing.
        if (list.find { it.key == selectType?.key } == null) {
            selectType = list.safeGet(0)
        }
        // setChannelData must run before setMoneyData, which reads the selectChannel it sets.
        typeAdapter.setList(list)
        setChannelData()
        setMoneyData()
        setTextUI()
    }

    private fun setChannelData() {
        // AGENTPAY shows the one-by-one layout and asks for its pay record instead of building
        // channels; every other type shows the normal layout with channel chips.
        selectType?.let { selectType ->
            requireView().findViewById<LinearLayoutCompat>(R.id.llNormal).setGone(selectType.key!="AGENTPAY")

            requireView().findViewById<ConstraintLayout>(R.id.clOnyByOne).setGone(selectType.key=="AGENTPAY")
            if(selectType.key!="AGENTPAY"){
                val typeRow = typeList?.find { it.safeGet(0)?.toString() == selectType.key }

                // give is the type's percent at index 9 and is copied into every channel of it.
                val give = typeRow?.safeGet(9)?.toString()?.toInt()
                val channelList = typeRow?.safeGet(8)as? List<Any?>

                val channelAdapterList = arrayListOf<RechargeChannelModel>()

                // Each channel row gives its range at index 2, its title at 3 and a jump flag at
                // 14 that counts only when it equals 1; rows without a range list are skipped.
                channelList?.forEachIndexed { index, channelInfoObj ->
                    val channelRangeList = (channelInfoObj as? List<Any?>)?.safeGet(2) as? List<Int>
                    val channelName = ((channelInfoObj as? List<Any?>)?.safeGet(3)as? String?)?:""
                    val isJump = ((channelInfoObj as? List<Any?>)?.safeGet(14)?.toString()?.toInt())==1
                    if (channelRangeList != null) {
                        channelAdapterList.add(
                            RechargeChannelModel(
                                selectType.key?:"",
                                channelName,
                                channelRangeList,
                                false,
                                channelInfoObj as? List<Any?>,
                                give,
                                isJump,
                            )
                        )
                    }
                }
                // Channels carry the type key, not a channel key, so the chosen channel is found by
                // its type key and its title, and the new row then stands for it.
                val matchedChannel = channelAdapterList.find { it.key == selectChannel?.key && it.title == selectChannel?.title }
                // With no match the first channel is selected, or none when the list is empty.
                if (matchedChannel == null) {
                    channelAdapterList.safeGet(0)?.select = true
                    selectChannel = channelAdapterList.safeGet(0)
                } else {
                    matchedChannel.select = true
                    selectChannel = matchedChannel
                }
                channelAdapter.setList(channelAdapterList)
            } else {
                Api.deliverBankMerchantPayRecord()
            }

            // The USDT block shows only for USDTPAY, and each rebuild for it requests a new coin
            // rate.
            requireView().findViewById<ConstraintLayout>(R.id.clUSDT).setGone(selectType.key=="USDTPAY")
            if (selectType.key == "USDTPAY") Api.getCoinRate("USDT")
        }
    }

    /**
     * One unselected preset per range value, in order: range [100, 500, 1000] gives three tiles;
     * with no channel the grid is emptied.
     */
    private fun setMoneyData() {
        val moneyList = arrayListOf<RechargeMoneyModel>()
        selectChannel?.range?.forEach {
            moneyList.add(RechargeMoneyModel(it, false, selectType?.key=="USDTPAY"))
        }
        moneyAdapter.setList(moneyList)
    }

    private fun setTextUI() {
        // Tip text is index 5 of the chosen type's row; each two-character backslash-n in it
        // becomes a space and a real line break.
        val tips1 =  typeList?.find { it.safeGet(0)?.toString() == selectType?.key }?.safeGet(5)as? String
        if(tips1.isNullOrEmpty()){
            requireView().findViewById<TextView>(R.id.tvTips1).setGone(false)
        } else {
            requireView().findViewById<TextView>(R.id.tvTips1).setGone(true)
            requireView().findViewById<TextView>(R.id.tvTips1)?.text = tips1.orEmpty().replace("\\n", " \n")
        }
    }

    /**
     * The amount, its tip and the clear icon follow whether selectMoney is set; with null the
     * amount text becomes empty.
     */
    private fun setMoney() {
        requireView().findViewById<TextView>(R.id.tvSelectMoney).setGone(selectMoney!=null)
        requireView().findViewById<TextView>(R.id.tvSelectMoneyTips).setGone(selectMoney==null)
        requireView().findViewById<AppCompatImageView>(R.id.ivClear).setGone(selectMoney!=null)
        requireView().findViewById<TextView>(R.id.tvSelectMoney).text = selectMoney?.money?.toString()
    }


    override fun processMessageEvent(event: BusEvent) {
        // Loading is hidden for every event, including those this screen ignores.
        hideActionLoading()
        when(event){
            is ErrorEvent -> {
                event.error?.let { error -> showTips(error) }
            }
            is UserPaymentListEvent ->{
                // From here on onResume asks for the pay record instead of the way list.
                isLoad = true

                requireView().findViewById<LinearLayoutCompat>(R.id.llParent).setGone(true)
                //判断是否有必要刷新页面视图
                if(SocketHelper.gson.toJson(typeList)!=SocketHelper.gson.toJson(event.bean.body)){
                    typeList = event.bean.body
                    saveData("get_user_payment_list_sort_new_icon", typeList)
                } else if(isToRecharge){
                    isToRecharge = false
                    toRecharge()
                } else if(isToOneByOne){
                    isToOneByOne = false
                    toOneByOne()
                }
                // setTypeData runs in every case, so the lists are rebuilt even when nothing
                // changed.
                setTypeData()
            }
            is CoinRateEvent -> {
                val body = event.bean.body
                // The rate text shows whatever rPrice holds, including null.
                usdtRate = body?.rPrice
                requireView().findViewById<TextView>(R.id.tvUSDTRate).text = "参考汇率： 1USDT≈${usdtRate}CNY"
            }
            is DeliverBankMerchantPayRecordEvent -> {
                event.bean.body?.let { res->
                    val unCompleteOrderList = arrayListOf<OrderModel>()
                    val recordList = arrayListOf<OrderModel>()

                    // Only the first pay_order entry is listed as pending, with a fixed 匹配中
                    // status; every pay_record row is listed with its status from index 2.
                    res.pay_order?.safeGet(0)?.let {
                        unCompleteOrderList.add(OrderModel(
                            it.safeGet(1),
                            it.safeGet(4),
                            it.safeGet(3),
                            "充值",
                            "匹配中",
                            false
                        ))
                    }

                    unCompleteOrderAdapter.setList(unCompleteOrderList)

                    res.pay_record?.forEach {
                        recordList.add(OrderModel(
                            it.safeGet(1),
                            it.safeGet(3),
                            it.safeGet(4),
                            "充值",
                            it.safeGet(2),
                            true,
                        ))
                    }
                    recordOrderAdapter.setList(recordList)
                }
            }
            is RechargeBankMerchantOrderEvent-> {
                // When the reply carries lastOrderInfo the order dialog is shown; otherwise a
                // non-blank para opens in the web view.
                event.bean.body?.lastOrderInfo?.let {
                    showUnCompleteOrder(it)
                } ?: let {
                    event.bean.body?.para?.let {
                        if(it.isBlank().not())  go2Next(WebViewActivity::class.java, ActivityFlag.CAN_BACK.apply { bundle = bundleOf("title" to "客服","url" to it) })
                    }
                }
            }
            is ContinueBankMerchantOrderEvent-> {
                // Replies that arrive while this fragment is not visible are dropped, so no web
                // view opens then.
                if(!isVisible) return
                event.bean.body?.para?.let {
                    if(it.isBlank().not())  go2Next(WebViewActivity::class.java, ActivityFlag.CAN_BACK.apply { bundle = bundleOf("title" to "客服", "url" to it) })
                }
            }
            is CancelDeliverBankMerchantOrderEvent->{
                // The stored amount is sent again through rechargeBankMerchantOrder, without the
                // way keys that toOneByOne sends.
                oneByOneInputMoney?.let {
                    showActionLoading()
                    Api.rechargeBankMerchantOrder(
                        it
                    )
                }
            }
            is GetRechargeWayListEvent->{
                event.bean.body?.let { bean->
                    // The new list replaces the ways chosen from an earlier one.
                    oneByOneRechargeList.clear()
                    var dataList = arrayListOf<HolderData>()
                    // An entry missing its key or name returns from processMessageEvent
                    // altogether, so the adapter keeps its old rows while oneByOneRechargeList is
                    // already empty.
                    bean.info?.forEach {
                        dataList.add(
                            OneByOneRechargeWayData(
                                it.safeGet(0) ?: return,
                                it.safeGet(1) ?: return,
                                false
                            )
                        )
                    }
                    // The first way starts selected and its key recorded, so a non-empty list
                    // always has one way chosen.
                    dataList.safeGet(0)?.let {
                        (it as? OneByOneRechargeWayData)?.run {
                            select = true
                        }
                    }
                    dataList.safeGet(0)?.let {
                        (it as? OneByOneRechargeWayData)?.run {
                            select = true
                            oneByOneRechargeList.add(key)
                        }
                    }
                    oneByOneRechargeWayAdapter.setList(dataList)
                }
            }
            is AccountInfoInfoEvent->{
                requireView().findViewById<RadiusTextView>(R.id.rtvAgent).setGone(Constants.curUserInfo?.platformUIConfig?.safeGet(54) == 1)

                // Types are rebuilt only when config entry 53 (default 1) disagrees with whether
                // AGENTPAY is currently listed.
                val showAgentPay = Constants.curUserInfo?.platformUIConfig?.safeGet(53)?:1
                if((showAgentPay==1) != (typeAdapter.data.find { (it as? RechargeTypeModel)?.key=="AGENTPAY" }!=null)) setTypeData()
            }
            else -> {}
        }
    }

    /**
     * Returns true only when more than 15000 ms have passed and a request was sent: with the last
     * request at 10000 and now 20000 the gap is 10000, so it returns false and the caller acts on
     * the rows already held.
     */
    private fun refreshTypeData():Boolean{
        System.currentTimeMillis().let {
            if(it-lastRefreshTypeDataTime>15000){
                showActionLoading()
                lastRefreshTypeDataTime = it
                Api.getUserPaymentList()
                // A second request is posted 200 ms later through App.post.
                App.post(200, RefreshTypeData)
                return true
            }
        }
        return false
    }

    override fun getLayoutId(): Int {
        return R.layout.fm_recharge
    }

    override fun onUserVisibilityChanged(userVisible: Boolean) {

    }



    override fun useEventBus(): Boolean {
        return true
    }

    override fun onResume() {
        super.onResume()

        // Each resume requests the list and stamps the time, so button presses in the next 15
        // seconds use the current rows without asking again.
        lastRefreshTypeDataTime = System.currentTimeMillis()
        showActionLoading()
        Api.getUserPaymentList()
        App.post(200, RefreshTypeData)

        if(!isLoad){
            Api.getRechargeWayList()
        } else {
            Api.deliverBankMerchantPayRecord()
        }
    }

    /**
     * Single function object passed to App.post for the delayed repeat request.
     */
    private object RefreshTypeData : () -> Unit {
        override fun invoke() {
            Api.getUserPaymentList()
        }
    }

    /**
     * orderInfo index 1 is the order number; the action chosen in the dialog is sent with it, and
     * nothing is sent when the number is missing.
     */
    private fun showUnCompleteOrder(orderInfo: List<String>){
        val dialog = UnCompleteRechargeOrderDialog(orderInfo) { action ->
            // 按弹窗的选择继续或放弃未完成的订单
            orderInfo.safeGet(1)?.let {
                showActionLoading()
                Api.continueBankMerchantOrder(it, action)
            }
        }
        dialog.show(childFragmentManager, "UnCompleteRechargeOrderDialog")
    }
}
