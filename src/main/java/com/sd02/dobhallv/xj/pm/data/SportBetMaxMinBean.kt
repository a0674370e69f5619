package com.sd02.dobhallv.xj.pm.data

/**
 * The stake limits of one kind of bet ([countJoinNumberBean] names a parlay kind, e.g. "2串1" with its
 * number of bets), and the stake the user typed ([amount]).
 */
class SportBetMaxMinBean {
    var countJoinNumberBean: CountJoinNumberBean? = null
    var minBet: Int = 0
    var orderMaxPay: Int = 0
    var amount: Int = 0
    var focus: Boolean = false

    fun isFocus(): Boolean = focus

    class CountJoinNumberBean {
        var type: String? = null
        var name: String? = null
        var count: Int = 0
    }
}
