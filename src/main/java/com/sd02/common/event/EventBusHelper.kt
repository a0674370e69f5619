package com.sd02.common.event

import org.greenrobot.eventbus.EventBus

object EventBusHelper {

    /** Sends [event] to the subscribers of the default bus; may be called from any thread. */
    fun post(event: BusEvent) {
        EventBus.getDefault().post(event)
    }

    /** Starts delivering events to [subscriber]'s @Subscribe methods. */
    fun register(subscriber: Any) {
        EventBus.getDefault().register(subscriber)
    }

    /** Stops delivering events to [subscriber]. */
    fun unRegister(subscriber: Any) {
        EventBus.getDefault().unregister(subscriber)
    }
}
