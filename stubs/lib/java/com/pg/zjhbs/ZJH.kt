// Stand-in for the separate 炸金花 (ZJH) game module com.pg.zjhbs, which is not published.
package com.pg.zjhbs

import com.pg.zjhbs.model.RoomImgConfig

/** The module's entry: keeps the session the lobby hands over before ZJHBSActivity starts. */
object ZJH {
    var apiGameId: String? = null
    var lobbyRoute: String? = null
    var gameRoute: String? = null
    var userName: String? = null
    var token: String? = null
    var roomImgConfig: RoomImgConfig? = null

    fun init(apiGameId: String?, applobbyroute: String?, appgameroute: String?, userName: String?, token: String?, roomImgConfig: RoomImgConfig) {
        this.apiGameId = apiGameId
        this.lobbyRoute = applobbyroute
        this.gameRoute = appgameroute
        this.userName = userName
        this.token = token
        this.roomImgConfig = roomImgConfig
    }
}
