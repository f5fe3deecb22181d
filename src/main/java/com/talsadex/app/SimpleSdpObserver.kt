/*
 * Implements each WebRTC SdpObserver callback as a no-op, so open subclasses override only what
 * they need.
 */
package com.talsadex.app

import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

internal open class SimpleSdpObserver : SdpObserver {
    override fun onCreateSuccess(desc: SessionDescription) = Unit
    override fun onSetSuccess() = Unit
    /**
     * Failures are dropped silently unless a subclass overrides these.
     */
    override fun onCreateFailure(error: String) = Unit
    override fun onSetFailure(error: String) = Unit
}
