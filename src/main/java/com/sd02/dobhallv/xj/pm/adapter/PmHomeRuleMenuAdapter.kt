/*
 * Binds each rule's title and count, and switches the background and text colours by check. The
 * adapter never changes check itself, so the caller sets it on the items and redraws them.
 */
package com.sd02.dobhallv.xj.pm.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.sd02.dobhallv.R
import com.sd02.dobhallv.xj.ResUtil
import com.sd02.dobhallv.xj.pm.data.HomeMenuType

/** The PM page's rules (今日, 滚球, ...) with their numbers of matches; the checked one is filled. */
class PmHomeRuleMenuAdapter : BaseQuickAdapter<HomeMenuType, BaseViewHolder>(R.layout.item_pm_home_rule_menu) {

    override fun convert(holder: BaseViewHolder, item: HomeMenuType) {
        holder.setText(R.id.tvTitle, item.title)
        holder.setText(R.id.tvNumber, item.number)
        holder.getView<android.view.View>(R.id.clItem).background = ResUtil.getDrawable(
            if (item.check) R.drawable.shape_ae8d45_r5 else R.drawable.shape_ededed_stroke_r5
        )
        // The title is white when checked. The count shares that colour when checked; otherwise it
        // takes the lighter 9399B5 colour.
        val text = ResUtil.getColor(if (item.check) R.color.white else R.color.color_303442)
        holder.setTextColor(R.id.tvTitle, text)
        holder.setTextColor(R.id.tvNumber, if (item.check) text else ResUtil.getColor(R.color.color_9399B5))
    }
}
