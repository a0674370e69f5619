package com.sd02.dobhallv.localgame

import android.view.ViewGroup
import android.widget.TextView
import com.sd02.common.adapter.BaseHolder
import com.sd02.dobhallv.R
import com.sd02.dobhallv.localgame.models.ChipData

/** A bet button of 通比牛牛: the chip's multiple of the ante. */
class TBNNChipHolder(viewGroup: ViewGroup) : BaseHolder<ChipData>(viewGroup, R.layout.item_nn_chip) {
    override fun convert(data: ChipData) {
        itemView.findViewById<TextView>(R.id.tvChip).text = "${data.chip}倍"
    }
}
