package com.sd02.dobhallv.localgame.ui.kpqznn.widgets

/** The player's KPQZNN rounds (game 1055) over the last seven days. */
class GameRecordDialog : com.sd02.dobhallv.localgame.ui.qznn.widgets.GameRecordDialog("1055")
