package com.sd02.dobhallv.xj.pm.data

/** One outright (冠军) tournament: its name [onTn] and its markets [hps]. */
class PmMatchListBean {
    var onTn: String? = null
    var hps: MutableList<HpsBean>? = null
}
