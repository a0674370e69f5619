package com.sd02.dobhallv

import com.sd02.common.event.EventBusHelper
import com.sd02.dobhallv.base.isLogin
import com.sd02.dobhallv.config.Constants
import com.sd02.dobhallv.models.BaseBean
import com.sd02.dobhallv.models.GameData
import com.sd02.dobhallv.models.GamesconctrlGamesinfoNewBean
import com.sd02.dobhallv.models.GamesconctrlGamesinfoNewEvent
import com.sd02.dobhallv.net.Api
import com.sd02.dobhallv.room.DatabaseManager

/** Writes the favourite flag of [data] into the stored games with [gt]. */
fun updateCollectState(data: GameData, gt: String) {
    DatabaseManager.db.openHelper.writableDatabase
        .execSQL("UPDATE games SET is_collect = ? WHERE gt = ?", arrayOf<Any>(data.collect, gt))
}

/** The platform page's form of [updateCollectState], called from a coroutine. */
suspend fun updateGameCollect(data: GameData, gt: String) = updateCollectState(data, gt)

/**
 * The games of one platform tab: all of the category ([isAll]; the live-video and lottery categories
 * keep theirs under their own "all" cid) or those of the platform [pCode]. Stored games go out as a
 * local list event; with none stored a logged-in user asks the server.
 */
suspend fun PlatGamesFragment.getGamesData(isAll: Boolean, pCode: String?) {
    if (isAll) {
        getGamesByCid(
            when (ctype) {
                "zhenrenshixun" -> Constants.zrqbCid
                "caipiaopingtai" -> Constants.cpqbCid
                else -> cid
            }
        )
        return
    }
    val list = DatabaseManager.db.gamesconctrlGamesinfoNewDao().getByCidAndPCode(cid, pCode ?: "")
        ?.filter { it.is_d == 0 && (it.is_o == 0 || it.is_o == 2) && !it.gt.isNullOrBlank() }
    if (list.isNullOrEmpty()) {
        if (isLogin()) Api.getGamesconctrlGamesinfoNew(cid, BuildConfig.mainAgentId.toInt(), pCode)
    } else {
        EventBusHelper.post(
            GamesconctrlGamesinfoNewEvent(
                BaseBean(GamesconctrlGamesinfoNewBean(cid, list, pCode), "get_gamesconctrl_gamesinfo_new_v2", Api.type_account_service),
                true
            )
        )
    }
}
