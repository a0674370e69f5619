package com.sd02.dobhallv.models

import com.sd02.common.event.BusEvent

/** A favourite switched on (type 1) or off (0) for the game [gt]. */
class UpdateGamesCollectBean(val gt: String, val type: Int)

/** Posted after a favourite changes so that every open list resyncs. */
class UpdateGamesCollectEvent(val bean: UpdateGamesCollectBean) : BusEvent()

/** Posted once when a screen comes back from a game. */
class FinishGameEvent : BusEvent()

/** One mail of mail_list: status 0 unread, 1 read. */
class MailBean(val mid: Long, val title: String?, val content: String?, val time: String?, var status: Int)

/** Reply to mail_list. */
class MailListBean(val list: List<MailBean>?)
