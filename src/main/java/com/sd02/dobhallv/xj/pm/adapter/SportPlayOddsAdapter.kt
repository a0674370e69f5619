package com.sd02.dobhallv.xj.pm.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.sd02.dobhallv.R
import com.sd02.dobhallv.xj.StringUtils
import com.sd02.dobhallv.xj.pm.data.SportOlBean

/** The options of a play group in a PM match's detail: name and odds; a payload bean brings new odds. */
class SportPlayOddsAdapter(layoutResId: Int) : BaseQuickAdapter<SportOlBean, BaseViewHolder>(layoutResId) {

    override fun convert(holder: BaseViewHolder, item: SportOlBean) {
        holder.setText(R.id.tvName, item.on)
        holder.setText(com.sd02.ydgjv.R.id.tvOdds, StringUtils.getRoundTwo(item.ov ?: 0))
    }

    override fun convert(holder: BaseViewHolder, item: SportOlBean, payloads: List<Any>) {
        val bean = payloads.firstOrNull() as? SportOlBean ?: return
        holder.setText(com.sd02.ydgjv.R.id.tvOdds, StringUtils.getRoundTwo(bean.ov ?: 0))
    }
}
