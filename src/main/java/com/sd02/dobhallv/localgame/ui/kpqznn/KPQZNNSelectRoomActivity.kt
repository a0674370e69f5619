/*
 * Binds the room list to game 1055: its rooms open KPQZNNActivity, under the title 看牌抢庄牛牛.
 */
package com.sd02.dobhallv.localgame.ui.kpqznn

import com.sd02.dobhallv.localgame.ui.NNSelectRoomActivity

/** The rooms of 看牌抢庄牛牛 (game 1055). */
class KPQZNNSelectRoomActivity : NNSelectRoomActivity() {
    override val gt = "1055"
    override val gameName = "看牌抢庄牛牛"
    override val tableClass: Class<*> = KPQZNNActivity::class.java
}
