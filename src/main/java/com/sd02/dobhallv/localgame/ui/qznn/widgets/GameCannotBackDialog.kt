package com.sd02.dobhallv.localgame.ui.qznn.widgets

import android.os.Bundle
import android.view.View
import com.sd02.dobhallv.R
import com.sd02.dobhallv.localgame.clickWithSound
import com.sd02.dobhallv.localgame.ui.NNDialog

/** Tells that the table cannot be left while a round runs. */
class GameCannotBackDialog : NNDialog(R.layout.dialog_nn_cannot_back) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<View>(R.id.tvOk).clickWithSound { dismissAllowingStateLoss() }
    }
}
