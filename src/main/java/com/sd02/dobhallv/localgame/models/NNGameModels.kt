package com.sd02.dobhallv.localgame.models

import androidx.appcompat.widget.AppCompatImageView
import com.sd02.common.adapter.HolderData
import com.sd02.common.event.BusEvent
import com.sd02.dobhallv.models.BaseBean

// The local 牛牛 games' messages from the game server (see GameSocketHelper) and their bodies.
// Numbers inside untyped rows (List<Any>) arrive as Long when whole, as Double otherwise.

/** A seat at the table as the game server sends it, plus this round's state kept by the screen. */
class Memberinfo {
    var uid: Int = 0
    var nickname: String = ""
    var avatar_no: Int = 0

    /** The money the player has at the table. */
    var into_money: Double = 0.0

    /** The player's own money, sent for the player only (对战牛牛's return to the table). */
    var bag_money: Double = 0.0

    /** The multiple bid for the banker; -1 while none is known. */
    var zhuangRate: Int = -1
    var chip: Int = 0
    var cardType: Int = 0

    /** The card views on the table; not part of the message (transient, so Gson leaves the views alone). */
    @Transient
    var cards: ArrayList<Card>? = null
    var winOrLoseMoney: Double = 0.0

    /** The ids of the cards that make the hand's 牛 (three cards summing to a ten). */
    var markcards: List<Int>? = null
}

/** One card on the table: its view flies from (startX, startY) to (endX, endY); imgId is its face. */
class Card(
    val playerId: Int,
    var imgId: Int,
    val cardView: AppCompatImageView,
    val startX: Float,
    val startY: Float,
    val endX: Float,
    val endY: Float,
    val scale: Float = 1f
) {
    /** 对战牛牛: the view laid over the card (the flame, or the back of the last card) until it is opened. */
    var cardView2: AppCompatImageView? = null
}

/** A bet the player can pick: chip times the ante. */
data class ChipData(val chip: Int) : HolderData

/** enter: the table the player was seated at. players are in seat order; multiples index card types 0..17. */
class EnterBean {
    var desk_id: String = ""
    var ante: String = ""
    var multiples: List<Int> = emptyList()
    var players: List<Memberinfo> = emptyList()
}

/**
 * late: the state of the round in progress when the player comes back to the table. step 1 bidding,
 * 2 betting, 3 cards dealt, any other value no round to join; t the seconds left; chip the multiples
 * (step 1) or bets (step 2) offered; cards the player's known cards; infos rows
 * [uid, 0, shown (0/1), [card ids, the player's own only], card type (own only), chip];
 * grab_multiple rows [uid, multiple].
 */
class LateBean {
    var step: Int = 0
    var bankid: Int = 0
    var t: Int = 0
    var chip: List<Int>? = null
    var cards: List<Int>? = null
    var infos: List<List<Any>>? = null
    var grab_multiple: List<List<Int>>? = null
    var desk_id: String = ""
    var ante: String = ""
    var multiples: List<Int> = emptyList()
    var players: List<Memberinfo> = emptyList()
}

/** askbanker: bid for the banker within timeout seconds; multiple[0] is "no bid". */
class AskBankerBean {
    var timeout: Int = 0
    var multiple: List<Int>? = null
}

/** grabbankerinfo: a player's bid. */
class GrabBankerInfoBean {
    var uid: Int = 0
    var multiple: Int = 0
}

/** grabbankerresult: the banker, and the highest bidders it was drawn from. */
class GrabBankerResultBean {
    var bid: Int = 0
    var random_uid_list: List<Int> = emptyList()
}

/** startchip: the players other than the banker bet (chip times the ante) within timeout seconds. */
class StartChipBean {
    var bid: Int = 0
    var chip: List<Int> = emptyList()
    var timeout: Int = 0
}

/** deal and kpqznnrun: the player's cards, their type, the seconds to show them. */
class DealBean {
    var type: Int = 0
    var cards: List<Int> = emptyList()
    var t: Int = 0
    var markcards: List<Int>? = null
}

/** ok: a player has shown the hand. */
class OkBean {
    var uid: Int = 0
}

/** gameactive: extra amounts of the round, rows [uid, kind, amount]. */
class GameActiveBean {
    var info: List<List<Any>>? = null
}

/** end: the round's result, rows [uid, [5 card ids], card type, win (or loss, below 0)]. */
class EndBean {
    var infos: List<List<Any>> = emptyList()
}

/** A room of a local game (get_rooms on the account service). */
class RoomBean : HolderData {
    var gt: String = ""
    var room_id: Int = 0
    var name: String = ""
    var ante: Int = 0
    var min_money: Double = 0.0
}

class EnterEvent(val bean: BaseBean<EnterBean>) : BusEvent()

class LateEvent(val bean: BaseBean<LateBean>) : BusEvent()

class GameStartEvent(val bean: BaseBean<Any>) : BusEvent()

class AskBankerEvent(val bean: BaseBean<AskBankerBean>) : BusEvent()

class GrabBankerInfoEvent(val bean: BaseBean<GrabBankerInfoBean>) : BusEvent()

class GrabBankerResultEvent(val bean: BaseBean<GrabBankerResultBean>) : BusEvent()

class StartChipEvent(val bean: BaseBean<StartChipBean>) : BusEvent()

/** chip: body [uid, chip]. */
class ChipEvent(val bean: BaseBean<List<Int>>) : BusEvent()

class DealEvent(val bean: BaseBean<DealBean>) : BusEvent()

class KPQZNNRunEvent(val bean: BaseBean<DealBean>) : BusEvent()

class OkEvent(val bean: BaseBean<OkBean>) : BusEvent()

class GameActiveEvent(val bean: BaseBean<GameActiveBean>) : BusEvent()

class EndEvent(val bean: BaseBean<EndBean>) : BusEvent()
