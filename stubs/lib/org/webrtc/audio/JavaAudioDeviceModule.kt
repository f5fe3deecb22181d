/*
 * Stand-in for WebRTC's JavaAudioDeviceModule (org.webrtc.audio), which drives the microphone and
 * speaker through the native media engine and cannot run here. This is a stand-in: it plays and
 * records nothing.
 */
package org.webrtc.audio

import android.content.Context

class JavaAudioDeviceModule private constructor() {
    class Builder internal constructor() {
        fun createAudioDeviceModule() = JavaAudioDeviceModule()
    }

    fun release() {}

    companion object {
        fun builder(context: Context) = Builder()
    }
}
