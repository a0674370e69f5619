package com.sd02.dobhallv.xj.fb.data

/** Places single bets: each with its stake and its one option at the odds shown. */
class SinglePassRequest {
    var singleBetList: List<SingleBetListBean>? = null

    class SingleBetListBean {
        var unitStake: Int = 0
        var oddsChange: Int = 0
        var betOptionList: List<BetOptionListBean>? = null

        class BetOptionListBean {
            var marketId: Long? = null
            var optionType: Int = 0
            var oddsFormat: Int = 0
            var odds: Double = 0.0
        }
    }
}
