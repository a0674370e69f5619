package com.sd02.dobhallv.localgame.net

import com.sd02.dobhallv.models.BaseBean

/** The requests of the local card games to the game server; type is the game's type ("srnn", "djnn", ...). */
object GameApi {

    private fun send(tag: String, type: String, body: Map<String, Any>?) {
        GameSocketHelper.send(BaseBean(body, tag, type))
    }

    /** Takes a seat at a table of the room, or asks for the state of the table the player sits at. */
    fun enter(type: String, roomId: Int) {
        GameSocketHelper.gameType = type
        send("enter", type, mapOf("room_id" to roomId))
    }

    /** Bids [multiple] for the banker (0: no bid). */
    fun reBanker(multiple: Int, type: String) {
        send("rebanker", type, mapOf("multiple" to multiple))
    }

    /** Bets [chip] times the ante. */
    fun chipIn(chip: Int, type: String) {
        send("chipin", type, mapOf("chip" to chip))
    }

    /** Shows the hand. */
    fun tanpai(type: String) {
        send("tanpai", type, null)
    }

    /** Shows the hand in the games without a banker that bet first. */
    fun chipOk(type: String) {
        send("chipok", type, null)
    }

    /** Opens the last card. */
    fun commit(type: String) {
        send("commit", type, null)
    }

    /** Leaves the table for another: desk 0 and seat -1 take any. */
    fun changedesk(desk: Int, seat: Int) {
        send("changedesk", GameSocketHelper.gameType, mapOf("desk" to desk, "seat" to seat))
    }

    /** Leaves the table. */
    fun quit() {
        send("quit", GameSocketHelper.gameType, null)
    }
}
