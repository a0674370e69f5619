/*
 * Binds the room list to game 1036: its rooms open TBNNActivity, under the title 通比牛牛.
 */
package com.sd02.dobhallv.localgame.ui.tbnn

import com.sd02.dobhallv.localgame.ui.NNSelectRoomActivity

/** The rooms of 通比牛牛 (game 1036). */
class TBNNSelectRoomActivity : NNSelectRoomActivity() {
    override val gt = "1036"
    override val gameName = "通比牛牛"
    override val tableClass: Class<*>? = TBNNActivity::class.java
}
