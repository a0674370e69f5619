package com.sd02.dobhallv.utils

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale

/** Keeps the app's diagnostic log lines in memory. */
object LogUtil {

    private const val TAG = "LogUtil"

    /** Every entry added so far, oldest first: time, title and content. */
    val logs: MutableList<String> = Collections.synchronizedList(ArrayList())

    fun addLog(title: String, content: String?) {
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date())
        val entry = "$time $title\n$content\n"
        logs.add(entry)
        Log.i(TAG, entry)
    }
}
