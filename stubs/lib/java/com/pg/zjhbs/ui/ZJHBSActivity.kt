// Stand-in for the 炸金花 module's game screen (com.pg.zjhbs.ui.ZJHBSActivity).
package com.pg.zjhbs.ui

import android.app.Activity
import android.os.Bundle
import android.widget.TextView
import com.pg.zjhbs.ZJH

/** Shows whose session the module was started with; the game itself is not part of this app. */
class ZJHBSActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply {
            text = "炸金花 ${ZJH.userName ?: ""} ${intent.getIntExtra("userSex", 1)}"
        })
    }
}
