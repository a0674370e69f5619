package com.sd02.dobhallv.xj.pm.data

/** One rule of the PM menu reply: its name, its number of matches and its sports. */
class SportMenuBean {
    var menuType: Int? = null
    var menuName: String? = null
    var count: Int? = null
    var subList: List<SubListBean>? = null

    /** One sport under a rule; [field1] is the sport id, [count] its number of matches. */
    class SubListBean {
        var menuId: String? = null
        var menuName: String? = null
        var count: Int = 0
        var field1: String? = null
        var check: Boolean = false
    }
}
