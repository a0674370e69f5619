package com.sd02.dobhallv.xj.fb.data

/** The FB wallet. */
class FBBalanceBean {
    var bl: Double = 0.0
}
