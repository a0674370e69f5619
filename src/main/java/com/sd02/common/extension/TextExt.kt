package com.sd02.common.extension

import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView

/** Runs [block] with the new text after every change of this field's text. */
fun TextView.afterTextChanged(block: (Editable?) -> Unit) {
    addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        override fun afterTextChanged(s: Editable?) {
            block(s)
        }
    })
}
