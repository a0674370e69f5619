package com.sd02.dobhallv.localgame.models

import com.sd02.common.event.BusEvent
import com.sd02.dobhallv.models.BaseBean

// The messages of 通比牛牛 ("tbnn") from the game server (see GameSocketHelper) and their bodies.

/** chiplist: every player bets one of chip (times the ante) within timeout seconds. */
class ChipListBean {
    var chip: List<Int> = emptyList()
    var timeout: Int = 0
}

/** chipok: a player has shown the hand. */
class ChipOkBean {
    var uid: Int = 0
}

class TBNNChipListEvent(val bean: BaseBean<ChipListBean>) : BusEvent()

/** chipresult: body [uid, chip]. */
class TBNNChipResultEvent(val bean: BaseBean<List<Int>>) : BusEvent()

class TBNNChipOkEvent(val bean: BaseBean<ChipOkBean>) : BusEvent()

// The messages of 对战牛牛 ("niu2p") and 一起牛牛 ("bbnn"), two players.

/** come: the opponent sits down. */
class ComeEvent(val bean: BaseBean<Memberinfo>) : BusEvent()

/** dznndeal: the player's five cards, their type, the bet of the player other than the banker, the seconds to open. */
class DZNNDealBean {
    var type: Int = 0
    var chipnum: Int = 0
    var markcards: List<Int> = emptyList()
    var timeout: Int = 0
}

class DZNNDealEvent(val bean: BaseBean<DZNNDealBean>) : BusEvent()

/** A player's result: the money won (final, below 0 lost) plus the jackpot's share, the hand and its type. */
class GameOverInfo {
    var uid: Int = 0
    var final: Double = 0.0
    var gold_nn_win_money: Double = 0.0
    var type: Int = 0
    var cards: List<Int> = emptyList()
}

/** gameover: the round's results. */
class GameOverBean {
    var infos: List<GameOverInfo>? = null
}

class GameOverEvent(val bean: BaseBean<GameOverBean>) : BusEvent()

/** yqnnrun: body [the shown multiple card]. */
class YQNNRunEvent(val bean: BaseBean<List<Int>>) : BusEvent()

/** A seat in a reenter snapshot: its hand (the player's own only), the type, whether it is opened (is_commit 1). */
class ReEnterInfo {
    var uid: Int = 0
    var type: Int = 0
    var cards: List<Int> = emptyList()
    var is_commit: Int = 0
}

/**
 * reenter: the round in progress when the player comes back. step 0/1 bidding, 2 betting, 3 dealt,
 * other: over; bid the banker (0: none yet); chipnum the bet; timeout the seconds left; chips the
 * multiples (bidding) or bets (betting) offered; grab_multiple rows [uid, multiple]; showcard the
 * shown card (bbnn); the table as in enter.
 */
class ReEnterBean {
    var step: Int = 0
    var bid: Int = 0
    var chipnum: Int = 0
    var timeout: Int = 0
    var infos: List<ReEnterInfo>? = null
    var grab_multiple: List<List<Int>>? = null
    var chips: List<Int>? = null
    var showcard: List<Int>? = null
    var desk_id: String = ""
    var ante: String = ""
    var multiples: List<Int> = emptyList()
    var players: List<Memberinfo> = emptyList()
}

class ReEnterEvent(val bean: BaseBean<ReEnterBean>) : BusEvent()
