/*
 * Shows a paged list of game-record detail entries for one game category and platform over a
 * chosen day range, filtered by win type. initData stops and leaves the screen if dayType,
 * gameCategory or plat is null, otherwise it asks for page 1. Each request goes out through
 * Api.gameRecordDetail, and its answer arrives as a bus event in processMessageEvent. That handler
 * replaces the list when pageIndex is 1 or appends otherwise, then decides from the page total
 * whether load-more stays on and writes the totals. Two popups change the filters and restart from
 * page 1, and the nested holder draws one entry.
 */
package com.sd02.dobhallv

import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.aries.ui.view.radius.RadiusTextView
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.sd02.common.adapter.BaseAdapter
import com.sd02.common.adapter.BaseHolder
import com.sd02.common.adapter.HolderData
import com.sd02.common.data.ArgName
import com.sd02.common.event.BusEvent
import com.sd02.common.extension.delayClick
import com.sd02.common.util.ReflectUtils
import com.sd02.dobhallv.base.MyBaseActivity
import com.sd02.dobhallv.models.ErrorEvent
import com.sd02.dobhallv.models.FilterTypeModel
import com.sd02.dobhallv.models.GameRecordDetailBean
import com.sd02.dobhallv.models.GameRecordDetailListEvent
import com.sd02.dobhallv.models.GameRecordDetailParams
import com.sd02.dobhallv.net.Api
import com.sd02.dobhallv.widgets.FilterDayPopupWindow
import com.sd02.dobhallv.widgets.GameRecordDetailFilterPopupWindow
import java.text.DecimalFormat

/**
 * 投注记录-游戏记录-游戏记录详情
 */
class BettingGameRecordDetailActivity : MyBaseActivity() {

    /**
     * Marked with ArgName like the three fields below and shown as the screen title in initView.
     */
    @ArgName
    private var title: String? = null

    @ArgName
    var gameCategory: String? = null

    @ArgName
    var plat: String? = null

    /**
     * Holds one of "today", "yesterday", "7d" or "30d"; setDayText shows an empty label for any
     * other value. It must be non-null, like gameCategory and plat, because every request
     * dereferences all three with !!.
     */
    @ArgName
    var dayType: String? = null

    /**
     * An empty value means all results, otherwise "win" or "lose"; it is sent with every request.
     */
    var winType: String = ""

    /**
     * Each of these getters calls findViewById on every access rather than caching the view.
     */
    private val vTitle: TextView get() = findViewById(R.id.tvTitle)
    private val vDayFilter: TextView get() = findViewById(R.id.tvDayFilter)
    private val vTypeFilter: TextView get() = findViewById(R.id.tvTypeFilter)
    private val vSrl: SmartRefreshLayout get() = findViewById(R.id.srl)
    private val vRv: RecyclerView get() = findViewById(R.id.rv)
    private val vBack: AppCompatImageView get() = findViewById(R.id.ivBack)
    private val vLine: View get() = findViewById(R.id.vLine)
    private val vType1: RadiusTextView get() = findViewById(R.id.rtvType1)
    private val vType2: RadiusTextView get() = findViewById(R.id.rtvType2)
    private val vTotalCount: TextView get() = findViewById(R.id.tvTotalCount)
    private val vTotalWin: TextView get() = findViewById(R.id.tvTotalWin)
    private val vTotalMoney: TextView get() = findViewById(R.id.tvTotalMoney)

    override fun getLayoutId(): Int = R.layout.fm_betting_game_record_detail

    override fun useEventBus(): Boolean = true

    /**
     * Assigned in initView; processMessageEvent reads it, so list events must not arrive before
     * initView has run.
     */
    private lateinit var adapter: BaseAdapter

    /**
     * The page number of the latest request; 1 makes the next list event replace the list, and a
     * higher number makes it append.
     */
    var pageIndex = 1
    override fun initView() {
        vTitle.text = title
        setDayText()

        setTypeText()
        vSrl.setEnableRefresh(true)
        // Load-more stays off until a response reports more rows than are loaded.
        vSrl.setEnableLoadMore(false)
        vRv.layoutManager = LinearLayoutManager(this)
        // This empty decoration adds no offsets and draws nothing.
        vRv.addItemDecoration(object : RecyclerView.ItemDecoration() {})
        adapter = BaseAdapter(this)
        // Only taps on tvOrderId inside a row reach the child click listener set below.
        adapter.addChildClickViewIds(com.sd02.ydgjv.R.id.tvOrderId)
        // Register the holder under the hash of its data type's class name
        // Finds the HolderData type argument of GameRecordDetailHolder. If it cannot be resolved,
        // the holder is never registered.
        ReflectUtils.getTypeClass(
            GameRecordDetailHolder::class.java,
            HolderData::class.java
        )?.let {
            adapter.holderManager.mItemType2Holder[it.name.hashCode()] = GameRecordDetailHolder::class.java
        }
        vRv.adapter = adapter
        adapter.setOnItemChildClickListener { _, view, index ->
            val item = adapter.getItem(index)
            // Rows whose item is not a GameRecordDetailBean are ignored.
            val data = item as? GameRecordDetailBean ?: return@setOnItemChildClickListener
            when (view.id) {
                com.sd02.ydgjv.R.id.tvOrderId -> {
                    val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                    // The order's desk_uuid is copied as plain text with a null label.
                    val clip = ClipData.newPlainText(null, data.desk_uuid)
                    clipboard.setPrimaryClip(clip)
                    showTips("已复制到剪切板")
                }
            }
        }
    }

    override fun initData() {
        // All three are required because every request dereferences them with !!.
        if (dayType == null || gameCategory == null || plat == null) {
            back2Pre()
            return
        }

        loadFirstPage()
    }

    override fun initListener() {
        vBack.delayClick {
            back2Pre()
        }
        vSrl.setOnRefreshListener {
            // Asks for the same page 1 of 10 as loadFirstPage, but without calling
            // showActionLoading.
            pageIndex = 1
            Api.gameRecordDetail(
                GameRecordDetailParams(
                    dayType!!, gameCategory!!, plat!!, winType, 1, 10
                )
            )
        }
        vSrl.setOnLoadMoreListener {
            // The page is advanced before the request so the response gets appended. For example,
            // with pages 1 and 2 loaded, this asks for page 3; if that fails, the error handler
            // steps back to 2 and the next load-more asks for 3 again.
            pageIndex++
            Api.gameRecordDetail(
                GameRecordDetailParams(
                    dayType!!, gameCategory!!, plat!!, winType, pageIndex, 10
                )
            )
        }

        vDayFilter.delayClick {
            // A second tap while the popup is showing closes it and puts the down arrow back.
            if (dayPpw?.isShowing == true) {
                dayPpw?.dismiss()
                vDayFilter.setCompoundDrawablesWithIntrinsicBounds(
                    0, 0, R.mipmap.user_ic_triangle_down_s7, 0
                )
                return@delayClick
            }
            vDayFilter.setCompoundDrawablesWithIntrinsicBounds(
                0, 0, R.mipmap.user_ic_triangle_up_s7, 0
            )

            // The popup is built once, on the first open. Its checked flags come from dayType at
            // that moment, and later opens reuse the same instance.
            if (dayPpw == null) {
                val dayFilters = arrayListOf<FilterTypeModel>()
                dayFilters.add(FilterTypeModel(0, "今天", dayType == "today"))
                dayFilters.add(FilterTypeModel(1, "昨天", dayType == "yesterday"))
                dayFilters.add(FilterTypeModel(2, "近7日", dayType == "7d"))
                dayFilters.add(FilterTypeModel(3, "近30日", dayType == "30d"))

                // The chosen day is shown and asked for from page 1.
                dayPpw = FilterDayPopupWindow(this, dayFilters) { day ->
                    vDayFilter.setCompoundDrawablesWithIntrinsicBounds(
                        0, 0, R.mipmap.user_ic_triangle_down_s7, 0
                    )
                    // day.id indexes this array, so the ids 0 to 3 in dayFilters must keep this
                    // order.
                    dayType = arrayOf("today", "yesterday", "7d", "30d")[day.id]
                    setDayText()
                    loadFirstPage()
                }
            }
            dayPpw?.showAsDropDown(vDayFilter)
        }
        vTypeFilter.delayClick {
            if (typePpw?.isShowing == true) {
                typePpw?.dismiss()
                vTypeFilter.setCompoundDrawablesWithIntrinsicBounds(
                    0, 0, R.mipmap.user_ic_triangle_down_black, 0
                )
                return@delayClick
            }
            vTypeFilter.setCompoundDrawablesWithIntrinsicBounds(
                0, 0, R.mipmap.user_ic_triangle_up_s7, 0
            )

            // Built on the first open and reused after that.
            if (typePpw == null) {
                // Picking a type resets the arrow, redraws the labels and asks again from page 1.
                typePpw = GameRecordDetailFilterPopupWindow(this) { jieSuan, winOrLoss ->
                    vTypeFilter.setCompoundDrawablesWithIntrinsicBounds(
                        0, 0, R.mipmap.user_ic_triangle_down_black, 0
                    )
                    // Option id 0 clears the value; any other option stores its name, which
                    // setTypeText uses for the label.
                    jiesuanType = if (jieSuan.id == 0) "" else jieSuan.name
                    // Option id 1 maps to "lose" and 2 to "win"; any other id means all.
                    winType = when (winOrLoss.id) {
                        1 -> "lose"
                        2 -> "win"
                        else -> ""
                    }
                    setTypeText()
                    loadFirstPage()
                }
            }
            // Anchored below vLine, while the day popup drops below its own label.
            typePpw?.showAsDropDown(vLine)
        }

    }

    /**
     * Stays null until its filter is first tapped.
     */
    private var dayPpw: FilterDayPopupWindow? = null
    private var typePpw: GameRecordDetailFilterPopupWindow? = null

    private var jiesuanType = ""

    private fun setDayText() {
        vDayFilter.text = when (dayType) {
            "today" -> "今日"
            "yesterday" -> "昨日"
            "7d" -> "近7日"
            "30d" -> "近30日"
            else -> ""
        }
    }

    /**
     * Resetting pageIndex makes the response replace the list. The loading indicator started here
     * is hidden at the top of processMessageEvent. The page size is fixed at 10.
     */
    private fun loadFirstPage() {
        pageIndex = 1
        showActionLoading()
        Api.gameRecordDetail(GameRecordDetailParams(dayType!!, gameCategory!!, plat!!, winType, 1, 10))
    }

    /**
     * Builds two labels, each a two-character prefix followed by the current value, with blank
     * values shown as all.
     */
    fun setTypeText() {
        val jiesuanLabel = if (jiesuanType.isBlank()) "全部" else jiesuanType
        val winLabel = when {
            winType.isBlank() -> "全部"
            winType == "win" -> "赢"
            else -> "输"
        }
        val jsText = SpannableStringBuilder("结算：${jiesuanLabel}")
        val whText = SpannableStringBuilder("输赢：${winLabel}")
        val greySpan = ForegroundColorSpan(Color.parseColor("#999999"))
        // The span covers characters 0 and 1, the prefix only, so the colon and the value keep the
        // default text colour.
        jsText.setSpan(greySpan, 0, 2, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
        whText.setSpan(greySpan, 0, 2, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)

        vType1.text = jsText
        vType2.text = whText
    }

    override fun processMessageEvent(event: BusEvent) {
        // Runs for every bus event, not only record responses.
        hideActionLoading()
        when (event) {
            is ErrorEvent -> {
                // A failed record request ends its refresh or load-more, and a failed page is
                // asked for again by the next load-more.
                if (event.tag == "game_record_detail") {
                    vSrl.finishRefresh()
                    vSrl.finishLoadMore()
                    if (pageIndex > 1) pageIndex--
                }
                event.error?.let {
                    showTips(it)
                }
            }

            is GameRecordDetailListEvent -> {
                if (pageIndex == 1) {
                    vSrl.finishRefresh()
                    // A missing body or data passes null to setList.
                    adapter.setList(event.bean.body?.data?.toMutableList())

                } else {
                    vSrl.finishLoadMore()
                    event.bean.body?.data?.let { adapter.addData(it) }
                }
                event.bean.body?.page?.let {
                    val total = it.total
                    // Compares loaded rows with the server total. With a total of 25, page 1
                    // leaves 10 < 25 so load-more stays on, and after page 3 the 25 loaded rows
                    // switch it off.
                    vSrl.setEnableLoadMore(adapter.data.size < total)
                    // This pattern always prints two decimals and at least one integer digit, so
                    // 3.5 becomes "3.50" and 0.456 becomes "0.46".
                    val df = DecimalFormat("#0.00")
                    vTotalCount.text = "总计：${it.total}单"
                    vTotalWin.text = "输赢：${df.format(it.all_win_money)}CNY"
                    vTotalMoney.text = "投注金额：${df.format(it.all_deal_money)}CNY"
                }

            }

        }
    }

    class GameRecordDetailHolder(viewGroup: ViewGroup) :
        BaseHolder<GameRecordDetailBean>(viewGroup, R.layout.item_betting_game_record_detail) {

        /**
         * Called on each bind; every view is looked up again by id each time.
         */
        override fun convert(data: GameRecordDetailBean) {
            // plat and title are joined with no separator.
            itemView.findViewById<TextView>(R.id.tvPlat).text = data.plat + data.title
            itemView.findViewById<TextView>(R.id.tvGameName).text = data.game_name

            val df = DecimalFormat("#0.00")

            itemView.findViewById<TextView>(R.id.tvMoney).text =
                "投注：${df.format(data.deal_money)}元"
            itemView.findViewById<TextView>(R.id.tvCoinType).text = "币种：${data.currency}"
            itemView.findViewById<TextView>(R.id.tvOrderId).text =
                "单号：${data.desk_uuid}"
            itemView.findViewById<TextView>(R.id.tvWin).text =
                if (data.win_money > 0) "+${df.format(data.win_money)}" else df.format(data.win_money)

            // A zero win amount takes the same colour and icon as a loss.
            itemView.findViewById<TextView>(R.id.tvWin)
                .setTextColor(if (data.win_money > 0) Color.parseColor("#D60F08") else Color.parseColor(
                    "#367C40"))

            itemView.findViewById<AppCompatImageView>(R.id.ivStatus)
                .setImageResource(if (data.win_money > 0) R.mipmap.ic_win else R.mipmap.ic_loss)

        }

    }
}
