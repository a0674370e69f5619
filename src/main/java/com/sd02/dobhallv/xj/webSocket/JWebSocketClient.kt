package com.sd02.dobhallv.xj.webSocket

import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import java.net.URI

/** The live-odds socket; what arrives and when it opens or closes goes to [listener]. */
class JWebSocketClient(uri: URI, private val listener: Listener) : WebSocketClient(uri) {

    interface Listener {
        fun onOpen()

        fun onMessage(message: String)

        fun onClose()
    }

    override fun onOpen(handshakedata: ServerHandshake?) = listener.onOpen()

    override fun onMessage(message: String) = listener.onMessage(message)

    override fun onClose(code: Int, reason: String?, remote: Boolean) = listener.onClose()

    override fun onError(ex: Exception?) = Unit
}
