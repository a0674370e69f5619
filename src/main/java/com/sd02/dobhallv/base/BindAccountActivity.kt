package com.sd02.dobhallv.base

import android.view.View
import android.widget.TextView
import com.sd02.common.event.BusEvent
import com.sd02.common.extension.delayClick
import com.sd02.dobhallv.R
import com.sd02.dobhallv.models.BindAccountEvent
import com.sd02.dobhallv.models.BindAccountParams
import com.sd02.dobhallv.models.ErrorEvent
import com.sd02.dobhallv.net.Api

/** A screen that binds one receiving account: [params] from its fields goes out on confirm; the reply closes it. */
abstract class BindAccountActivity : MyBaseActivity() {

    protected abstract val screenTitle: String

    /** The account to bind, or null when there is nothing to send. */
    protected abstract fun params(): BindAccountParams?

    override fun useEventBus(): Boolean = true

    override fun initView() {
        findViewById<TextView>(R.id.tvTitle).text = screenTitle
    }

    override fun initData() {
    }

    override fun initListener() {
        findViewById<View>(R.id.ivBack).delayClick {
            back2Pre()
        }
        findViewById<View>(R.id.rtvConfirm).delayClick {
            val params = params() ?: return@delayClick
            showActionLoading()
            Api.bindAccount(params)
        }
    }

    override fun processMessageEvent(event: BusEvent) {
        when (event) {
            is ErrorEvent -> {
                hideActionLoading()
                event.error?.let { showTips(it) }
            }
            is BindAccountEvent -> {
                hideActionLoading()
                back2Pre()
            }
        }
    }
}
