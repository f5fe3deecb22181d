// Stand-in for the state's signalling servers: wss://signal.example/pair-signal matches any two clients
// that send find/next (end leaves); wss://voice-signal.example/emergency-voice-signal matches the two
// signed-in clients that auth on the same SOS callId. Both relay offer/answer/ice to the matched peer.
package com.talsadex.stubs

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

/**
 * Registers two WebSocket routes, each connection getting its own Signal listener, while the
 * matching state sits in a companion shared by both routes and locked on that companion. Pair
 * sockets wait in a queue until another socket arrives. Voice sockets join a callId list after a
 * token check and are paired once two have joined. Matched peers have offer, answer and ice
 * relayed between them, and a closing or failing socket is removed and its peer told.
 */
object SignalActions : Actions({
    socket("signal.example", "/pair-signal") { Signal(voice = false) }
    socket("voice-signal.example", "/emergency-voice-signal") { Signal(voice = true) }
})

private class Signal(val voice: Boolean) : WebSocketListener() {
    companion object {
        val waiting = ArrayList<WebSocket>()
        val peers = HashMap<WebSocket, WebSocket>()
        val calls = HashMap<String, MutableList<WebSocket>>()
    }

    override fun onOpen(webSocket: WebSocket, response: Response) {
        if (!voice) send(webSocket, "ready")
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        val m = runCatching { JSONObject(text) }.getOrNull() ?: return
        synchronized(Signal) {
            when (m.optString("type")) {
                "find", "next" -> { leave(webSocket); match(webSocket) }
                "end" -> leave(webSocket)
                "auth" -> auth(webSocket, m.optString("callId"), m.optString("token"))
                "offer", "answer", "ice" -> peers[webSocket]?.send(text)
            }
        }
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        webSocket.close(1000, null)
        gone(webSocket)
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        gone(webSocket)
    }

    private fun gone(ws: WebSocket) {
        synchronized(Signal) { leave(ws); calls.values.forEach { it.remove(ws) } }
    }

    private fun send(ws: WebSocket, type: String, extra: JSONObject = JSONObject()) = ws.send(extra.put("type", type).toString())

    private fun auth(ws: WebSocket, callId: String, token: String) {
        val call = calls.getOrPut(callId) { mutableListOf() }
        val refusal = when {
            StubServer.userOfToken(token) == null -> "Unknown session"
            callId.isBlank() || (call.size >= 2 && ws !in call) -> "No free place on call $callId"
            else -> null
        }
        if (refusal != null) { send(ws, "error", JSONObject().put("error", refusal)); ws.close(1008, refusal); return }
        if (ws !in call) call.add(ws)
        send(ws, "ready", JSONObject().put("iceServers", JSONArray()))
        if (call.size == 2) pair(call[0], call[1])
    }

    // The one who waited longer makes the offer.
    private fun pair(first: WebSocket, second: WebSocket) {
        peers[first] = second; peers[second] = first
        send(first, "matched", JSONObject().put("initiator", true))
        send(second, "matched", JSONObject().put("initiator", false))
    }

    private fun match(ws: WebSocket) {
        val other = waiting.firstOrNull { it != ws }
        if (other == null) { if (ws !in waiting) waiting.add(ws); send(ws, "searching") }
        else { waiting.remove(other); pair(other, ws) }
    }

    // The peer left behind is told; on the pair socket it goes back to searching, as its client does.
    private fun leave(ws: WebSocket) {
        waiting.remove(ws)
        val peer = peers.remove(ws) ?: return
        peers.remove(peer)
        send(peer, "peer-left")
        if (!voice) match(peer)
    }
}
