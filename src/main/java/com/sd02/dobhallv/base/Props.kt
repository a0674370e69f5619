package com.sd02.dobhallv.base

/** The agent id and open-id suffix in force, with their test-mode overrides (see Ex.kt). */
val mainAgentId: String get() = getMainAgentId()

val openIdName: String get() = getOpenIdName()
