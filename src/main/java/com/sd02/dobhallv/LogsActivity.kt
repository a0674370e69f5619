/*
 * Shows the log entries held by LogUtil in a list and lets the user copy them, clear them, or
 * export them as a text file to share. The adapter's list is seeded from LogUtil.logs, and the
 * copy and export buttons read the entries back from the adapter's data. Each entry's text is
 * appended with no separator between entries. LogHolder renders one entry per row.
 */
package com.sd02.dobhallv

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.sd02.common.adapter.BaseAdapter
import com.sd02.common.adapter.BaseHolder
import com.sd02.common.adapter.HolderData
import com.sd02.common.app.App
import com.sd02.common.extension.delayClick
import com.sd02.common.toolbar.IToolbar
import com.sd02.common.toolbar.ToolbarConfig
import com.sd02.common.util.ReflectUtils
import com.sd02.common.util.TimeUtils
import com.sd02.dobhallv.base.MyBaseActivity
import com.sd02.dobhallv.models.LogData
import com.sd02.dobhallv.utils.LogUtil
import kotlinx.android.synthetic.main.act_logs.*

class LogsActivity : MyBaseActivity() {
    override fun getLayoutId(): Int = R.layout.act_logs

    override fun initView() {
        rvLogs.layoutManager = LinearLayoutManager(this)
        rvLogs.adapter = BaseAdapter(this).apply {
            // Register LogHolder under the hash of its data type's class name
            val typeClass = ReflectUtils.getTypeClass(LogHolder::class.java, HolderData::class.java)
            // When reflection finds no HolderData type argument, no holder is registered, but the
            // list is still assigned.
            if (typeClass != null) {
                holderManager.mItemType2Holder[typeClass.name.hashCode()] = LogHolder::class.java
            }
            list = LogUtil.logs
        }

        tvCopy.delayClick {
            val clipboard = App.instance.getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            StringBuilder().apply {
                (rvLogs.adapter as? BaseAdapter)?.data?.forEach {
                    // An item that is not LogData, or a null text, makes StringBuilder append the
                    // literal text null.
                    with(it as? LogData) {
                        append(this?.text)
                    }
                }
                clipboard.setPrimaryClip(ClipData.newPlainText(null, this.toString()))
                showTips("已复制到剪切板")
                // The builder is emptied only after the clip is set, because ClipData already
                // holds its own String.
                setLength(0)
            }
        }

        tvClear.delayClick {
            // The adapter's data is cleared and its list set to null, then LogUtil's stored logs
            // are cleared.
            with(rvLogs.adapter as? BaseAdapter) {
                this?.data?.clear()
            }
            with(rvLogs.adapter as? BaseAdapter) {
                this?.list = null
            }
            LogUtil.clearLogs()
        }

        tvTxt.delayClick {
            StringBuilder().apply {
                (rvLogs.adapter as? BaseAdapter)?.data?.forEach {
                    with(it as? LogData) {
                        append(this?.text)
                    }
                }
                // The file name carries the current time, so each export writes a separate file.
                val file =
                    LogUtil.writeToLocalFile(
                        "ydgj_logs_${TimeUtils.getCurrentTime()}.txt",
                        this.toString()
                    )
                // A null file from LogUtil ends the click without opening a share sheet.
                if (file == null) {
                    return@delayClick
                }
                val uri = FileProvider.getUriForFile(App.instance, "com.sd02.ydgjv.fileprovider", file)
                val intent = Intent(Intent.ACTION_SEND)
                intent.type = "text/plain"
                intent.putExtra(Intent.EXTRA_STREAM, uri)
                // Grant temporary read permission to the content URI
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                this@LogsActivity.startActivity(Intent.createChooser(intent, "log文件"))
            }
        }
    }

    override fun initData() {
    }

    class LogHolder(viewGroup: ViewGroup) : BaseHolder<LogData>(viewGroup, R.layout.item_log) {
        override fun convert(data: LogData) {
            // Each row shows only the entry's text.
            itemView.findViewById<TextView>(R.id.tvLog).text = data.text
        }
    }

    override fun configToolbar(): ToolbarConfig {
        return IToolbar.simpleToolbarConfig("日志")
    }
}
