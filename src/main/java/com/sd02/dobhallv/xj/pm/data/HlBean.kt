package com.sd02.dobhallv.xj.pm.data

/** One line of a market: [hid] its id, [hs] 0 open (else locked), [hn] its number, [ol] its options. */
class HlBean {
    var hid: String? = null
    var hs: Int? = null
    var hn: Int? = null
    var ol: List<SportOlBean>? = null
}
