package com.sd02.dobhallv.adapter

import android.graphics.Color
import android.view.ViewGroup
import com.aries.ui.view.radius.RadiusTextView
import com.sd02.common.adapter.BaseHolder
import com.sd02.dobhallv.R
import com.sd02.dobhallv.models.FilterTypeModel

/** One choice of a filter popup: its name, red on a light red ground when selected. */
class FilterTypeHolder(viewGroup: ViewGroup) : BaseHolder<FilterTypeModel>(viewGroup, R.layout.item_filter_type) {

    override fun convert(data: FilterTypeModel) {
        val rtvName = itemView.findViewById<RadiusTextView>(R.id.rtvName)
        rtvName.text = data.name
        rtvName.setTextColor(if (data.select) Color.parseColor("#D60F08") else Color.parseColor("#333333"))
        rtvName.setBackgroundColor(if (data.select) Color.parseColor("#FDECEB") else Color.parseColor("#F5F5F5"))
    }
}
