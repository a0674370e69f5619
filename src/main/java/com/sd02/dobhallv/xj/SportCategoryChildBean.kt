package com.sd02.dobhallv.xj

import com.sd02.dobhallv.xj.pm.data.SportOlBean

/** A play group of a PM match's detail: its [title] (name in osn), its options [olBeans], and [size] options per row. */
class SportCategoryChildBean {
    var title: TitleBean? = null
    var size: Int = 0
    var olBeans: List<SportOlBean> = ArrayList()

    class TitleBean {
        var osn: String? = null
    }
}
