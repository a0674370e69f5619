package com.sd02.dobhallv.xj.pm.data

/** Socket push "C103": the lines of a match whose state changed ([HlBean.hid] with its new [HlBean.hs]). */
class C103Bean {
    var cmd: String? = null
    var cd: Cd = Cd()

    class Cd {
        var mid: String? = null
        var hls: List<HlBean>? = null
    }
}
