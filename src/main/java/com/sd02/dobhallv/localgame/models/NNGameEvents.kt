package com.sd02.dobhallv.localgame.models

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy
import com.google.gson.reflect.TypeToken
import com.sd02.common.event.BusEvent
import com.sd02.dobhallv.models.BaseBean

/** Turns the game server's lines into the events the table screens handle. */
object NNGameEvents {

    // whole numbers in untyped rows become Long, as the screens read them
    private val gson: Gson = GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create()

    private inline fun <reified T> bean(json: String): BaseBean<T> =
        gson.fromJson(json, object : TypeToken<BaseBean<T>>() {}.type)

    /** The event of a line with this tag, or null for a tag the screens do not handle. */
    fun parse(tag: String, json: String): BusEvent? = when (tag) {
        "enter" -> EnterEvent(bean(json))
        "late" -> LateEvent(bean(json))
        "gamestart" -> GameStartEvent(bean(json))
        "askbanker" -> AskBankerEvent(bean(json))
        "grabbankerinfo" -> GrabBankerInfoEvent(bean(json))
        "grabbankerresult" -> GrabBankerResultEvent(bean(json))
        "startchip" -> StartChipEvent(bean(json))
        "chip" -> ChipEvent(bean(json))
        "deal" -> DealEvent(bean(json))
        "kpqznnrun" -> KPQZNNRunEvent(bean(json))
        "ok" -> OkEvent(bean(json))
        "gameactive" -> GameActiveEvent(bean(json))
        "end" -> EndEvent(bean(json))
        "chiplist" -> TBNNChipListEvent(bean(json))
        "chipresult" -> TBNNChipResultEvent(bean(json))
        "chipok" -> TBNNChipOkEvent(bean(json))
        "come" -> ComeEvent(bean(json))
        "dznndeal" -> DZNNDealEvent(bean(json))
        "gameover" -> GameOverEvent(bean(json))
        "yqnnrun" -> YQNNRunEvent(bean(json))
        "reenter" -> ReEnterEvent(bean(json))
        else -> null
    }
}
