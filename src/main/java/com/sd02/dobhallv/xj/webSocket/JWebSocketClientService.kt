package com.sd02.dobhallv.xj.webSocket

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import com.sd02.dobhallv.xj.UserCache
import com.sd02.dobhallv.xj.pm.net.PmResponse
import com.sd02.dobhallv.xj.pm.net.SportPMRetrofitServiceManager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.net.URI

/**
 * Keeps the PM live-odds socket open while the PM platform is logged in, and hands what it gets to the
 * app as broadcasts "com.xinji.sport.content": extra type "sendMsg" when it (re)connected, or extra
 * message with the text of a push.
 */
class JWebSocketClientService : Service() {
    var client: JWebSocketClient? = null
        private set

    private val binder = JWebSocketClientBinder()
    private val mainHandler = Handler(Looper.getMainLooper())
    @Volatile
    private var connecting = false

    /** Every [HEART_BEAT_MS] a closed or missing socket is opened again. */
    private val heartBeat = object : Runnable {
        override fun run() {
            if (client?.isOpen != true) connect()
            mainHandler.postDelayed(this, HEART_BEAT_MS)
        }
    }

    inner class JWebSocketClientBinder : Binder() {
        val service: JWebSocketClientService
            get() = this@JWebSocketClientService
    }

    override fun onCreate() {
        super.onCreate()
        mainHandler.post(heartBeat)
    }

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onDestroy() {
        mainHandler.removeCallbacks(heartBeat)
        client?.close()
        client = null
        super.onDestroy()
    }

    /** Sends [msg] when the socket is open. */
    fun sendMsg(msg: String) {
        client?.takeIf { it.isOpen }?.send(msg)
    }

    /** Asks the PM API for the socket's address, then opens it with the PM token; only once logged in. */
    private fun connect() {
        val token = UserCache.getPMSportToken()
        val api = SportPMRetrofitServiceManager.getInstance().getService()
        if (connecting || token.isNullOrEmpty() || api == null) return
        connecting = true
        api.getSocketUrl().enqueue(object : Callback<PmResponse<String>> {
            override fun onResponse(call: Call<PmResponse<String>>, response: Response<PmResponse<String>>) {
                val url = response.body()?.data
                if (url == null) {
                    connecting = false
                    return
                }
                client?.close()
                client = JWebSocketClient(URI("$url?token=$token"), socketListener).also { it.connect() }
            }

            override fun onFailure(call: Call<PmResponse<String>>, t: Throwable) {
                connecting = false
            }
        })
    }

    private val socketListener = object : JWebSocketClient.Listener {
        override fun onOpen() {
            connecting = false
            broadcast(Intent(ACTION).putExtra("type", "sendMsg"))
        }

        override fun onMessage(message: String) = broadcast(Intent(ACTION).putExtra("message", message))

        override fun onClose() {
            connecting = false
        }
    }

    /** Sent from the main thread, to this app only. */
    private fun broadcast(intent: Intent) {
        mainHandler.post { sendBroadcast(intent.setPackage(packageName)) }
    }

    companion object {
        const val ACTION = "com.xinji.sport.content"
        private const val HEART_BEAT_MS = 3000L
    }
}
