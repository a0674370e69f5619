package com.sd02.dobhallv.models

import com.sd02.common.event.BusEvent

/** Asks the lobby's pages (the sports pages among them) to load the user's games info again. */
class RefreshMainPageUserInfoEvent : BusEvent()
