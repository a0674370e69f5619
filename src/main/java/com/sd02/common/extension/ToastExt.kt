package com.sd02.common.extension

import android.widget.Toast
import com.sd02.common.app.App

/** Shows [msg] briefly over any screen; nothing for an empty message. */
fun toast(msg: String?) {
    if (msg.isNullOrEmpty()) return
    Toast.makeText(App.instance, msg, Toast.LENGTH_SHORT).show()
}
