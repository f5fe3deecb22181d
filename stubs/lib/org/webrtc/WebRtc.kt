/*
 * Stand-in for WebRTC (org.webrtc: factory, tracks, sources, EglBase, cameras, renderers), whose
 * native media engine, camera and microphone cannot run here. This is a stand-in with no media:
 * sources, tracks, capturers and renderers keep nothing and produce no frames; the camera
 * enumerators report one front and one back camera. The signalling (SDP, ICE) lives in
 * PeerConnection.java.
 */
package org.webrtc

import android.content.Context
import android.view.SurfaceView
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * Each factory, builder and create call here returns an empty object. EglBase.create sets up no
 * EGL context and cannot fail, whereas WebRTC's creates one and throws when EGL is unavailable.
 */
class EglBase private constructor() {
    class Context internal constructor()

    val eglBaseContext = Context()
    fun release() {}

    companion object {
        fun create() = EglBase()
    }
}

class MediaConstraints

class MediaStream private constructor()

class DataChannel private constructor()

class SessionDescription(@JvmField val type: Type, @JvmField val description: String) {
    enum class Type { OFFER, ANSWER }
}

class IceCandidate(@JvmField val sdpMid: String, @JvmField val sdpMLineIndex: Int, @JvmField val sdp: String)

interface VideoSink

open class MediaStreamTrack(private val id: String, private val kind: String) {
    fun id() = id
    fun kind() = kind
    /**
     * Always true here, and nothing is muted. WebRTC returns the native result of enabling or
     * disabling the track.
     */
    fun setEnabled(enable: Boolean) = true
    fun dispose() {}
}

class VideoTrack(id: String) : MediaStreamTrack(id, "video") {
    fun addSink(sink: VideoSink) {}
    fun removeSink(sink: VideoSink) {}
}

class AudioTrack(id: String) : MediaStreamTrack(id, "audio")

class RtpReceiver(private val track: MediaStreamTrack?) {
    fun track() = track
}

class RtpTransceiver(val receiver: RtpReceiver)

interface CapturerObserver

class VideoSource internal constructor() {
    val capturerObserver = object : CapturerObserver {}
    fun dispose() {}
}

class AudioSource internal constructor() {
    fun dispose() {}
}

class DefaultVideoEncoderFactory(eglContext: EglBase.Context, enableIntelVp8Encoder: Boolean, enableH264HighProfile: Boolean)

class DefaultVideoDecoderFactory(eglContext: EglBase.Context)

class PeerConnectionFactory private constructor() {
    class InitializationOptions private constructor() {
        class Builder internal constructor() {
            fun createInitializationOptions() = InitializationOptions()
        }

        companion object {
            fun builder(context: Context) = Builder()
        }
    }

    class Builder internal constructor() {
        fun setVideoEncoderFactory(factory: DefaultVideoEncoderFactory) = this
        fun setVideoDecoderFactory(factory: DefaultVideoDecoderFactory) = this
        fun setAudioDeviceModule(module: JavaAudioDeviceModule) = this
        fun createPeerConnectionFactory() = PeerConnectionFactory()
    }

    fun createVideoSource(isScreencast: Boolean) = VideoSource()
    fun createVideoTrack(id: String, source: VideoSource) = VideoTrack(id)
    fun createAudioSource(constraints: MediaConstraints) = AudioSource()
    fun createAudioTrack(id: String, source: AudioSource?) = AudioTrack(id)
    fun createPeerConnection(configuration: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer) =
        PeerConnection(observer)
    fun dispose() {}

    companion object {
        fun initialize(options: InitializationOptions) {}
        fun builder() = Builder()
    }
}

class SurfaceTextureHelper private constructor() {
    fun dispose() {}

    companion object {
        /**
         * Never null here. WebRTC's create returns null when setting up the helper fails.
         */
        fun create(threadName: String, sharedContext: EglBase.Context): SurfaceTextureHelper? = SurfaceTextureHelper()
    }
}

class CameraVideoCapturer internal constructor() {
    interface CameraEventsHandler
    interface CameraSwitchHandler

    fun initialize(surfaceTextureHelper: SurfaceTextureHelper?, context: Context, capturerObserver: CapturerObserver) {}
    fun startCapture(width: Int, height: Int, framerate: Int) {}
    fun stopCapture() {}
    fun switchCamera(switchEventsHandler: CameraSwitchHandler?) {}
    fun dispose() {}
}

interface CameraEnumerator {
    val deviceNames: Array<String>
    fun isFrontFacing(deviceName: String): Boolean
    fun createCapturer(deviceName: String, eventsHandler: CameraVideoCapturer.CameraEventsHandler?): CameraVideoCapturer?
}

private object StandInCameras : CameraEnumerator {
    override val deviceNames = arrayOf("front", "back")
    override fun isFrontFacing(deviceName: String) = deviceName == "front"
    override fun createCapturer(deviceName: String, eventsHandler: CameraVideoCapturer.CameraEventsHandler?) =
        CameraVideoCapturer()
}

class Camera2Enumerator(context: Context) : CameraEnumerator by StandInCameras {
    companion object {
        /**
         * Always true here. WebRTC returns true only when every camera on the device supports
         * Camera2 above the legacy level.
         */
        fun isSupported(context: Context) = true
    }
}

class Camera1Enumerator(captureToTexture: Boolean) : CameraEnumerator by StandInCameras

class RendererCommon private constructor() {
    interface RendererEvents
}

class SurfaceViewRenderer(context: Context) : SurfaceView(context), VideoSink {
    fun init(sharedContext: EglBase.Context, rendererEvents: RendererCommon.RendererEvents?) {}
    fun setMirror(mirror: Boolean) {}
    fun setEnableHardwareScaler(enabled: Boolean) {}
    fun release() {}
}
