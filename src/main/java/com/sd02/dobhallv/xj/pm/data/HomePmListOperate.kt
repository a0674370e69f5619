package com.sd02.dobhallv.xj.pm.data

/** What the PM page asks of the match list it shows. */
interface HomePmListOperate {
    /** The matches loaded, for the live-odds subscription. */
    val totalMatchList: List<SportMatchListBean>

    fun setListAllExpand(expand: Boolean)

    /** 1 by league, 2 by time. */
    fun changeMatchSort(sort: Int)

    fun showSeriesPopup()

    fun setOnScrollChange(onScrollChange: ((Float) -> Unit)?)

    fun handleBetUpdate(bean: C103Bean)
}
