package com.sd02.dobhallv.localgame.ui.dznn.widgets

/** The player's rounds of the game [gt] over the last seven days. */
class GameRecordDialog(gt: String) : com.sd02.dobhallv.localgame.ui.qznn.widgets.GameRecordDialog(gt)
