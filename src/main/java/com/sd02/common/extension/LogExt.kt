/*
 * Writes info-level messages to the system log under one fixed tag.
 */
package com.sd02.common.extension

import android.util.Log

private const val TAG = "sd02"

fun logI(msg: String) {
    Log.i(TAG, msg)
}
