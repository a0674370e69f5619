package com.sd02.dobhallv.xj.fb.data

/** A league header of the FB list and its matches. */
class FBSportMatchParentBean {
    var title: String? = null
    var matchListBeans: List<FBHomeListBean.RecordsBean>? = null
}
