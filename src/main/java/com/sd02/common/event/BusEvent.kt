package com.sd02.common.event

/** Base type of every event sent over the app's event bus. */
open class BusEvent
