package com.sd02.dobhallv.xj.pm.data

import android.os.Handler

/**
 * One match: [mid] id, [tid]/[tn]/[tlev]/[lurl] its tournament (id, name, level, logo), [mhn]/[man] the
 * teams, [mhlu]/[malu] their logos, [msc] scores as "S1|home:away", [mmp] its period ("0" not started),
 * [csid] sport id, [csna] sport name, [mst] seconds played, [mgt] start time (epoch ms), [hps] markets.
 */
class SportMatchListBean {
    var mid: String? = null
    var tid: String? = null
    var tn: String? = null
    var tlev: Int? = null
    var lurl: String? = null
    var mhn: String? = null
    var man: String? = null
    var mhlu: List<String>? = null
    var malu: List<String>? = null
    var msc: MutableList<String> = ArrayList()
    var mmp: String? = null
    var csid: String? = null
    var csna: String? = null
    var mst: String? = null
    var mgt: String? = null
    var hps: List<HpsBean>? = null

    /** Redraws the clock of the row showing this match; not part of the server data. */
    @Transient
    var handler: Handler? = null
}
