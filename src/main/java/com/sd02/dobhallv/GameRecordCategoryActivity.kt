/*
 * Shows bet totals per game category for a chosen day range. Four tabs map to dayType strings.
 * selectDay stores the choice, recolours the tabs and calls Api.gameRecordCategory. Its answer
 * returns on the event bus: a GameRecordListEvent fills the adapter, and an ErrorEvent tagged
 * game_record_category shows a tip. A tapped row carries the current dayType, so the detail screen
 * covers the same range. initData starts on today.
 */
package com.sd02.dobhallv

import android.graphics.Color
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.sd02.common.adapter.BaseAdapter
import com.sd02.common.adapter.BaseHolder
import com.sd02.common.adapter.HolderData
import com.sd02.common.base.ActivityFlag
import com.sd02.common.event.BusEvent
import com.sd02.common.extension.delayClick
import com.sd02.common.extension.setGone
import com.sd02.common.util.ReflectUtils
import com.sd02.dobhallv.base.MyBaseActivity
import com.sd02.dobhallv.models.ErrorEvent
import com.sd02.dobhallv.models.GameRecordCategoryBean
import com.sd02.dobhallv.models.GameRecordCategoryListBean
import com.sd02.dobhallv.models.GameRecordListEvent
import com.sd02.dobhallv.models.bodyAs
import com.sd02.dobhallv.net.Api
import java.text.DecimalFormat

/**
 * 投注记录: the game categories with bets in a day range (game_record_category); a row opens
 * BettingGameRecordDetailActivity for that category, platform and range.
 */
class GameRecordCategoryActivity : MyBaseActivity() {

    private lateinit var adapter: BaseAdapter

    /**
     * The range currently shown; initData selects it first, and it is sent along with each tapped
     * row.
     */
    private var dayType = "today"

    /** The range tabs and the dayType each one asks for. */
    private val dayTabs by lazy {
        listOf(
            R.id.tvToday to "today",
            R.id.tvYesterday to "yesterday",
            R.id.tv7d to "7d",
            R.id.tv30d to "30d"
        )
    }

    override fun getLayoutId(): Int = R.layout.act_game_record_category

    override fun useEventBus(): Boolean = true

    override fun initView() {
        val rv = findViewById<RecyclerView>(R.id.rv)
        rv.layoutManager = LinearLayoutManager(this)
        adapter = BaseAdapter(this)
        // Puts this holder into the adapter's table under the hash of GameRecordCategoryBean's
        // class name, but only when that bean is a HolderData; the beans are later listed without
        // any wrapper.
        ReflectUtils.getTypeClass(GameRecordCategoryHolder::class.java, HolderData::class.java)?.let {
            adapter.holderManager.mItemType2Holder[it.name.hashCode()] = GameRecordCategoryHolder::class.java
        }
        rv.adapter = adapter
        adapter.setOnItemClickListener { _, _, position ->
            val item = adapter.getItem(position) as? GameRecordCategoryBean ?: return@setOnItemClickListener
            go2Next(
                BettingGameRecordDetailActivity::class.java,
                ActivityFlag.CAN_BACK.setBundle(
                    bundleOf(
                        "title" to item.title,
                        "gameCategory" to item.gameCategory,
                        "plat" to item.plat,
                        "dayType" to dayType
                    )
                )
            )
        }
    }

    override fun initData() {
        // Selects the starting tab and makes the first request.
        selectDay(dayType)
    }

    override fun initListener() {
        findViewById<AppCompatImageView>(R.id.ivBack).delayClick {
            back2Pre()
        }
        dayTabs.forEach { (id, day) ->
            findViewById<TextView>(id).delayClick {
                // Tapping the tab already selected does nothing, so there is no repeated request
                // or loading.
                if (day != dayType) selectDay(day)
            }
        }
    }

    /** Marks the tab of [day] and asks for its categories. */
    private fun selectDay(day: String) {
        dayType = day
        dayTabs.forEach { (id, d) ->
            findViewById<TextView>(id).setTextColor(if (d == day) Color.parseColor("#D60F08") else Color.parseColor("#333333"))
        }
        showActionLoading()
        // The list is filled only when the reply event arrives.
        Api.gameRecordCategory(day)
    }

    override fun processMessageEvent(event: BusEvent) {
        when (event) {
            is ErrorEvent -> {
                // Only this request's failure clears the loading; errors with other tags pass
                // through untouched.
                if (event.tag != "game_record_category") return
                hideActionLoading()
                event.error?.let { showTips(it) }
            }

            is GameRecordListEvent -> {
                hideActionLoading()
                // The beans go into the adapter as they are; a missing body or data gives an empty
                // list and clears the rows.
                val list = event.bean.bodyAs<GameRecordCategoryListBean>()?.data.orEmpty()
                adapter.setList(list)
                findViewById<TextView>(R.id.tvEmpty).setGone(list.isEmpty())
            }
        }
    }

    class GameRecordCategoryHolder(viewGroup: ViewGroup) :
        BaseHolder<GameRecordCategoryBean>(viewGroup, R.layout.item_game_record_category) {

        override fun convert(data: GameRecordCategoryBean) {
            // Always two decimals and at least one whole digit: 5 gives "5.00" and 0.5 gives
            // "0.50".
            val df = DecimalFormat("#0.00")
            // The platform name and the category title run together with no space.
            itemView.findViewById<TextView>(R.id.tvTitle).text = data.plat + data.title
            itemView.findViewById<TextView>(R.id.tvCount).text = "${data.count}单"
            itemView.findViewById<TextView>(R.id.tvMoney).text = "投注：${df.format(data.deal_money)}元"
            val tvWin = itemView.findViewById<TextView>(R.id.tvWin)
            // Winnings above zero get a plus sign; zero or a loss keeps its own form, so -3 gives
            // "-3.00".
            tvWin.text = if (data.win_money > 0) "+${df.format(data.win_money)}" else df.format(data.win_money)
            // Positive winnings are red (#D60F08); zero and losses are green (#367C40).
            tvWin.setTextColor(if (data.win_money > 0) Color.parseColor("#D60F08") else Color.parseColor("#367C40"))
        }
    }
}
