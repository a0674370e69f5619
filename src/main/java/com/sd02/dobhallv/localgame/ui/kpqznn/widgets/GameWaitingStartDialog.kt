package com.sd02.dobhallv.localgame.ui.kpqznn.widgets

/** Shown while the KPQZNN table waits for its players; the leave button runs [onBack]. */
class GameWaitingStartDialog(onBack: (GameWaitingStartDialog) -> Unit) :
    com.sd02.dobhallv.localgame.ui.qznn.widgets.GameWaitingStartDialog({ onBack(it as GameWaitingStartDialog) })
