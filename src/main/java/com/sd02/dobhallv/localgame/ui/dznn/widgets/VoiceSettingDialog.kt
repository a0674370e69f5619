package com.sd02.dobhallv.localgame.ui.dznn.widgets

/** Turns the table sounds on or off. */
class VoiceSettingDialog : com.sd02.dobhallv.localgame.ui.qznn.widgets.VoiceSettingDialog()
