package com.sd02.common.base

import android.os.Bundle

/** How go2Next leaves the current screen; [bundle] becomes the extras of the started one. */
enum class ActivityFlag {
    /** The current screen is finished after the next one is started. */
    JUST_FINISH,

    /** The current screen stays, so back returns to it. */
    CAN_BACK;

    var bundle: Bundle? = null

    fun setBundle(b: Bundle): ActivityFlag {
        bundle = b
        return this
    }
}
