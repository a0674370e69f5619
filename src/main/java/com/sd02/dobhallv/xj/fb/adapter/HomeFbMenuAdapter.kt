/*
 * Draws the FB page's top tabs from HomeFbMenuBean rows, with each tab's label and match count.
 * The row whose isCheck is set is drawn as the current tab.
 */
package com.sd02.dobhallv.xj.fb.adapter

import androidx.core.content.ContextCompat
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.sd02.dobhallv.R
import com.sd02.dobhallv.xj.fb.data.HomeFbMenuBean

/** The FB page's top tabs: label and match count, the current one highlighted. */
class HomeFbMenuAdapter(layoutResId: Int, data: ArrayList<HomeFbMenuBean>?) :
    BaseQuickAdapter<HomeFbMenuBean, BaseViewHolder>(layoutResId, data) {

    override fun convert(holder: BaseViewHolder, item: HomeFbMenuBean) {
        // The background and both text colours follow the same isCheck flag. The adapter only
        // reads that flag, so changing the current tab means flipping the flags and redrawing the
        // rows.
        holder.itemView.setBackgroundResource(if (item.isCheck) R.drawable.shape_ae8d45_r5 else R.drawable.shape_ededed_stroke_r5)
        holder.setText(R.id.tvTitle, item.name)
            .setText(R.id.tvNumber, item.number)
            .setTextColor(R.id.tvTitle, ContextCompat.getColor(context, if (item.isCheck) R.color.white else R.color.color_303442))
            .setTextColor(R.id.tvNumber, ContextCompat.getColor(context, if (item.isCheck) R.color.white else R.color.color_9399B5))
    }
}
