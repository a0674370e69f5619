package com.sd02.common.event

import org.greenrobot.eventbus.EventBus

object EventBusHelper {

    /** Sends [event] to the subscribers of the default bus; may be called from any thread. */
    fun post(event: BusEvent) {
        EventBus.getDefault().post(event)
    }
}
