/*
 * Binds the room list to game 1042: its rooms open QZNNActivity, under the title 抢庄牛牛.
 */
package com.sd02.dobhallv.localgame.ui.qznn

import com.sd02.dobhallv.localgame.ui.NNSelectRoomActivity

/** The rooms of 抢庄牛牛 (game 1042). */
class QZNNSelectRoomActivity : NNSelectRoomActivity() {
    override val gt = "1042"
    override val gameName = "抢庄牛牛"
    override val tableClass: Class<*> = QZNNActivity::class.java
}
