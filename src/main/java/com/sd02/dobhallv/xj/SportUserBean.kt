package com.sd02.dobhallv.xj

/** The PM platform's user. */
class SportUserBean {
    var userId: String? = null
    var userMarketPrefer: String? = null
}
