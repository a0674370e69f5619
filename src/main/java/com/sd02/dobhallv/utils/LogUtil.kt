package com.sd02.dobhallv.utils

import android.util.Log
import com.sd02.common.app.App
import com.sd02.dobhallv.models.LogData
import java.io.File
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale

/** Keeps the app's diagnostic log lines in memory. */
object LogUtil {

    private const val TAG = "LogUtil"

    /** Every entry added so far, oldest first: time, title and content. */
    val logs: MutableList<LogData> = Collections.synchronizedList(ArrayList())

    fun addLog(title: String, content: String?) {
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date())
        val entry = "$time $title\n$content\n"
        logs.add(LogData(entry))
        Log.i(TAG, entry)
    }

    fun clearLogs() {
        logs.clear()
    }

    /** Writes [content] to [fileName] in the app's external "logs" folder (shared by the FileProvider); null if that fails. */
    fun writeToLocalFile(fileName: String, content: String): File? {
        return try {
            val dir = File(App.instance.getExternalFilesDir(null), "logs")
            dir.mkdirs()
            File(dir, fileName).apply { writeText(content) }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
