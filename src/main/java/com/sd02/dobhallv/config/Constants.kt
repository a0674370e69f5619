package com.sd02.dobhallv.config

import com.sd02.dobhallv.models.UserBean
import com.sd02.dobhallv.models.UserInfoBean

/** App-wide state shared between screens while the app runs. */
object Constants {

    /** "a_" + the device id, set by the splash screen. */
    var deviceId: String? = null

    /** The logged-in account; null while nobody is logged in. */
    var userBean: UserBean? = null

    /** The logged-in account's profile. */
    var curUserInfo: UserInfoBean? = null

    /** True while a newer game data version is being downloaded. */
    var updateGameData = false

    /** Agent id found on the clipboard. */
    var clipAgentId: String? = null

    /** Content of the asset open.txt. */
    var openTextAgentId: String? = null

    // Category ids of the game types, taken from the type table by ctype; -1 until known.
    var tyCid = -1
    var rmqpCid = -1
    var rmbyCid = -1
    var rmdzCid = -1
    var rmzrCid = -1
    var rmcpCid = -1
}
