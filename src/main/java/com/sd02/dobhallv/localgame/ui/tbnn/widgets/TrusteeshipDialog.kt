/*
 * Builds one square button per chip value, in list order, inside llChips. A tap hands that value
 * to onPick and closes the dialog; the close icon dismisses without calling onPick.
 */
package com.sd02.dobhallv.localgame.ui.tbnn.widgets

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.sd02.common.extension.getDp
import com.sd02.dobhallv.R
import com.sd02.dobhallv.localgame.clickWithSound
import com.sd02.dobhallv.localgame.ui.NNDialog

/** Trusteeship: the player picks one of [chips] and the table bets it by itself each round ([onPick]). */
class TrusteeshipDialog(private val chips: List<Int>, private val onPick: (Int) -> Unit) :
    NNDialog(R.layout.dialog_tbnn_trusteeship) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val llChips = view.findViewById<LinearLayout>(R.id.llChips)
        // An empty chips list leaves the row empty, so only the close icon can end the dialog.
        chips.forEach { chip ->
            llChips.addView(TextView(requireContext()).apply {
                // Each button is labelled as a multiple, e.g. 5 shows as 5倍.
                text = "${chip}倍"
                textSize = 14f
                setTextColor(0xFFFFFFFF.toInt())
                setBackgroundResource(R.mipmap.bg_nn_chip)
                gravity = android.view.Gravity.CENTER
                clickWithSound {
                    onPick(chip)
                    dismissAllowingStateLoss()
                }
            }, LinearLayout.LayoutParams(getDp(50), getDp(50)).apply { marginEnd = getDp(8) })
        }
        view.findViewById<View>(R.id.ivClose).clickWithSound { dismissAllowingStateLoss() }
    }
}
