package com.sd02.dobhallv.xj.pm.net

import com.sd02.dobhallv.xj.pm.data.SportMatchListBean
import com.sd02.dobhallv.xj.webSocket.JWebSocketClientService
import org.json.JSONArray
import org.json.JSONObject

/** Subscribes the live-odds socket to the matches shown: {"cmd":"C8","mids":[...]} replaces the earlier subscription. */
fun sendMsgMatch(service: JWebSocketClientService, list: List<SportMatchListBean>) {
    val mids = JSONArray()
    list.forEach { mids.put(it.mid) }
    service.sendMsg(JSONObject().put("cmd", "C8").put("mids", mids).toString())
}
