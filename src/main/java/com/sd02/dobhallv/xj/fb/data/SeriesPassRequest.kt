package com.sd02.dobhallv.xj.fb.data

/** Places a parlay: the legs, and a stake for each parlay kind chosen. */
class SeriesPassRequest {
    var betMultipleData: List<BetMultipleDataBean>? = null
    var betOptionList: List<BetOptionListBean>? = null

    class BetMultipleDataBean {
        var oddsChange: Int = 0
        var seriesValue: Int = 0
        var unitStake: Int = 0
    }

    class BetOptionListBean {
        var marketId: Long? = null
        var optionType: Int = 0
        var odds: Double = 0.0
        var oddsFormat: Int = 0
    }
}
