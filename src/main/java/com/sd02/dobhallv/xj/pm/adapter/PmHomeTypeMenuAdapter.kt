/*
 * Shows the sports under a rule with their counts. It uses the same two looks as the rule menu: a
 * filled background with white text when checked, an outlined one otherwise.
 */
package com.sd02.dobhallv.xj.pm.adapter

import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.sd02.dobhallv.R
import com.sd02.dobhallv.xj.ResUtil
import com.sd02.dobhallv.xj.pm.data.SportMenuBean

/** The sports of the chosen rule with their numbers of matches; the checked one is filled. */
class PmHomeTypeMenuAdapter : BaseQuickAdapter<SportMenuBean.SubListBean, BaseViewHolder>(R.layout.item_pm_home_type_menu) {

    override fun convert(holder: BaseViewHolder, item: SportMenuBean.SubListBean) {
        holder.setText(R.id.tvName, item.menuName)
        // toString() is needed: passing the Int would pick the setText overload that takes a
        // string resource id.
        holder.setText(R.id.tvCount, item.count.toString())
        holder.getView<View>(R.id.llItem).background = ResUtil.getDrawable(
            if (item.check) R.drawable.shape_ae8d45_r5 else R.drawable.shape_ededed_stroke_r5
        )
        holder.setTextColor(R.id.tvName, ResUtil.getColor(if (item.check) R.color.white else R.color.color_303442))
        // Unlike the rule menu, the count's colour is chosen separately here, but it is also white
        // when checked.
        holder.setTextColor(R.id.tvCount, ResUtil.getColor(if (item.check) R.color.white else R.color.color_9399B5))
    }
}
