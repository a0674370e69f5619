package com.sd02.dobhallv

import androidx.core.os.bundleOf
import com.sd02.common.base.ActivityFlag

/**
 * The More of the lobby's local-games row (cid 1227): the list of the local games, whose taps open
 * their room screens.
 */
fun MainActivity.onHideClick() {
    go2Next(GameList2Activity::class.java, ActivityFlag.CAN_BACK.setBundle(bundleOf("title" to "本地游戏", "cid" to BuildConfig.localGameCid)))
}

/**
 * Called by GameList2Activity with the lottery category's cid: its platform row (tab1Adapter,
 * Tab1Holder) is never set up in the screen, so there is nothing to load into it.
 */
fun loadGameList(activity: GameList2Activity, cid: Int) {
}
