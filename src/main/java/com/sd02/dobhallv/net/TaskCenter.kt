/*
 * Each connect() builds a fresh Link that owns one socket and one closed flag, after closing the
 * previous Link, so the reader and heartbeat threads of an old connection act only on their own
 * socket. A Link runs on two threads. The first, started by connect(), opens the socket and then
 * blocks reading lines. The second, started after a successful open, sends the heartbeat. send(),
 * beforeLogin() and the heartbeat all write through the current Link under its write lock. Each
 * callback field is read when it fires, so setting or removing a callback also affects the live
 * connection.
 */
package com.sd02.dobhallv.net

import com.sd02.dobhallv.models.KeyBean
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.atomic.AtomicBoolean

/**
 * One connection to the account service: plain TCP, one JSON object per line in UTF-8 both ways.
 * connect() does its work on a thread of its own, so every callback comes after it returned.
 * The heartbeat goes out every [HEARTBEAT_MS]; when nothing arrives for [TIMEOUT_MS] the peer
 * counts as lost, like a closed or broken stream, and the disconnect callback fires (once per
 * connection). disconnect() closes without any callback. The address passed to the callbacks is
 * "$ip:$port".
 */
class TaskCenter(
    private val tag: String,
    private val heartbeatSend: String,
    private val heartbeatReceive: String
) {
    @Volatile
    private var disconnectedCallback: ((Any?, String, String) -> Unit)? = null

    @Volatile
    private var connectedCallback: ((Boolean, String, String) -> Unit)? = null

    @Volatile
    private var receivedCallback: ((String?, String) -> Unit)? = null

    // kept for the connection's owner; the lines travel as plain text
    private var keyBean: KeyBean? = null
    private var token: Int = 0

    @Volatile
    private var link: Link? = null

    fun setDisconnectedCallback(callback: (Any?, String, String) -> Unit) {
        disconnectedCallback = callback
    }

    fun setConnectedCallback(callback: (Boolean, String, String) -> Unit) {
        connectedCallback = callback
    }

    fun setReceivedCallback(callback: (String?, String) -> Unit) {
        receivedCallback = callback
    }

    fun removeCallback() {
        disconnectedCallback = null
        connectedCallback = null
        receivedCallback = null
    }

    fun setKeyBean(keyBean: KeyBean?) {
        this.keyBean = keyBean
    }

    fun setToken(token: Int) {
        this.token = token
    }

    @Synchronized
    fun connect(ip: String?, port: Int) {
        // Closing the old link sets its closed flag first, so a later read or heartbeat failure on
        // it fires no disconnect callback.
        link?.close()
        val newLink = Link("$ip:$port")
        link = newLink
        // socket.connect blocks for up to CONNECT_TIMEOUT_MS and read() blocks for the whole
        // connection, so each connect gets its own thread.
        Thread({ newLink.open(ip, port) }, "TaskCenter-$tag").start()
    }

    fun resetConnect(ip: String?, port: Int) {
        disconnect()
        connect(ip, port)
    }

    @Synchronized
    fun disconnect() {
        link?.close()
        link = null
    }

    /**
     * This is false while the socket is still connecting, and false again after the first close or
     * loss.
     */
    fun isConnected(): Boolean = link?.connected == true

    /**
     * The line is dropped silently when there is no link, the link is not yet connected, or it is
     * already closed.
     */
    fun send(json: String) {
        link?.write(json)
    }

    /** Handshake and login lines; they travel like any other line. */
    fun beforeLogin(json: String) {
        link?.write(json)
    }

    private inner class Link(val address: String) {
        private val socket = Socket()
        private val closed = AtomicBoolean(false)
        private val writeLock = Any()

        @Volatile
        var connected = false

        @Volatile
        private var lastReceived = 0L

        fun open(ip: String?, port: Int) {
            try {
                socket.connect(InetSocketAddress(ip, port), CONNECT_TIMEOUT_MS)
            } catch (e: Exception) {
                // The flag check means a failed connect reports false only when nothing closed the
                // link meanwhile; a disconnect() during connecting suppresses this callback.
                if (closed.compareAndSet(false, true)) {
                    socket.close()
                    connectedCallback?.invoke(false, address, tag)
                }
                return
            }
            // disconnect() or a newer connect() may have closed this link while socket.connect was
            // blocking; the new socket is then closed and no callback fires.
            if (closed.get()) {
                socket.close()
                return
            }
            // The timeout clock starts at open time. Left at 0, the first heartbeat check would
            // find a gap of years and drop the link at once.
            lastReceived = System.currentTimeMillis()
            // connected must be true before the callback runs, because write() drops lines while
            // it is false and a handler that sends right away would lose its line.
            connected = true
            connectedCallback?.invoke(true, address, tag)
            Thread({ beat() }, "TaskCenter-$tag-heartbeat").start()
            read()
        }

        private fun read() {
            try {
                val reader = BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.UTF_8))
                while (true) {
                    // readLine gives null when the peer ends the stream, which leads to lost(null)
                    // below.
                    val line = reader.readLine() ?: break
                    // Every line refreshes the timeout clock, including heartbeat replies and
                    // blank lines, even though those are not passed on.
                    lastReceived = System.currentTimeMillis()
                    if (line == heartbeatReceive || line.isEmpty()) {
                        continue
                    }
                    try {
                        receivedCallback?.invoke(line, tag)
                    } catch (e: Exception) {
                        // a faulty handler must not end the connection
                        e.printStackTrace()
                    }
                }
                lost(null)
            } catch (e: Exception) {
                // close() also makes the blocked readLine throw, but lost() then does nothing
                // because the flag is already set.
                lost(e)
            }
        }

        private fun beat() {
            while (!closed.get()) {
                try {
                    Thread.sleep(HEARTBEAT_MS)
                } catch (e: InterruptedException) {
                    return
                }
                if (closed.get()) {
                    return
                }
                // The check runs after each 3000 ms sleep. If the last line came at 0, the checks
                // near 3000, 6000 and 9000 pass; the one near 12000 finds a gap above 10000 and
                // drops the peer, so loss is seen about 10 to 13 s after the last line.
                if (System.currentTimeMillis() - lastReceived > TIMEOUT_MS) {
                    lost(null)
                    return
                }
                write(heartbeatSend)
            }
        }

        fun write(json: String) {
            // Writes made before open() finishes or after a close are dropped without error.
            if (!connected || closed.get()) {
                return
            }
            try {
                // The heartbeat thread and caller threads write concurrently; the lock keeps their
                // lines from interleaving bytes.
                synchronized(writeLock) {
                    val out = socket.getOutputStream()
                    out.write((json + "\n").toByteArray(Charsets.UTF_8))
                    out.flush()
                }
            } catch (e: Exception) {
                lost(e)
            }
        }

        private fun lost(cause: Exception?) {
            // lost() and close() compete for the same flag, and only the first one to flip it
            // acts, so the disconnect callback runs at most once per link.
            if (closed.compareAndSet(false, true)) {
                connected = false
                try {
                    socket.close()
                } catch (e: Exception) {
                }
                // The argument order here is cause, tag, address; the connected callback gets
                // address before tag.
                disconnectedCallback?.invoke(cause, tag, address)
            }
        }

        fun close() {
            // Closing the socket makes the reader's readLine throw, which ends that thread. The
            // heartbeat thread sees the flag when it next wakes and exits.
            if (closed.compareAndSet(false, true)) {
                connected = false
                try {
                    socket.close()
                } catch (e: Exception) {
                }
            }
        }
    }

    companion object {
        private const val HEARTBEAT_MS = 3000L
        private const val TIMEOUT_MS = 10000L
        private const val CONNECT_TIMEOUT_MS = 5000
    }
}
