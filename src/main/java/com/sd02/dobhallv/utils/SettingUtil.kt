/*
 * Gives a short tap vibration. The system haptic feedback setting is read from Settings.System on
 * every call, so a change there applies to the next tap.
 */
package com.sd02.dobhallv.utils

import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings
import com.sd02.common.app.App

object SettingUtil {

    private const val TAP_VIBRATE_MS = 20L

    /** A short vibration for a tap, when the system's touch feedback setting is on. */
    fun tapFeedBack() {
        val context = App.instance
        val enabled = Settings.System.getInt(
            context.contentResolver, Settings.System.HAPTIC_FEEDBACK_ENABLED, 0
        ) == 1
        if (!enabled) {
            return
        }
        val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        vibrator.vibrate(VibrationEffect.createOneShot(TAP_VIBRATE_MS, VibrationEffect.DEFAULT_AMPLITUDE))
    }
}
