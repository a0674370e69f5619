package com.sd02.dobhallv.xj.fb.data

/** A top tab of the FB page: label, match count, whether it is current, its type and its statistics. */
class HomeFbMenuBean(var name: String?, var number: String?, var isCheck: Boolean, val type: Int) {
    var sportMenuBean: FBStatisticalBean.SlBean? = null
}
