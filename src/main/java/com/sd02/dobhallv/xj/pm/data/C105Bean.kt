package com.sd02.dobhallv.xj.pm.data

/** Socket push "C105": new odds of the options of a match's lines. */
class C105Bean {
    var cmd: String? = null
    var cd: Cd = Cd()

    class Cd {
        var mid: String? = null
        var hls: List<HlBean>? = null
    }
}
