/*
 * Serves the game list for one cid from the local database when it holds usable rows, and
 * otherwise asks the server, but only while logged in; cached rows are posted on the event bus
 * wrapped like a server reply with the flag set to true.
 */
package com.sd02.dobhallv

import com.sd02.common.event.EventBusHelper
import com.sd02.dobhallv.base.isLogin
import com.sd02.dobhallv.models.BaseBean
import com.sd02.dobhallv.models.GamesconctrlGamesinfoNewBean
import com.sd02.dobhallv.models.GamesconctrlGamesinfoNewEvent
import com.sd02.dobhallv.net.Api
import com.sd02.dobhallv.room.DatabaseManager

/**
 * 按 cid 读取本地游戏列表，为空时（已登录）向服务器请求，否则直接发送事件
 */
suspend fun getGamesByCid(cid: Int) {
    val gamesconctrlGamesinfoNewDao = DatabaseManager.db.gamesconctrlGamesinfoNewDao()
    val list = gamesconctrlGamesinfoNewDao.getByCid(cid)
    // 过滤出有效的游戏列表
    val validList = list?.filter {
        it.is_d == 0 &&
                (it.is_o == 0 || it.is_o == 2) &&
                !it.gt.isNullOrBlank()
    }
    if (validList.isNullOrEmpty()) {
        // When nothing valid is cached and the user is not logged in, this function neither
        // requests nor posts anything.
        if (isLogin()) {
            // mainAgentId must be a numeric string, because toInt() throws NumberFormatException
            // otherwise.
            Api.getGamesconctrlGamesinfoNew(cid, BuildConfig.mainAgentId.toInt(), null)
        }
    } else {
        EventBusHelper.post(
            GamesconctrlGamesinfoNewEvent(
                BaseBean(
                    GamesconctrlGamesinfoNewBean(cid, validList, null),
                    "get_gamesconctrl_gamesinfo_new_v2",
                    Api.type_account_service
                ),
                true
            )
        )
    }
}
