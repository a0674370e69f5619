package com.sd02.dobhallv

import android.graphics.Color
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.sd02.common.adapter.BaseAdapter
import com.sd02.common.adapter.BaseHolder
import com.sd02.common.adapter.HolderData
import com.sd02.common.event.BusEvent
import com.sd02.common.extension.delayClick
import com.sd02.common.extension.setGone
import com.sd02.common.util.ReflectUtils
import com.sd02.dobhallv.base.MyBaseActivity
import com.sd02.dobhallv.models.ErrorEvent
import com.sd02.dobhallv.models.MailBean
import com.sd02.dobhallv.models.MailListBean
import com.sd02.dobhallv.models.MailListEvent
import com.sd02.dobhallv.models.ReadMessagesEvent
import com.sd02.dobhallv.net.Api
import com.sd02.dobhallv.net.SocketHelper

/** The drawer's 我的消息: the user's mail (mail_list); a tap reads one (mail_read) and shows its text. */
class MyMessagesActivity : MyBaseActivity() {

    private lateinit var adapter: BaseAdapter

    override fun getLayoutId(): Int = R.layout.act_my_messages

    override fun useEventBus(): Boolean = true

    override fun initView() {
        val rv = findViewById<RecyclerView>(R.id.rvMessages)
        rv.layoutManager = LinearLayoutManager(this)
        adapter = BaseAdapter(this)
        ReflectUtils.getTypeClass(MessageHolder::class.java, HolderData::class.java)?.let {
            adapter.holderManager.mItemType2Holder[it.name.hashCode()] = MessageHolder::class.java
        }
        rv.adapter = adapter
        adapter.setOnItemClickListener { _, _, position ->
            val mail = (adapter.getItem(position) as? MessageData)?.mail ?: return@setOnItemClickListener
            if (mail.status == 0) {
                showActionLoading()
                Api.readMail(mail.mid)
            }
        }
        findViewById<TextView>(R.id.tvBack).delayClick { back2Pre() }
    }

    override fun initData() {
        showActionLoading()
        Api.getMessages(0, -1, 1, 50, "inbox")
    }

    override fun processMessageEvent(event: BusEvent) {
        when (event) {
            is MailListEvent -> {
                hideActionLoading()
                val bean = SocketHelper.gson.fromJson(SocketHelper.gson.toJson(event.bean.body), MailListBean::class.java)
                adapter.setList(bean?.list?.map { MessageData(it) })
                findViewById<TextView>(R.id.tvEmpty).setGone(bean?.list.isNullOrEmpty())
            }
            is ReadMessagesEvent -> Api.getMessages(0, -1, 1, 50, "inbox")
            is ErrorEvent -> {
                hideActionLoading()
                event.error?.let { showTips(it) }
            }
        }
    }

    class MessageData(val mail: MailBean) : HolderData

    class MessageHolder(parent: ViewGroup) : BaseHolder<MessageData>(parent, R.layout.item_my_message) {
        override fun convert(data: MessageData) {
            val mail = data.mail
            itemView.findViewById<TextView>(R.id.tvMailTitle).apply {
                text = mail.title
                setTextColor(Color.parseColor(if (mail.status == 0) "#333333" else "#999999"))
            }
            itemView.findViewById<TextView>(R.id.tvMailTime).text = mail.time
            // The text shows once the mail has been read.
            itemView.findViewById<TextView>(R.id.tvMailContent).apply {
                text = mail.content
                setGone(mail.status == 1)
            }
        }
    }
}
