package com.sd02.dobhallv.models

import com.sd02.common.event.BusEvent

/** Switches the lobby (GamesFragment) to the game category [name] (zhenren, qipai, tiyu, buyu, ...). */
class ChangeGamesFragmentTabEvent(val name: String) : BusEvent()
