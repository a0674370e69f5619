/*
 * Lists one game's rooms and opens that game's table. initData asks the account service for all
 * rooms; the GetRoomsEvent reply is reshaped into RoomList, filtered by gt and handed to the
 * adapter; a tap starts tableClass with the chosen room. Subclasses only supply gt, gameName and
 * tableClass; the rest is shared.
 */
package com.sd02.dobhallv.localgame.ui

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.sd02.common.adapter.BaseAdapter
import com.sd02.common.adapter.BaseHolder
import com.sd02.common.base.ActivityFlag
import com.sd02.common.data.ArgName
import com.sd02.common.event.BusEvent
import com.sd02.dobhallv.R
import com.sd02.dobhallv.base.MyBaseActivity
import com.sd02.dobhallv.localgame.clickWithSound
import com.sd02.dobhallv.localgame.models.RoomBean
import com.sd02.dobhallv.models.GetRoomsEvent
import com.sd02.dobhallv.models.GetRoomsParams
import com.sd02.dobhallv.net.Api
import java.util.Locale

/**
 * The rooms of a local card game (get_rooms on the account service lists those of every game;
 * the screen keeps its game's). A room opens the game's table with the extras starLevel and roomId.
 */
abstract class NNSelectRoomActivity : MyBaseActivity() {

    /** The game's code (gt). */
    abstract val gt: String

    abstract val gameName: String

    /** The game's table screen; none: the rooms are only listed. */
    abstract val tableClass: Class<*>?

    @ArgName
    private var starLevel = 0

    /**
     * Created in initView; processMessageEvent goes through it with ?., so a reply that arrives
     * before the view is built is dropped.
     */
    private var adapter: BaseAdapter? = null

    override fun getLayoutId(): Int = R.layout.act_nn_select_room

    override fun useEventBus(): Boolean = true

    override fun initView() {
        findViewById<TextView>(R.id.tvTitle).text = gameName
        adapter = BaseAdapter(this).apply {
            // The adapter picks a holder by the item class name's hash, so RoomBean rows are drawn
            // by RoomHolder.
            holderManager.mItemType2Holder[RoomBean::class.java.name.hashCode()] = RoomHolder::class.java
            setOnItemClickListener { _, _, position ->
                val room = getItem(position) as RoomBean
                // With no table class the tap does nothing, so the list is only for viewing.
                val table = tableClass ?: return@setOnItemClickListener
                // starLevel is passed on as this screen received it; roomId is the extra that
                // BaseNNGameActivity reads to enter the room.
                go2Next(table, ActivityFlag.CAN_BACK.setBundle(bundleOf("starLevel" to starLevel, "roomId" to room.room_id)))
            }
        }
        findViewById<RecyclerView>(R.id.rvRooms).apply {
            layoutManager = LinearLayoutManager(this@NNSelectRoomActivity)
            adapter = this@NNSelectRoomActivity.adapter
        }
    }

    override fun initData() {
        Api.getRooms(GetRoomsParams())
    }

    override fun initListener() {
        findViewById<View>(R.id.ivBack).clickWithSound { back2Pre() }
    }

    override fun processMessageEvent(event: BusEvent) {
        if (event is GetRoomsEvent) {
            val body = event.bean.body ?: return
            // The body's type is not known here, so it is turned back into JSON and read as a
            // RoomList; a body without a list field keeps the empty default.
            val rooms = Gson().fromJson(Gson().toJson(body), RoomList::class.java).list
            // Only rooms with this game's code are kept, e.g. for gt "1042" a room with gt "1031"
            // is dropped.
            adapter?.setList(rooms.filter { it.gt == gt })
        }
    }

    private class RoomList {
        var list: List<RoomBean> = emptyList()
    }

    class RoomHolder(viewGroup: ViewGroup) : BaseHolder<RoomBean>(viewGroup, R.layout.item_nn_room) {
        override fun convert(data: RoomBean) {
            itemView.findViewById<TextView>(R.id.tvRoomName).text = data.name
            // Locale.US keeps the digits the same on every device; the minimum money is printed
            // with no decimals, e.g. 100.0 shows as 入场 100.
            itemView.findViewById<TextView>(R.id.tvRoomAnte).text = "底注 ${data.ante}"
            itemView.findViewById<TextView>(R.id.tvRoomMin).text =
                String.format(Locale.US, "入场 %.0f", data.min_money)
        }
    }
}
