package com.sd02.dobhallv.base

import com.sd02.dobhallv.models.GameData
import com.sd02.dobhallv.models.GamesconctrlGamesinfoNewItem

/** The extension form of Ex.kt's initGameDataList (a separate file: in Ex.kt the two clash on the JVM). */
fun List<GamesconctrlGamesinfoNewItem>.initGameDataList(): List<GameData> = initGameDataList(this)
