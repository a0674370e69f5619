/*
 * Shows the player's rounds of one game. onViewCreated sets up the list, registers on the EventBus
 * and asks the account service for records from six days ago to today. The GameRecordEvent reply
 * comes to onRecords on the main thread, is reshaped into RecordPage and is drawn by RecordHolder.
 * The subscription lasts from view creation to onDestroyView.
 */
package com.sd02.dobhallv.localgame.ui.qznn.widgets

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.sd02.common.adapter.BaseAdapter
import com.sd02.common.adapter.BaseHolder
import com.sd02.common.adapter.HolderData
import com.sd02.common.base.BaseV
import com.sd02.common.extension.setGone
import com.sd02.dobhallv.R
import com.sd02.dobhallv.localgame.clickWithSound
import com.sd02.dobhallv.localgame.ui.NNDialog
import com.sd02.dobhallv.models.GameRecordEvent
import com.sd02.dobhallv.net.Api
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The player's rounds of the game [gt] over the last seven days (game_record on the account service). */
open class GameRecordDialog(private val gt: String) : NNDialog(R.layout.dialog_nn_record) {

    private var adapter: BaseAdapter? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The adapter takes the host activity as BaseV, so the cast throws if this dialog is shown
        // from an activity that does not implement it.
        adapter = BaseAdapter(requireActivity() as BaseV).apply {
            holderManager.mItemType2Holder[RecordData::class.java.name.hashCode()] = RecordHolder::class.java
        }
        view.findViewById<RecyclerView>(R.id.rvRecords).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = this@GameRecordDialog.adapter
        }
        view.findViewById<View>(R.id.ivClose).clickWithSound { dismissAllowingStateLoss() }
        EventBus.getDefault().register(this)
        // Dates go out as yyyy-MM-dd in the device's time zone: if today is the 10th, the range
        // runs from the 4th to the 10th, seven calendar days counting today.
        val day = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val now = System.currentTimeMillis()
        Api.gameRecord(gt, day.format(Date(now - 6 * DAY_MS)), day.format(Date(now)), 1, 50)
    }

    /**
     * Unregistering here matches the register call in onViewCreated, so a reply after the view is
     * gone is not delivered.
     */
    override fun onDestroyView() {
        EventBus.getDefault().unregister(this)
        super.onDestroyView()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRecords(event: GameRecordEvent) {
        // A reply that comes with no view is ignored; a null body also ends the handler, through
        // the return inside the argument.
        val root = view ?: return
        val page = Gson().fromJson(Gson().toJson(event.bean.body ?: return), RecordPage::class.java)
        adapter?.setList(page.data)
        root.findViewById<TextView>(R.id.tvEmpty).setGone(page.data.isEmpty())
    }

    private class RecordPage {
        var data: List<RecordData> = emptyList()
    }

    /** One round: its desk, the bet and the result. */
    class RecordData : HolderData {
        var desk_uuid: String = ""
        var bet_time: String = ""
        var deal_money: Double = 0.0
        var win_money: Double = 0.0
    }

    class RecordHolder(viewGroup: ViewGroup) : BaseHolder<RecordData>(viewGroup, R.layout.item_nn_record) {
        override fun convert(data: RecordData) {
            itemView.findViewById<TextView>(R.id.tvDesk).text = data.desk_uuid
            itemView.findViewById<TextView>(R.id.tvTime).text = data.bet_time
            itemView.findViewById<TextView>(R.id.tvBet).text = String.format(Locale.US, "%.2f", data.deal_money)
            // The + flag always prints a sign, so a win shows as +12.50 and a loss as -3.00.
            itemView.findViewById<TextView>(R.id.tvWin).text = String.format(Locale.US, "%+.2f", data.win_money)
        }
    }

    companion object {
        /**
         * One day in milliseconds, 24 × 3600 × 1000 = 86,400,000. The last factor is Long, so this
         * product and 6 * DAY_MS are Long as well.
         */
        private const val DAY_MS = 24 * 3600 * 1000L
    }
}
