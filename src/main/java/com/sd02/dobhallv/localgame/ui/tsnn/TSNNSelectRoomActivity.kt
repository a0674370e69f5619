/*
 * Supplies the base room list screen with game id 1037, its display name and TSNNActivity as the
 * table screen class.
 */
package com.sd02.dobhallv.localgame.ui.tsnn

import com.sd02.dobhallv.localgame.ui.NNSelectRoomActivity

/** The rooms of 四人牛牛 (game 1037). */
class TSNNSelectRoomActivity : NNSelectRoomActivity() {
    override val gt = "1037"
    override val gameName = "四人牛牛"
    override val tableClass: Class<*>? = TSNNActivity::class.java
}
