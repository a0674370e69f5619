package com.sd02.dobhallv.localgame.net

import com.google.gson.GsonBuilder
import com.sd02.common.event.BusEvent
import com.sd02.common.event.EventBusHelper
import com.sd02.dobhallv.config.Constants
import com.sd02.dobhallv.models.BaseBean
import com.sd02.dobhallv.models.ErrorEvent
import com.sd02.dobhallv.net.SocketHelper
import com.sd02.dobhallv.net.TaskCenter
import org.json.JSONObject

/**
 * The game server's connection; it keeps the addresses that the account service's config names.
 * The first request connects to one of them and logs in with the account (Constants.userBean);
 * requests made before the login reply wait for it. It keeps the game type of the table the player
 * sits at, for the requests that name none.
 * Replies and events are JSON lines {"tag","type","result","body"}: a result other than "ok" is
 * posted as an ErrorEvent, the others go through [eventParser] to the bus.
 */
object GameSocketHelper {
    val addresses = arrayListOf<String>()

    /** Turns a line (its tag and the whole line) into the event to post; the game screens set it. */
    @Volatile
    var eventParser: ((String, String) -> BusEvent?)? = null

    /** The uid the game server gave this account at login. */
    @Volatile
    var uid = 0

    /** The game type of the table the player sits at; changedesk and quit name no type. */
    @Volatile
    var gameType = ""

    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private var task: TaskCenter? = null
    private var loggedIn = false

    /** The account the connection is logged in with. */
    private var account: String? = null
    private var addressIndex = 0
    private var failures = 0
    private val waiting = mutableListOf<String>()

    fun setAddresses(list: ArrayList<String>) {
        synchronized(addresses) {
            addresses.clear()
            addresses.addAll(list)
        }
    }

    @Synchronized
    fun <T> send(bean: BaseBean<T>) {
        val json = gson.toJson(bean)
        val center = task
        if (loggedIn && center != null && center.isConnected() && account == Constants.userBean?.username) {
            center.send(json)
        } else {
            waiting.add(json)
            if (loggedIn && center != null) {
                // another account since the login: log in again on the same connection
                loggedIn = false
                login(center)
            }
            connect()
        }
    }

    @Synchronized
    private fun connect() {
        if (task != null) return
        val address = synchronized(addresses) {
            if (addresses.isEmpty()) null else addresses[addressIndex % addresses.size]
        } ?: return
        val center = TaskCenter("game", SocketHelper.heartbeatSendData, SocketHelper.heartbeatReceiveData)
        center.setConnectedCallback { ok, _, _ ->
            if (ok) login(center) else lost(center)
        }
        center.setDisconnectedCallback { _, _, _ -> lost(center) }
        center.setReceivedCallback { line, _ ->
            if (line != null) receive(center, line)
        }
        task = center
        center.connect(address.substringBeforeLast(":"), address.substringAfterLast(":").toIntOrNull() ?: 0)
    }

    private fun login(center: TaskCenter) {
        val user = Constants.userBean
        account = user?.username
        val body = mapOf("username" to user?.username, "password" to user?.getPassword())
        center.beforeLogin(gson.toJson(BaseBean(body, "login", "game")))
    }

    /** The connection ended or failed: the next address is tried while requests wait, each once. */
    @Synchronized
    private fun lost(center: TaskCenter) {
        if (task !== center) return
        center.removeCallback()
        task = null
        loggedIn = false
        addressIndex++
        failures++
        val tries = synchronized(addresses) { addresses.size }
        if (waiting.isNotEmpty() && failures < tries) connect()
    }

    private fun receive(center: TaskCenter, line: String) {
        val json = JSONObject(line)
        val tag = json.optString("tag")
        val result = json.optString("result")
        if (result.isNotEmpty() && result != "ok") {
            EventBusHelper.post(ErrorEvent(result, tag))
            return
        }
        if (tag == "login") loggedIn(center, json.optJSONObject("body")?.optInt("uid") ?: 0)
        eventParser?.invoke(tag, line)?.let { EventBusHelper.post(it) }
    }

    @Synchronized
    private fun loggedIn(center: TaskCenter, id: Int) {
        if (task !== center) return
        uid = id
        loggedIn = true
        failures = 0
        waiting.forEach { center.send(it) }
        waiting.clear()
    }
}
