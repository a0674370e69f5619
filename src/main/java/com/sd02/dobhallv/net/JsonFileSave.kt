package com.sd02.dobhallv.net

import com.sd02.dobhallv.models.GamesconctrlGamesinfoNewItem
import com.sd02.dobhallv.models.GamesconctrlPlatsinfoBean
import com.sd02.dobhallv.models.GamesconctrlTypesinfoBean
import com.sd02.dobhallv.net.JsonFileUpdateUtil.Companion.downloadGamePlatTypesFiles
import com.sd02.dobhallv.net.JsonFileUpdateUtil.Companion.downloadGamesJsonFile
import com.sd02.dobhallv.net.JsonFileUpdateUtil.Companion.fileDone
import com.sd02.dobhallv.net.JsonFileUpdateUtil.Companion.gameFileCount
import com.sd02.dobhallv.room.DatabaseManager

/**
 * Stores the downloaded categories and asks, for each, for its platform file and for its games
 * file without a platform (a category without platforms lists its games there).
 */
fun saveGameTypes(list: List<GamesconctrlTypesinfoBean>, jsonFileUrl: String) {
    DatabaseManager.db.gameTypeDao().insert(list)
    gameFileCount.set(list.size * 2)
    list.forEach {
        downloadGamePlatTypesFiles(jsonFileUrl, it.cid)
        downloadGamesJsonFile(jsonFileUrl, it.cid, null)
    }
}

/** Stores a category's platforms; its pending count passes on to their game files. */
fun saveGamePlatTypes(list: List<GamesconctrlPlatsinfoBean>, jsonFileUrl: String) {
    DatabaseManager.db.gamesconctrlPlatsinfoBeanDao().insert(list)
    fileDone(list.size)
    list.forEach { downloadGamesJsonFile(jsonFileUrl, it.cid, it.p_code) }
}

fun saveGames(list: List<GamesconctrlGamesinfoNewItem>) {
    DatabaseManager.db.gamesconctrlGamesinfoNewDao().insert(list)
}
