/*
 * Sound switch of the tables: the box starts from MediaPlayerHelper.isVoiceOn, and each change is
 * written at once to MMKV under KEY_VOICE, with no confirm step.
 */
package com.sd02.dobhallv.localgame.ui.qznn.widgets

import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import com.sd02.dobhallv.R
import com.sd02.dobhallv.localgame.MediaPlayerHelper
import com.sd02.dobhallv.localgame.clickWithSound
import com.sd02.dobhallv.localgame.ui.NNDialog
import com.tencent.mmkv.MMKV

/** Turns the table sounds on or off. */
open class VoiceSettingDialog : NNDialog(R.layout.dialog_nn_voice_setting) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val cbVoice = view.findViewById<CheckBox>(R.id.cbVoice)
        cbVoice.isChecked = MediaPlayerHelper.isVoiceOn()
        // The listener is attached after isChecked is set, so showing the current state does not
        // write it back.
        cbVoice.setOnCheckedChangeListener { _, checked ->
            MMKV.defaultMMKV().putBoolean(MediaPlayerHelper.KEY_VOICE, checked)
        }
        view.findViewById<View>(R.id.ivClose).clickWithSound { dismissAllowingStateLoss() }
    }
}
