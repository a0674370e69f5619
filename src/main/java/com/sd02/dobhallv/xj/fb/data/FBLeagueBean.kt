package com.sd02.dobhallv.xj.fb.data

/** A league of a tab, with its match count, for the league filter. */
class FBLeagueBean {
    var id: Int = 0
    var na: String? = null
    var num: Int = 0
}
