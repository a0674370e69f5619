package com.sd02.dobhallv.localgame.ui.dznn.widgets

/** Sends a note about the game of [type] to the customer service. */
class GameFeedbackDialog(type: String) : com.sd02.dobhallv.localgame.ui.qznn.widgets.GameFeedbackDialog(type)
