/*
 * Sets up a two-way audio call for one call id. start builds the WebRTC audio pipeline, then opens
 * a WebSocket whose first message authenticates with the session bearer token. Server messages
 * drive signal, which builds the peer from the supplied ICE servers, creates or answers an offer,
 * and applies remote ICE candidates, queuing any that arrive before the remote description is set.
 * The pending list and the remoteSet flag are shared between the candidate path and the success
 * callback in setRemote. Every state change reaches the caller through emit on the main thread;
 * hangup tears everything down, and dispose also stops the HTTP client's dispatcher threads.
 */
package com.talsadex.app

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.audio.JavaAudioDeviceModule

/*
 * WebRTC voice link for an emergency call; signaling runs over an
 * authenticated WebSocket.
 */
internal class EmergencyVoiceController(
    private val ctx: Context,
    private val callId: String,
    private val onChange: (EmergencyVoiceState) -> Unit,
) {
    /**
     * Callbacks arrive on OkHttp and WebRTC threads; posting through this handler delivers
     * onChange on the main thread, in posting order.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * The 20-second ping keeps the signaling socket alive and lets OkHttp notice a dead
     * connection, which then surfaces as onFailure.
     */
    private val http = OkHttpClient.Builder().pingInterval(20, TimeUnit.SECONDS).build()
    private var socket: WebSocket? = null
    private var factory: PeerConnectionFactory? = null
    private var peer: PeerConnection? = null
    private var audioSource: AudioSource? = null
    private var audioTrack: AudioTrack? = null
    /**
     * True once the remote description has been applied; until then, incoming ICE candidates go to
     * pending instead of the peer.
     */
    private var remoteSet = false
    private val pending = ArrayList<IceCandidate>()
    /**
     * Set by hangup, so a socket close or failure caused by our own teardown reports neither ERROR
     * nor a second DISCONNECTED.
     */
    private var stopped = false
    /**
     * Blocks a second start while a session is live; it is cleared by hangup or when media setup
     * fails.
     */
    private var active = false

    fun start() {
        if (active) return
        // A blank bearer token ends the attempt with ERROR before any resources are created or any
        // flags change.
        if (CitizenAccountSession.bearer().isBlank()) {
            emit(EmergencyVoiceState.ERROR); return
        }
        stopped = false
        active = true
        emit(EmergencyVoiceState.CONNECTING)
        // Any exception while building the factory or the audio track marks the controller
        // inactive and returns before a socket is opened.
        runCatching {
            PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(ctx).createInitializationOptions()
            )
            val adm = JavaAudioDeviceModule.builder(ctx).createAudioDeviceModule()
            factory = PeerConnectionFactory.builder()
                .setAudioDeviceModule(adm)
                .createPeerConnectionFactory()
            adm.release()
            audioSource = factory?.createAudioSource(MediaConstraints())
            audioTrack = factory?.createAudioTrack("emergency-audio", audioSource)
        }.onFailure {
            active = false
            emit(EmergencyVoiceState.ERROR); return
        }
        // Signaling starts only after media is ready, so createPeer can attach audioTrack as soon
        // as the server sends ready.
        socket = http.newWebSocket(
            Request.Builder().url("wss://voice-signal.example/emergency-voice-signal").build(),
            object : WebSocketListener() {
                override fun onOpen(ws: WebSocket, response: Response) {
                    // Authentication is the first message sent; the token is read again at open
                    // time rather than captured earlier.
                    send(JSONObject().put("type", "auth").put("callId", callId).put("token", CitizenAccountSession.bearer()))
                }
                override fun onMessage(ws: WebSocket, text: String) {
                    // Malformed JSON, or any exception thrown inside signal, is reported as ERROR
                    // while the socket stays open.
                    runCatching { signal(JSONObject(text)) }.onFailure { emit(EmergencyVoiceState.ERROR) }
                }
                override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) {
                    if (!stopped) emit(EmergencyVoiceState.ERROR)
                }
                override fun onClosed(ws: WebSocket, code: Int, reason: String) {
                    if (!stopped) emit(EmergencyVoiceState.DISCONNECTED)
                }
            }
        )
    }

    /**
     * Dispatches on the message type; an unknown or missing type matches no branch and has no
     * effect.
     */
    private fun signal(m: JSONObject) {
        when (m.optString("type")) {
            "ready" -> {
                val servers = ArrayList<PeerConnection.IceServer>()
                val arr = m.optJSONArray("iceServers")
                // A missing iceServers array gives zero iterations, so the peer is built with no
                // ICE servers.
                for (i in 0 until (arr?.length() ?: 0)) {
                    val o = arr!!.getJSONObject(i)
                    val urls = ArrayList<String>()
                    val urlArray = o.optJSONArray("urls")
                    // urls may be an array or a single string; a string gives a one-element list,
                    // and an entry with neither is dropped by the check below.
                    if (urlArray != null) for (j in 0 until urlArray.length()) urls.add(urlArray.optString(j))
                    else if (o.optString("urls").isNotBlank()) urls.add(o.optString("urls"))
                    if (urls.isNotEmpty()) {
                        servers.add(
                            PeerConnection.IceServer.builder(urls)
                                .setUsername(o.optString("username"))
                                .setPassword(o.optString("credential"))
                                .createIceServer()
                        )
                    }
                }
                // createPeer replaces any existing peer, so a repeated ready message starts
                // negotiation over.
                createPeer(servers)
                emit(EmergencyVoiceState.WAITING)
            }
            "matched" -> { if (m.optBoolean("initiator", true)) createOffer() }
            "offer" -> setOffer(m.optString("sdp"))
            "answer" -> setAnswer(m.optString("sdp"))
            "ice" -> {
                // A missing sdpMLineIndex becomes 0 through optInt.
                val c = IceCandidate(m.optString("sdpMid"), m.optInt("sdpMLineIndex"), m.optString("candidate"))
                // Queued or applied as decided under the lock; applied outside it.
                val apply = synchronized(pending) { remoteSet.also { if (!it) pending.add(c) } }
                if (apply) peer?.addIceCandidate(c)
            }
            "peer-left" -> { resetPeer(); emit(EmergencyVoiceState.WAITING) }
        }
    }

    private fun createPeer(ice: List<PeerConnection.IceServer>) {
        // Clearing remoteSet and pending here means candidates meant for the old peer are never
        // applied to the new one.
        peer?.close(); peer?.dispose(); remoteSet = false; pending.clear()
        val rtc = PeerConnection.RTCConfiguration(ice)
        rtc.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
        peer = factory?.createPeerConnection(rtc, object : PeerConnection.Observer {
            override fun onIceCandidate(c: IceCandidate) {
                // Each locally gathered candidate is forwarded as an ice message, in the same
                // shape the ice branch of signal reads.
                send(JSONObject().put("type", "ice").put("sdpMid", c.sdpMid).put("sdpMLineIndex", c.sdpMLineIndex).put("candidate", c.sdp))
            }
            override fun onIceConnectionChange(s: PeerConnection.IceConnectionState) {
                when (s) {
                    // Both CONNECTED and COMPLETED map to CONNECTED; other ICE states, such as
                    // DISCONNECTED or CLOSED, are not reported.
                    PeerConnection.IceConnectionState.CONNECTED, PeerConnection.IceConnectionState.COMPLETED -> emit(EmergencyVoiceState.CONNECTED)
                    PeerConnection.IceConnectionState.FAILED -> emit(EmergencyVoiceState.ERROR)
                    else -> Unit
                }
            }
            // The remaining callbacks do nothing, but the interface requires all of them.
            override fun onSignalingChange(s: PeerConnection.SignalingState?) {}
            override fun onAddStream(s: MediaStream?) {}
            override fun onRemoveStream(s: MediaStream?) {}
            override fun onDataChannel(d: DataChannel?) {}
            override fun onRenegotiationNeeded() {}
            override fun onIceConnectionReceivingChange(b: Boolean) {}
            override fun onIceGatheringChange(s: PeerConnection.IceGatheringState?) {}
            override fun onIceCandidatesRemoved(c: Array<IceCandidate>?) {}
        })
        // The local audio track is sent under the stream id app-emergency.
        audioTrack?.let { peer?.addTrack(it, listOf("app-emergency")) }
    }

    /**
     * Offer path: create the offer, set it as the local description, and send it only after that
     * succeeds, so the remote side never receives an offer the local peer rejected.
     */
    private fun createOffer() {
        peer?.createOffer(object : SdpObserver {
            override fun onCreateSuccess(desc: SessionDescription) {
                peer?.setLocalDescription(object : SdpObserver {
                    override fun onSetSuccess() { send(JSONObject().put("type", "offer").put("sdp", desc.description)) }
                    override fun onSetFailure(e: String?) { emit(EmergencyVoiceState.ERROR) }
                    override fun onCreateSuccess(d: SessionDescription?) {}
                    override fun onCreateFailure(e: String?) { emit(EmergencyVoiceState.ERROR) }
                }, desc)
            }
            override fun onCreateFailure(e: String?) { emit(EmergencyVoiceState.ERROR) }
            override fun onSetSuccess() {}
            override fun onSetFailure(e: String?) { emit(EmergencyVoiceState.ERROR) }
        }, MediaConstraints())
    }

    /**
     * A blank SDP is ignored, and negotiation stays where it was.
     */
    private fun setOffer(sdp: String) = if (sdp.isBlank()) Unit else setRemote(SessionDescription.Type.OFFER, sdp)
    private fun setAnswer(sdp: String) = if (sdp.isBlank()) Unit else setRemote(SessionDescription.Type.ANSWER, sdp)

    /**
     * Shared by both directions; for an OFFER, the answer is created only after the remote
     * description and the queued candidates are in place.
     */
    private fun setRemote(type: SessionDescription.Type, sdp: String) {
        peer?.setRemoteDescription(object : SdpObserver {
            override fun onSetSuccess() {
                // Candidates queued before the remote description are applied now, in arrival
                // order, outside the lock.
                val queued = synchronized(pending) { remoteSet = true; pending.toList().also { pending.clear() } }
                queued.forEach { peer?.addIceCandidate(it) }
                if (type == SessionDescription.Type.OFFER) {
                    peer?.createAnswer(object : SdpObserver {
                        override fun onCreateSuccess(answer: SessionDescription) {
                            peer?.setLocalDescription(object : SdpObserver {
                                override fun onSetSuccess() { send(JSONObject().put("type", "answer").put("sdp", answer.description)) }
                                override fun onSetFailure(e: String?) { emit(EmergencyVoiceState.ERROR) }
                                override fun onCreateSuccess(d: SessionDescription?) {}
                                override fun onCreateFailure(e: String?) { emit(EmergencyVoiceState.ERROR) }
                            }, answer)
                        }
                        override fun onCreateFailure(e: String?) { emit(EmergencyVoiceState.ERROR) }
                        override fun onSetSuccess() {}
                        override fun onSetFailure(e: String?) { emit(EmergencyVoiceState.ERROR) }
                    }, MediaConstraints())
                }
            }
            override fun onSetFailure(e: String?) { emit(EmergencyVoiceState.ERROR) }
            override fun onCreateSuccess(d: SessionDescription?) {}
            override fun onCreateFailure(e: String?) { emit(EmergencyVoiceState.ERROR) }
        }, SessionDescription(type, sdp))
    }

    /**
     * Disabling the outgoing track leaves the source and peer in place, so unmuting needs no
     * renegotiation.
     */
    fun setMuted(muted: Boolean) { audioTrack?.setEnabled(!muted) }

    fun hangup() {
        // stopped is set before the socket closes, so the listener's onClosed and onFailure
        // callbacks stay quiet.
        stopped = true; active = false
        socket?.close(1000, "Caller disconnected voice"); socket = null
        resetPeer()
        // The track is disposed before its source, and both before the factory that created them.
        audioTrack?.dispose(); audioTrack = null
        audioSource?.dispose(); audioSource = null
        factory?.dispose(); factory = null
        emit(EmergencyVoiceState.DISCONNECTED)
    }

    /**
     * Once the executor is shut down, the OkHttpClient cannot run new calls.
     */
    fun dispose() { hangup(); http.dispatcher.executorService.shutdown() }

    /**
     * Used for peer-left and hangup; the socket is left untouched here.
     */
    private fun resetPeer() { peer?.close(); peer?.dispose(); peer = null; remoteSet = false; pending.clear() }
    private fun emit(state: EmergencyVoiceState) { main.post { onChange(state) } }
    /**
     * A message is dropped when no socket exists, for example after hangup.
     */
    private fun send(x: JSONObject) { socket?.send(x.toString()) }
}
