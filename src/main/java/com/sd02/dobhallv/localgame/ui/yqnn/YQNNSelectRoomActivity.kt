/*
 * Supplies the base room list screen with game id 1056, its display name and YQNNActivity as the
 * table screen class.
 */
package com.sd02.dobhallv.localgame.ui.yqnn

import com.sd02.dobhallv.localgame.ui.NNSelectRoomActivity

/** The rooms of 一起牛牛 (game 1056). */
class YQNNSelectRoomActivity : NNSelectRoomActivity() {
    override val gt = "1056"
    override val gameName = "一起牛牛"
    override val tableClass: Class<*>? = YQNNActivity::class.java
}
