package com.sd02.dobhallv

import android.view.ViewGroup
import com.sd02.dobhallv.base.initGameDataList
import com.sd02.dobhallv.config.Constants
import com.sd02.dobhallv.models.GamesconctrlGamesinfoNewItem
import com.sd02.dobhallv.room.DatabaseManager
import java.util.Random

/**
 * Shows the search results; with none, the recommendations (vFoot) go under the history in the
 * list's header and are filled afresh.
 */
suspend fun SearchGameActivity.setSearchGamesBlock(list: MutableList<GamesconctrlGamesinfoNewItem>) {
    searchAdapter.setList(initGameDataList(list))
    if (list.isEmpty()) {
        if (vFoot.parent == null) searchAdapter.addHeaderView(vFoot)
        refreshRecommendGames()
    } else {
        (vFoot.parent as? ViewGroup)?.removeView(vFoot)
    }
}

/** Fills the recommendations with six games picked at random from the stored hot lists. */
suspend fun SearchGameActivity.refreshRecommendGames() {
    val dao = DatabaseManager.db.gamesconctrlGamesinfoNewDao()
    val games = listOf(Constants.rmqpCid, Constants.rmdzCid, Constants.rmcpCid, Constants.rmzrCid, Constants.rmbyCid)
        .flatMap { dao.getByCid(it) ?: emptyList() }
        .filter { it.is_d == 0 && (it.is_o == 0 || it.is_o == 2) && !it.gt.isNullOrBlank() }
        .distinctBy { it.gt }
        .toMutableList()
    val random = Random()
    val picked = ArrayList<GamesconctrlGamesinfoNewItem>()
    while (picked.size < 6 && games.isNotEmpty()) picked.add(games.removeAt(random.nextInt(games.size)))
    recommendAdapter.setList(initGameDataList(picked))
}
