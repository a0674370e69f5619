package com.sd02.dobhallv.localgame.ui.qznn.widgets

import android.os.Bundle
import android.view.View
import android.widget.EditText
import com.sd02.dobhallv.R
import com.sd02.dobhallv.localgame.clickWithSound
import com.sd02.dobhallv.localgame.ui.NNDialog
import com.sd02.dobhallv.net.Api

/** Sends a note about the game of [type] to the customer service as a mail. */
open class GameFeedbackDialog(private val type: String) : NNDialog(R.layout.dialog_nn_feedback) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val etFeedback = view.findViewById<EditText>(R.id.etFeedback)
        view.findViewById<View>(R.id.tvSubmit).clickWithSound {
            val text = etFeedback.text.toString().trim()
            if (text.isNotEmpty()) {
                Api.writeMail(SERVICE, "游戏反馈($type)", text, 0)
                dismissAllowingStateLoss()
            }
        }
        view.findViewById<View>(R.id.ivClose).clickWithSound { dismissAllowingStateLoss() }
    }

    companion object {
        /** The customer service's name as a mail recipient. */
        const val SERVICE = "客服"
    }
}
