package com.sd02.dobhallv.localgame.ui.brnn

import com.sd02.dobhallv.localgame.ui.NNSelectRoomActivity

/** The rooms of 百人牛牛 (game 1031): the app has no table of this game, so the list only shows them. */
class BRNNSelectRoomActivity : NNSelectRoomActivity() {
    override val gt = "1031"
    override val gameName = "百人牛牛"
    override val tableClass: Class<*>? = null
}
