package com.sd02.dobhallv.localgame.ui.qznn.widgets

import android.os.Bundle
import android.view.View
import com.sd02.dobhallv.R
import com.sd02.dobhallv.localgame.clickWithSound
import com.sd02.dobhallv.localgame.ui.NNDialog

/** Shown while the table waits for its players; the leave button runs [onBack]. */
open class GameWaitingStartDialog(private val onBack: (GameWaitingStartDialog) -> Unit) :
    NNDialog(R.layout.dialog_nn_waiting_start) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        isCancelable = false
        view.findViewById<View>(R.id.tvLeave).clickWithSound { onBack(this) }
    }
}
