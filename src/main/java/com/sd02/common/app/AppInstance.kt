package com.sd02.common.app

/** The application, for callers that ask for it as App.getInstance() (the same as App.instance). */
fun App.Companion.getInstance(): App = instance
