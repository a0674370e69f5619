package com.sd02.dobhallv.localgame.ui.ybqznn

import com.sd02.dobhallv.localgame.ui.NNSelectRoomActivity

/** The rooms of 百人抢庄牛牛 (game 10422): the app has no table of this game, so the list only shows them. */
class YBQZNNSelectRoomActivity : NNSelectRoomActivity() {
    override val gt = "10422"
    override val gameName = "百人抢庄牛牛"
    override val tableClass: Class<*>? = null
}
