/*
 * Stand-in for WebRTC's SdpObserver (org.webrtc), part of the native media engine, which cannot
 * run here. This is a stand-in. It is Java because the app overrides its callbacks both with
 * nullable and with non-null parameter types, which only Java's platform types allow.
 */
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
