package com.sd02.dobhallv.xj.pm.data

/**
 * A rule of the PM page's rule menu. [menuType] is the value the PM API uses for the rule;
 * [title] and [number] are what the menu shows, [check] marks the chosen rule.
 */
class HomeMenuType(val menuType: Int, var title: String?) {
    var check = false
    var number: String? = "0"

    companion object {
        val TODAY = HomeMenuType(3, "今日")
        val BOWLING = HomeMenuType(1, "滚球")
        val MORNING = HomeMenuType(4, "早盘")
        val KUSHIKATSU = HomeMenuType(2, "串关")
        val CHAMPION = HomeMenuType(100, "冠军")
        val COLLECT = HomeMenuType(50, "收藏")

        /** A new list for each page, so the counts and the check of one page stay its own; the first rule is checked. */
        val pmMenuList: ArrayList<HomeMenuType>
            get() = arrayListOf(TODAY, BOWLING, MORNING, KUSHIKATSU, CHAMPION, COLLECT)
                .mapTo(ArrayList()) { HomeMenuType(it.menuType, it.title) }
                .apply { first().check = true }
    }
}
