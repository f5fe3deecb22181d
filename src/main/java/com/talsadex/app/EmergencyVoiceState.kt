/*
 * Lists the states a voice call reports to its change listener.
 */
package com.talsadex.app

internal enum class EmergencyVoiceState {
    CONNECTING, WAITING, CONNECTED, DISCONNECTED, ERROR, MIC_REQUIRED
}
