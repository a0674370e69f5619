package com.sd02.dobhallv.models

import com.sd02.common.adapter.HolderData
import com.sd02.common.event.BusEvent

// Models of the login, register and logs screens.

/** A user logged in or registered; the pages that show the account refresh. */
class LoginOrRegisterSuccessEvent : BusEvent()

/** One entry of LogUtil.logs, a row of the logs screen. */
class LogData(val text: String?) : HolderData
