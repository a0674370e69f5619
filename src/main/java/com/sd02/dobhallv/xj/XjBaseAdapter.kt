package com.sd02.dobhallv.xj

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder

/** Base of the sports lists' adapters with a holder class of their own. */
abstract class XjBaseAdapter<T, VH : BaseViewHolder>(layoutResId: Int) : BaseQuickAdapter<T, VH>(layoutResId)
