package com.sd02.dobhallv.xj.pm.data

/** The match-list reply for one rule: its matches, or for 冠军 its outrights. */
class PmMatchListResponse {
    var menuType: Int? = null
    var data: List<SportMatchListBean>? = null
    var champion: List<PmMatchListBean>? = null
}
