/*
 * Renders each sport of a tab as a chip. The item's isCheck flag picks both the chip background
 * and the text colour, so a change to isCheck shows only after the row is bound again.
 */
package com.sd02.dobhallv.xj.fb.adapter

import androidx.core.content.ContextCompat
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.sd02.dobhallv.R
import com.sd02.dobhallv.xj.fb.data.FBStatisticalBean

/** The sports of the current tab: name and match count, the current one highlighted. */
class FBSportHomeProAdapter(layoutResId: Int, data: ArrayList<FBStatisticalBean.SlBean.SslBean>?) :
    BaseQuickAdapter<FBStatisticalBean.SlBean.SslBean, BaseViewHolder>(layoutResId, data) {

    override fun convert(holder: BaseViewHolder, item: FBStatisticalBean.SlBean.SslBean) {
        holder.itemView.setBackgroundResource(if (item.isCheck) R.drawable.shape_ae8d45_r5 else R.drawable.shape_ededed_stroke_r5)
        // One colour serves both texts: white on the checked chip and color_303442 otherwise.
        val color = ContextCompat.getColor(context, if (item.isCheck) R.color.white else R.color.color_303442)
        holder.setText(R.id.tvProName, item.na)
            .setText(R.id.tvProNum, item.c.toString())
            .setTextColor(R.id.tvProName, color)
            .setTextColor(R.id.tvProNum, color)
    }
}
