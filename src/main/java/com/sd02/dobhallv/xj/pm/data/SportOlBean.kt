package com.sd02.dobhallv.xj.pm.data

/**
 * One odds option: [oid] its id, [on] its name, [ov] the odds ×100000 (Hong Kong style), [os] 1 open,
 * [ot] "1"/"2" home/away of a money line, [ots] "T1" for the home side. The match fields below are
 * filled by the client when the option is picked.
 */
class SportOlBean {
    var oid: String? = null
    var on: String? = null
    var ov: Int? = null
    var os: Int? = null
    var ot: String? = null
    var ots: String? = null

    var sportId: String? = null
    var sportName: String? = null
    var tournamentId: String? = null
    var matchName: String? = null
    var hn: Int = 0
    var mid: String? = null
    var tournamentLevel: Int = 0
    var matchProcessId: String? = null
    var hid: String? = null
    var hpid: String? = null
    var hpt: Int = 0
    var hpn: String? = null
    var menuType: Int? = null
}
