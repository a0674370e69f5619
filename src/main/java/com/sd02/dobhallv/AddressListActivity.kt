/*
 * Shows the user's delivery addresses in a RecyclerView and keeps them current through the event
 * bus. initData asks Api for the list. The reply reaches processMessageEvent as an
 * AddressListEvent, or as an ErrorEvent tagged goods_address_list. A list reply fills the adapter
 * with AddressItem wrappers and toggles the empty text. A row tap or the add button opens
 * AddAddressActivity, with or without the tapped address, and an UpdateAddressListEvent asks for
 * the list again.
 */
package com.sd02.dobhallv

import android.os.Bundle
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.aries.ui.view.radius.RadiusTextView
import com.sd02.common.adapter.BaseAdapter
import com.sd02.common.adapter.BaseHolder
import com.sd02.common.adapter.HolderData
import com.sd02.common.base.ActivityFlag
import com.sd02.common.event.BusEvent
import com.sd02.common.extension.delayClick
import com.sd02.common.extension.setGone
import com.sd02.common.util.ReflectUtils
import com.sd02.dobhallv.base.MyBaseActivity
import com.sd02.dobhallv.models.AddressItem
import com.sd02.dobhallv.models.AddressListBean
import com.sd02.dobhallv.models.AddressListEvent
import com.sd02.dobhallv.models.ErrorEvent
import com.sd02.dobhallv.models.UpdateAddressListEvent
import com.sd02.dobhallv.models.bodyAs
import com.sd02.dobhallv.net.Api

/** The delivery addresses (goods_address_list); a row opens it for editing, the button adds one. */
class AddressListActivity : MyBaseActivity() {

    private lateinit var adapter: BaseAdapter

    override fun getLayoutId(): Int = R.layout.act_address_list

    override fun useEventBus(): Boolean = true

    override fun initView() {
        val rv = findViewById<RecyclerView>(R.id.rv)
        rv.layoutManager = LinearLayoutManager(this)
        adapter = BaseAdapter(this)
        // Puts AddressHolder into the adapter's holder table under the hash of its item class
        // name, which is read from BaseHolder<AddressItem>. Nothing is added when getTypeClass
        // finds no type argument that is a HolderData.
        ReflectUtils.getTypeClass(AddressHolder::class.java, HolderData::class.java)?.let {
            adapter.holderManager.mItemType2Holder[it.name.hashCode()] = AddressHolder::class.java
        }
        rv.adapter = adapter
        adapter.setOnItemClickListener { _, _, position ->
            val item = adapter.getItem(position) as? AddressItem ?: return@setOnItemClickListener
            // The tapped row's address goes in the bundle's "address" entry; the add button below
            // sends an empty Bundle instead.
            go2Next(AddAddressActivity::class.java, ActivityFlag.CAN_BACK.setBundle(bundleOf("address" to item.address)))
        }
    }

    override fun initData() {
        showActionLoading()
        // The loading stays up until a reply or error event arrives below.
        Api.getAddressList()
    }

    override fun initListener() {
        findViewById<AppCompatImageView>(R.id.ivBack).delayClick {
            back2Pre()
        }
        findViewById<RadiusTextView>(R.id.rtvAdd).delayClick {
            go2Next(AddAddressActivity::class.java, ActivityFlag.CAN_BACK.setBundle(Bundle()))
        }
    }

    override fun processMessageEvent(event: BusEvent) {
        when (event) {
            is ErrorEvent -> {
                // Failures of other requests are left alone; only a goods_address_list error
                // clears the loading here.
                if (event.tag != "goods_address_list") return
                hideActionLoading()
                event.error?.let { showTips(it) }
            }

            is AddressListEvent -> {
                hideActionLoading()
                // A missing body or data becomes an empty list, so the adapter is cleared instead
                // of the code failing.
                val list = event.bean.bodyAs<AddressListBean>()?.data.orEmpty()
                adapter.setList(list.map { AddressItem(it) })
                // tvEmpty is toggled by whether the received list is empty.
                findViewById<TextView>(R.id.tvEmpty).setGone(list.isEmpty())
            }

            // An address was added, changed or deleted on AddAddressActivity.
            is UpdateAddressListEvent -> Api.getAddressList()
        }
    }

    class AddressHolder(viewGroup: ViewGroup) : BaseHolder<AddressItem>(viewGroup, R.layout.item_address) {

        override fun convert(data: AddressItem) {
            val address = data.address
            itemView.findViewById<TextView>(R.id.tvName).text = address.name
            itemView.findViewById<TextView>(R.id.tvPhone).text = address.telephone
            // Area and detail are joined with no separator, and a null part counts as empty.
            itemView.findViewById<TextView>(R.id.tvAddress).text = "${address.area.orEmpty()}${address.address_detail.orEmpty()}"
            // tvDefault's visibility follows whether the address state is 1.
            itemView.findViewById<TextView>(R.id.tvDefault).setGone(address.state == 1)
        }
    }
}
