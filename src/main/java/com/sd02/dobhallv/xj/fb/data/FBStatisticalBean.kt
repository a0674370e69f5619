package com.sd02.dobhallv.xj.fb.data

/** Counts of the FB platform: per tab (ty 1 滚球, 2 串关, 3 今日, 4 早盘) its label, match count and sports. */
class FBStatisticalBean {
    var sl: List<SlBean>? = null

    class SlBean {
        var ty: Int = 0
        var des: String? = null
        var tc: Int = 0
        var ssl: List<SslBean>? = null
        /** The tab type, set by the client. */
        var menuType: Int = 0

        /** A sport of the tab: id, name and match count. */
        class SslBean {
            var sid: Int = 0
            var na: String? = null
            var c: Int = 0
            var isCheck: Boolean = false
        }
    }
}
