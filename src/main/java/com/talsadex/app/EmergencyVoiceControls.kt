/*
 * Runs the voice part of an SOS call. A remembered EmergencyVoiceController reports each state
 * change through a callback into Compose state, and the label and buttons are chosen from that
 * state. The controller, state and mute flag are all keyed on callId, so a new call id brings a
 * fresh controller and the previous one is disposed. Starting needs RECORD_AUDIO: when it is
 * already granted the controller starts at once; otherwise the permission launcher asks, and a
 * refusal shows MIC_REQUIRED.
 */
package com.talsadex.app

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat

/**
 * Voice with the dispatcher for one SOS call over EmergencyVoiceController. The call starts only on
 * a tap and only with the microphone permission; leaving the screen hangs up.
 */
@Composable
internal fun EmergencyVoiceControls(callId: String) {
    val context = LocalContext.current
    // null until the caller starts voice for this call.
    var state by remember(callId) { mutableStateOf<EmergencyVoiceState?>(null) }
    var muted by remember(callId) { mutableStateOf(false) }
    // The callback writes every state the controller reports into state, which redraws the label
    // and picks the buttons.
    val controller = remember(callId) { EmergencyVoiceController(context, callId) { state = it } }
    // Keyed on the controller, so dispose runs both when the composable leaves and when a new
    // callId replaces the controller.
    DisposableEffect(controller) { onDispose { controller.dispose() } }
    val microphone = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) controller.start() else state = EmergencyVoiceState.MIC_REQUIRED
    }
    // The controller and the launcher above are created before this check, so they exist even for
    // a blank callId; only the drawing is skipped.
    if (callId.isBlank()) return
    Text(
        when (state) {
            null -> "Voice: talk to the dispatcher"
            EmergencyVoiceState.CONNECTING -> "Voice: connecting…"
            EmergencyVoiceState.WAITING -> "Voice: waiting for a dispatcher to answer"
            EmergencyVoiceState.CONNECTED -> "Voice: connected to the dispatcher"
            EmergencyVoiceState.DISCONNECTED -> "Voice: call ended"
            EmergencyVoiceState.ERROR -> "Voice: link failed"
            EmergencyVoiceState.MIC_REQUIRED -> "Voice: microphone permission is needed"
        },
        color = if (state == EmergencyVoiceState.ERROR || state == EmergencyVoiceState.MIC_REQUIRED) Color(0xFFB91C1C) else Color(0xFF102A5C),
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
    )
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        // CONNECTING, WAITING and CONNECTED count as live and show Mute and Hang up. Null,
        // DISCONNECTED, ERROR and MIC_REQUIRED show the start button, so a call that ended or
        // failed can be started again.
        val live = state == EmergencyVoiceState.CONNECTING || state == EmergencyVoiceState.WAITING || state == EmergencyVoiceState.CONNECTED
        if (live) {
            // The flag is flipped first and the new value is passed on, so the controller gets the
            // same value the button label now shows.
            OutlinedButton(onClick = { muted = !muted; controller.setMuted(muted) }) { Text(if (muted) "Unmute" else "Mute") }
            OutlinedButton(onClick = { controller.hangup() }) { Text("Hang up") }
        } else {
            OutlinedButton(onClick = {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) controller.start()
                else microphone.launch(Manifest.permission.RECORD_AUDIO)
            }) { Text(if (state == null) "Start voice call" else "Call again") }
        }
    }
}
