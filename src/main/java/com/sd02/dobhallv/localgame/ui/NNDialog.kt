/*
 * Base of the card tables' dialogs: a subclass passes its layout, which becomes the dialog's whole
 * view. onCreate drops the title bar, and onStart clears the window's background so only the
 * layout's own drawing shows.
 */
package com.sd02.dobhallv.localgame.ui

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.fragment.app.DialogFragment

/** A dialog of the card tables: its layout on a transparent window, without a title. */
abstract class NNDialog(@LayoutRes private val layoutId: Int) : DialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, 0)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(layoutId, container, false)

    override fun onStart() {
        super.onStart()
        // The dialog and its window exist only once the fragment starts, so the background is set
        // here rather than in onCreate.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }
}
