/*
 * Binds the room list to game 1034: its rooms open DZNNActivity, under the title 对战牛牛.
 */
package com.sd02.dobhallv.localgame.ui.dznn

import com.sd02.dobhallv.localgame.ui.NNSelectRoomActivity

/** The rooms of 对战牛牛 (game 1034). */
class DZNNSelectRoomActivity : NNSelectRoomActivity() {
    override val gt = "1034"
    override val gameName = "对战牛牛"
    override val tableClass: Class<*>? = DZNNActivity::class.java
}
