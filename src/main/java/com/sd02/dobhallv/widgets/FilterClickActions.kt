package com.sd02.dobhallv.widgets

import com.sd02.common.adapter.BaseAdapter
import com.sd02.dobhallv.models.FilterTypeModel

/** Selects the group's first choice (全部 / 今天) and clears the others. */
private fun BaseAdapter.selectFirst() {
    for ((index, item) in data.withIndex()) {
        val model = item as? FilterTypeModel ?: continue
        val select = index == 0
        if (model.select != select) {
            model.select = select
            notifyItemChanged(index)
        }
    }
}

/** The group's selected choice, or its first when none is selected. */
private fun BaseAdapter.selected(): FilterTypeModel =
    data.filterIsInstance<FilterTypeModel>().let { list -> list.firstOrNull { it.select } ?: list[0] }

class FilterDayResetClickAction(private val adapter: BaseAdapter) : () -> Unit {
    override fun invoke() {
        adapter.selectFirst()
    }
}

/** Hands the chosen day to the popup's callback and closes it. */
class FilterDayConfirmClickAction(
    private val adapter: BaseAdapter,
    private val popup: FilterDayPopupWindow
) : () -> Unit {
    override fun invoke() {
        popup.callback(adapter.selected())
        popup.dismiss()
    }
}

class GameRecordDetailFilterResetClickAction(
    private val jieSuanAdapter: BaseAdapter,
    private val winOrLossAdapter: BaseAdapter
) : () -> Unit {
    override fun invoke() {
        jieSuanAdapter.selectFirst()
        winOrLossAdapter.selectFirst()
    }
}

/** Hands the chosen settlement and win/loss choices to the popup's callback and closes it. */
class GameRecordDetailFilterConfirmClickAction(
    private val jieSuanAdapter: BaseAdapter,
    private val winOrLossAdapter: BaseAdapter,
    private val popup: GameRecordDetailFilterPopupWindow
) : () -> Unit {
    override fun invoke() {
        popup.callback(jieSuanAdapter.selected(), winOrLossAdapter.selected())
        popup.dismiss()
    }
}
