/*
 * Runs a one-to-one video call session: a WebSocket carries JSON signaling messages, and each
 * "matched" message from the server builds a WebRTC peer connection that sends the local camera
 * and microphone. The UI drives startPairing, next, end and dispose, while handleSignal sends
 * incoming messages to createPeer, handleOffer, handleAnswer and handleIce, which trade SDP and
 * ICE candidates back over the same socket. ICE candidates that arrive before the remote
 * description is set wait in queuedIce until it is. Local tracks are created once and reused
 * across matches, while the peer connection is rebuilt for every match. Status goes out as
 * PairState values posted to the main thread.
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
import org.webrtc.Camera1Enumerator
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraEnumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/**
 * Owns one pairing session end-to-end: the signaling WebSocket, the
 * WebRTC peer connection, and the local camera/mic capture. State changes
 * are reported through [onState] on the main thread.
 */
class PairController(
    private val context: Context,
    private val onState: (PairState) -> Unit,
) {
    /**
     * Socket and WebRTC callbacks run on their library threads, so emit posts each state to the
     * main looper and onState always runs on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    private fun emit(state: PairState) {
        main.post { onState(state) }
    }

    /**
     * One shared EGL context backs the codec factories, the camera texture helper and both
     * renderers, so dispose releases it only after all of them.
     */
    private val egl = EglBase.create()
    /**
     * A ping every 20 seconds keeps the signaling socket alive, and a dead link surfaces through
     * onFailure.
     */
    private val http = OkHttpClient.Builder()
        .pingInterval(20, TimeUnit.SECONDS)
        .build()

    private var socket: WebSocket? = null
    /**
     * socketReady turns true only on the server's "ready" message, not on onOpen; pendingFind
     * remembers a startPairing call made before that point.
     */
    private var socketReady = false
    private var pendingFind = false
    /**
     * Filled from the "ready" message and added to the ICE servers of every later createPeer.
     */
    private var turnServer: PeerConnection.IceServer? = null

    private val factory: PeerConnectionFactory
    private var peer: PeerConnection? = null

    private var capturer: CameraVideoCapturer? = null
    private var textureHelper: SurfaceTextureHelper? = null
    private var videoSource: VideoSource? = null
    private var audioSource: AudioSource? = null
    private var localVideoTrack: VideoTrack? = null
    private var localAudioTrack: AudioTrack? = null

    private var localRenderer: SurfaceViewRenderer? = null
    private var remoteRenderer: SurfaceViewRenderer? = null
    private var remoteVideoTrack: VideoTrack? = null

    /**
     * Guarded by its own monitor together with remoteDescriptionSet, because signaling and WebRTC
     * callbacks touch both from different threads.
     */
    private val queuedIce = mutableListOf<IceCandidate>()
    private var remoteDescriptionSet = false

    init {
        // Initialization must come before the factory builder is used.
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(context)
                .createInitializationOptions(),
        )
        // The two true flags turn on the Intel VP8 encoder and H.264 High profile in the default
        // encoder factory.
        factory = PeerConnectionFactory.builder()
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(egl.eglBaseContext, true, true))
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(egl.eglBaseContext))
            .createPeerConnectionFactory()

        // The socket opens at construction, so "ready" may arrive before startPairing; in that
        // case handleSignal just reports IDLE.
        openSocket()
    }

    // --- renderers ---

    fun attachLocalRenderer(renderer: SurfaceViewRenderer) {
        // Any earlier renderer is released before the new one is set up on the shared EGL context.
        localRenderer?.release()
        renderer.init(egl.eglBaseContext, null)
        // Only the local preview is mirrored, so it reads like a mirror.
        renderer.setMirror(true)
        renderer.setEnableHardwareScaler(true)
        localRenderer = renderer
        // If the local track does not exist yet, ensureLocalMedia adds this renderer as a sink
        // when it creates the track.
        localVideoTrack?.addSink(renderer)
    }

    fun attachRemoteRenderer(renderer: SurfaceViewRenderer) {
        remoteRenderer?.release()
        renderer.init(egl.eglBaseContext, null)
        renderer.setMirror(false)
        renderer.setEnableHardwareScaler(true)
        remoteRenderer = renderer
        // Covers a remote track that arrived before the view; attachRemoteTrack covers the
        // opposite order.
        remoteVideoTrack?.addSink(renderer)
    }

    // --- controls the UI drives ---

    fun startPairing() {
        emit(PairState.CONNECTING)
        ensureLocalMedia()
        pendingFind = true
        // If the socket is not ready yet, the "find" is sent later by the "ready" branch of
        // handleSignal.
        if (socketReady) send(JSONObject().put("type", "find"))
    }

    fun next() {
        // The old peer is closed before asking for a new partner, while local tracks stay alive
        // for the next match.
        closePeer()
        emit(PairState.SEARCHING)
        send(JSONObject().put("type", "next"))
    }

    fun end() {
        // Cleared so that a later "ready" message does not start a search again.
        pendingFind = false
        send(JSONObject().put("type", "end"))
        closePeer()
        stopLocalMedia()
        emit(PairState.IDLE)
    }

    fun setMuted(muted: Boolean) {
        // Disabling the track keeps its sender in place, so muting needs no renegotiation.
        localAudioTrack?.setEnabled(!muted)
    }

    fun flipCamera() {
        // Switches to the next camera; no completion handler is passed.
        capturer?.switchCamera(null)
    }

    /** Full teardown of the socket, peer connection, local media and renderers. */
    fun dispose() {
        try {
            // Failures here are ignored so the teardown below always runs.
            send(JSONObject().put("type", "end"))
        } catch (_: Throwable) {
        }
        // Code 1000 is a normal WebSocket closure.
        socket?.close(1000, "screen closed")
        socket = null
        closePeer()
        stopLocalMedia()
        localRenderer?.release()
        remoteRenderer?.release()
        // The factory and EGL context go last because the peer, tracks and renderers released
        // above depend on them.
        factory.dispose()
        egl.release()
        // Shutting down OkHttp's executor stops its idle threads from keeping the process busy.
        http.dispatcher.executorService.shutdown()
    }

    // --- signaling ---

    private fun openSocket() {
        // Media does not flow through this socket; it only carries signaling and SDP.
        val request = Request.Builder().url("wss://signal.example/pair-signal").build()
        socket = http.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                emit(PairState.CONNECTING)
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                // Runs on OkHttp's reader thread, so handleSignal and everything it calls run
                // there, not on the main thread.
                handleSignal(JSONObject(text))
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                socketReady = false
                emit(PairState.ERROR)
            }
        })
    }

    private fun handleSignal(msg: JSONObject) {
        // A missing or unknown "type" matches no branch and the message is dropped; "matched" uses
        // "initiator", which defaults to false.
        when (msg.optString("type")) {
            "ready" -> {
                socketReady = true
                turnServer = parseTurn(msg.optJSONObject("turn"))
                // A start request made before the socket was ready is sent now; otherwise the
                // session just waits idle.
                if (pendingFind) send(JSONObject().put("type", "find")) else emit(PairState.IDLE)
            }
            "searching" -> emit(PairState.SEARCHING)
            "matched" -> createPeer(initiator = msg.optBoolean("initiator", false))
            "offer" -> handleOffer(msg.optString("sdp"))
            "answer" -> handleAnswer(msg.optString("sdp"))
            "ice" -> handleIce(msg)
            "peer-left" -> {
                closePeer()
                emit(PairState.SEARCHING)
            }
        }
    }

    /**
     * For {"urls":["turn:a","turn:b"],"username":"u","credential":"c"} this builds one IceServer
     * with both URLs; a missing or empty "urls" array returns null and no TURN server is used.
     */
    private fun parseTurn(turn: JSONObject?): PeerConnection.IceServer? {
        if (turn == null) return null
        val urlsArr = turn.optJSONArray("urls") ?: return null
        val urls = mutableListOf<String>()
        for (i in 0 until urlsArr.length()) urls.add(urlsArr.optString(i))
        if (urls.isEmpty()) return null
        return PeerConnection.IceServer.builder(urls)
            .setUsername(turn.optString("username"))
            .setPassword(turn.optString("credential"))
            .createIceServer()
    }

    private fun send(json: JSONObject) {
        // Does nothing once dispose has cleared the socket.
        socket?.send(json.toString())
    }

    // --- local media ---

    private fun ensureLocalMedia() {
        // Repeated calls reuse the existing tracks, so later searches do not reopen the camera.
        if (localVideoTrack != null && localAudioTrack != null) return

        val cam = createCameraCapturer()
        // With no camera neither track is created and ERROR is reported.
        if (cam == null) {
            emit(PairState.ERROR)
            return
        }
        val vSource = factory.createVideoSource(false)
        videoSource = vSource
        capturer = cam
        // Camera frames are delivered as textures on the shared EGL context.
        textureHelper = SurfaceTextureHelper.create("PairCamera", egl.eglBaseContext)
        cam.initialize(textureHelper, context, vSource.capturerObserver)
        // Width 720, height 1280 at 30 fps is a request; the capturer picks the closest format the
        // camera supports.
        cam.startCapture(720, 1280, 30)

        val vTrack = factory.createVideoTrack("pair-video", vSource)
        localRenderer?.let { vTrack.addSink(it) }
        localVideoTrack = vTrack

        val aSource = factory.createAudioSource(MediaConstraints())
        audioSource = aSource
        localAudioTrack = factory.createAudioTrack("pair-audio", aSource)
    }

    private fun createCameraCapturer(): CameraVideoCapturer? {
        // Camera2 is used when the device supports it; Camera1 is set to capture into textures.
        val enumerator: CameraEnumerator =
            if (Camera2Enumerator.isSupported(context)) Camera2Enumerator(context)
            else Camera1Enumerator(true)
        val names = enumerator.deviceNames
        // Prefer the front camera, otherwise take the first one available.
        val front = names.firstOrNull { enumerator.isFrontFacing(it) } ?: names.firstOrNull()
        // Returns null only when the device reports no cameras.
        return front?.let { enumerator.createCapturer(it, null) }
    }

    private fun stopLocalMedia() {
        // A throwing stopCapture is ignored so every resource below is still disposed, the
        // capturer before its texture helper and each track before its source.
        try { capturer?.stopCapture() } catch (_: Throwable) { }
        capturer?.dispose(); capturer = null
        textureHelper?.dispose(); textureHelper = null
        localVideoTrack?.dispose(); localVideoTrack = null
        videoSource?.dispose(); videoSource = null
        localAudioTrack?.dispose(); localAudioTrack = null
        audioSource?.dispose(); audioSource = null
    }

    // --- peer connection ---

    private fun createPeer(initiator: Boolean) {
        // Each match starts from a clean peer, with an empty candidate queue.
        closePeer()
        remoteDescriptionSet = false
        queuedIce.clear()

        val ice = mutableListOf(
            PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer(),
        )
        // TURN is appended after the STUN server only if "ready" supplied one.
        turnServer?.let { ice.add(it) }

        val config = PeerConnection.RTCConfiguration(ice).apply {
            // Unified Plan lets addTrack and onTrack work per track rather than per stream.
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
        }

        peer = factory.createPeerConnection(config, peerObserver())
        // Both tracks share stream id "pair" so the far side can group them; a missing track makes
        // that direction receive-only.
        localVideoTrack?.let { peer?.addTrack(it, listOf("pair")) }
        localAudioTrack?.let { peer?.addTrack(it, listOf("pair")) }

        // Only the side flagged as initiator offers; the other waits for an "offer" in
        // handleOffer.
        if (initiator) createOffer()
    }

    private fun peerObserver() = object : PeerConnection.Observer {
        // Each local candidate is sent as soon as it is gathered, in the same JSON shape handleIce
        // reads.
        override fun onIceCandidate(candidate: IceCandidate) {
            send(
                JSONObject()
                    .put("type", "ice")
                    .put("sdpMid", candidate.sdpMid)
                    .put("sdpMLineIndex", candidate.sdpMLineIndex)
                    .put("candidate", candidate.sdp),
            )
        }

        override fun onAddTrack(receiver: RtpReceiver, mediaStreams: Array<out MediaStream>) {
            // Both this and onTrack can report the same track; attachRemoteTrack detaches the old
            // sink first, so repeats are harmless.
            attachRemoteTrack(receiver.track())
        }

        override fun onTrack(transceiver: RtpTransceiver) {
            attachRemoteTrack(transceiver.receiver.track())
        }

        override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) {
            // CONNECTED and COMPLETED both mean media is flowing; other states except FAILED leave
            // the shown state unchanged.
            when (newState) {
                PeerConnection.IceConnectionState.CONNECTED,
                PeerConnection.IceConnectionState.COMPLETED -> emit(PairState.CONNECTED)
                PeerConnection.IceConnectionState.FAILED -> emit(PairState.ERROR)
                else -> {}
            }
        }

        // These callbacks are required by the interface but unused here.
        override fun onSignalingChange(newState: PeerConnection.SignalingState) {}
        override fun onIceConnectionReceivingChange(receiving: Boolean) {}
        override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState) {}
        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) {}
        override fun onAddStream(stream: MediaStream) {}
        override fun onRemoveStream(stream: MediaStream) {}
        override fun onDataChannel(channel: DataChannel) {}
        override fun onRenegotiationNeeded() {}
    }

    private fun attachRemoteTrack(track: MediaStreamTrack?) {
        // Only video needs a renderer, so audio tracks are skipped here.
        val vTrack = track as? VideoTrack ?: return
        remoteVideoTrack?.let { r -> remoteRenderer?.let { r.removeSink(it) } }
        remoteVideoTrack = vTrack
        remoteRenderer?.let { vTrack.addSink(it) }
    }

    private fun createOffer() {
        // The offer is sent only after it is set as the local description, so the far side never
        // gets one this peer rejected.
        peer?.createOffer(object : SimpleSdpObserver() {
            override fun onCreateSuccess(desc: SessionDescription) {
                peer?.setLocalDescription(object : SimpleSdpObserver() {
                    override fun onSetSuccess() {
                        send(JSONObject().put("type", "offer").put("sdp", desc.description))
                    }
                }, desc)
            }
        }, MediaConstraints())
    }

    private fun handleOffer(sdp: String) {
        // An offer with a blank SDP is ignored.
        if (sdp.isBlank()) return
        val desc = SessionDescription(SessionDescription.Type.OFFER, sdp)
        peer?.setRemoteDescription(object : SimpleSdpObserver() {
            override fun onSetSuccess() {
                remoteDescriptionSet = true
                flushIce()
                // The answer can be created only once the remote offer is applied.
                createAnswer()
            }
        }, desc)
    }

    private fun createAnswer() {
        peer?.createAnswer(object : SimpleSdpObserver() {
            override fun onCreateSuccess(desc: SessionDescription) {
                peer?.setLocalDescription(object : SimpleSdpObserver() {
                    override fun onSetSuccess() {
                        send(JSONObject().put("type", "answer").put("sdp", desc.description))
                    }
                }, desc)
            }
        }, MediaConstraints())
    }

    private fun handleAnswer(sdp: String) {
        if (sdp.isBlank()) return
        val desc = SessionDescription(SessionDescription.Type.ANSWER, sdp)
        peer?.setRemoteDescription(object : SimpleSdpObserver() {
            override fun onSetSuccess() {
                remoteDescriptionSet = true
                flushIce()
            }
        }, desc)
    }

    private fun handleIce(msg: JSONObject) {
        // A missing "sdpMLineIndex" reads as 0.
        val candidate = IceCandidate(
            msg.optString("sdpMid"),
            msg.optInt("sdpMLineIndex"),
            msg.optString("candidate"),
        )
        // Candidates that arrive before the remote description are held until it is set.
        synchronized(queuedIce) {
            // Checking the flag and enqueueing under one lock keeps flushIce from clearing the
            // queue between the two.
            if (!remoteDescriptionSet) { queuedIce.add(candidate); return }
        }
        peer?.addIceCandidate(candidate)
    }

    private fun flushIce() {
        val pending = synchronized(queuedIce) {
            // Setting the flag inside the lock means each candidate either lands in the queue
            // before this snapshot or goes straight to the peer.
            remoteDescriptionSet = true
            queuedIce.toList().also { queuedIce.clear() }
        }
        // Candidates are applied outside the lock, in arrival order.
        pending.forEach { peer?.addIceCandidate(it) }
    }

    /**
     * Locks on the controller instance, separate from the queuedIce lock taken below.
     */
    @Synchronized
    private fun closePeer() {
        // The remote sink is detached before the peer that owns the track is disposed.
        remoteVideoTrack?.let { r -> remoteRenderer?.let { r.removeSink(it) } }
        remoteVideoTrack = null
        peer?.close()
        peer?.dispose()
        // With peer null, late SDP or ICE callbacks from the old connection reach a null peer and
        // do nothing.
        peer = null
        synchronized(queuedIce) {
            queuedIce.clear()
            // Candidates for the next match will queue until its remote description is set.
            remoteDescriptionSet = false
        }
    }
}
