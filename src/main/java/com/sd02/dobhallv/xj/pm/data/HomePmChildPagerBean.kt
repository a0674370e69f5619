package com.sd02.dobhallv.xj.pm.data

/** One page of a match row: up to two markets of the match, with the match fields a pick carries. */
class HomePmChildPagerBean {
    var hps: List<HpsBean>? = null
    var menuType: Int? = null
    var sportId: String? = null
    var sportName: String? = null
    var tournamentId: String? = null
    var matchName: String? = null
    var tournamentLevel: Int? = null
    var matchProcessId: String? = null
}
