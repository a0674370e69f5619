package com.sd02.dobhallv.base

/** The customer-service page of the agent (see getKfAgentUrl in Ex.kt). */
val kfAgentUrl: String get() = getKfAgentUrl()
