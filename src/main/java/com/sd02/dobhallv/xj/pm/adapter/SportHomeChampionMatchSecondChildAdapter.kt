/*
 * Binds one option cell inside the champion grid. It shows the option name and the odds rounded by
 * StringUtils.getRoundTwo, with 0 when ov is null. A tap toggles the cell's selected state, which
 * lives only on the view and is not written back to the bean.
 */
package com.sd02.dobhallv.xj.pm.adapter

import androidx.constraintlayout.widget.ConstraintLayout
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.sd02.common.extension.delayClick
import com.sd02.dobhallv.R
import com.sd02.dobhallv.xj.StringUtils
import com.sd02.dobhallv.xj.XjBaseAdapter
import com.sd02.dobhallv.xj.pm.data.SportOlBean

class SportHomeChampionMatchSecondChildAdapter: XjBaseAdapter<SportOlBean, BaseViewHolder>(R.layout.item_champion_child_second) {

    override fun convert(baseViewHolder: BaseViewHolder, olBean: SportOlBean) {
        baseViewHolder.setText(R.id.itemName, olBean.on)
        baseViewHolder.setText(com.sd02.ydgjv.R.id.tvOdds, StringUtils.getRoundTwo(olBean.ov ?: 0))
        // The click listener is set again on every bind, so a reused cell reacts to taps for its
        // current item.
        val itemChild = baseViewHolder.getView<ConstraintLayout>(R.id.itemSecondChild)
        itemChild.delayClick {
            // 切换赔率项选中状态
            it.isSelected = !it.isSelected
        }
    }

}
