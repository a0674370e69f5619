package com.sd02.dobhallv.xj.pm.data

/**
 * One market of a match: [hpid] its play id, [hpn] its name, [hpt] its play type, [hl] its lines.
 * An outright market has its name in [hps], its closing time (epoch ms) in [hmgt] and its options in [ol].
 */
class HpsBean {
    var mid: String? = null
    var hpid: String? = null
    var hpn: String? = null
    var hpt: Int? = null
    var hl: List<HlBean>? = null
    var hps: String? = null
    var hmgt: String? = null
    var ol: MutableList<SportOlBean>? = null
}
