/*
 * Builds a full-screen video pairing screen in Compose, with the remote WebRTC video behind
 * everything, a small local preview in the top corner, and status text or call controls layered on
 * top according to the current pairing state. PairVideoScreen owns the state and a remembered
 * PairController, whose callback writes new states back into that state, and disposes the
 * controller when the screen leaves composition. Starting a pair checks camera and microphone
 * permission first and asks for them if either is missing. PairSurface only draws and forwards
 * taps through its callbacks.
 */
package com.talsadex.app

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import org.webrtc.SurfaceViewRenderer

@Composable
fun PairVideoScreen(onAction: (String) -> Unit) {
    val context = LocalContext.current
    // Kept with remember, not rememberSaveable, so both values reset to their defaults whenever
    // the composition is recreated, for example on a configuration change.
    var pairState by remember { mutableStateOf(PairState.IDLE) }
    var muted by remember { mutableStateOf(false) }

    // Created once per composition; the callback assigns pairState, so every state the controller
    // reports triggers a recomposition of the surface.
    val controller = remember {
        PairController(context) { pairState = it }
    }

    // The key is the remembered controller, which never changes, so onDispose runs only when the
    // screen leaves composition and releases the controller exactly then.
    DisposableEffect(controller) {
        onDispose {
            controller.dispose()
        }
    }

    val permissionLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
            val camera = result[Manifest.permission.CAMERA] == true
            val audio = result[Manifest.permission.RECORD_AUDIO] == true
            if (camera && audio) {
                controller.startPairing()
            } else {
                // ERROR makes the surface show the Try again button, which runs the same
                // permission check again.
                pairState = PairState.ERROR
                onAction("Camera and microphone permission are required for Pair")
            }
        }

    // End also sets muted to false, so the next call starts unmuted. Toggling flips muted before
    // calling setMuted, so the controller always receives the new value.
    PairSurface(
        state = pairState,
        muted = muted,
        controller = controller,
        onStartPair = {
            val hasCamera = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
            val hasAudio = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
            if (hasCamera && hasAudio) {
                // With both permissions already granted, the system dialog is skipped. Otherwise
                // the launcher's result callback decides whether to start.
                controller.startPairing()
            } else {
                permissionLauncher.launch(arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO))
            }
        },
        onNext = {
            controller.next()
            onAction("Finding someone new")
        },
        onEnd = {
            controller.end()
            muted = false
        },
        onToggleMute = {
            muted = !muted
            controller.setMuted(muted)
        },
        onFlipCamera = {
            controller.flipCamera()
        }
    )
}

@Composable
private fun PairSurface(
    state: PairState,
    muted: Boolean,
    controller: PairController,
    onStartPair: () -> Unit,
    onNext: () -> Unit,
    onEnd: () -> Unit,
    onToggleMute: () -> Unit,
    onFlipCamera: () -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
    ) {
        // Box draws its children in order, so this remote view goes first and sits beneath the
        // overlay. The factory runs only when the view is created, which attaches the renderer to
        // the controller once.
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { ctx ->
                SurfaceViewRenderer(ctx).also { controller.attachRemoteRenderer(it) }
            }
        )

        // The overlay is hidden while connected, so the remote video is not covered.
        if (state != PairState.CONNECTED) {
            Column(
                modifier = Modifier.align(Alignment.Center),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                if (state == PairState.SEARCHING || state == PairState.CONNECTING) {
                    CircularProgressIndicator(color = Color.White, strokeWidth = 2.dp)
                    Spacer(modifier = Modifier.height(14.dp))
                }
                Text(
                    text = pairStatusText(state),
                    color = Color.White,
                    fontSize = 18.sp
                )
                // The start button appears only in IDLE or ERROR. Both labels call onStartPair.
                if (state == PairState.IDLE || state == PairState.ERROR) {
                    Spacer(modifier = Modifier.height(18.dp))
                    Button(onClick = onStartPair, shape = RoundedCornerShape(24.dp)) {
                        Text(if (state == PairState.ERROR) "Try again" else "Start Pair")
                    }
                }
            }
        }

        // This view is declared after the overlay column, so the local preview is drawn above it
        // in the top-right corner.
        AndroidView(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(12.dp)
                .size(width = 104.dp, height = 142.dp)
                .clip(RoundedCornerShape(16.dp)),
            factory = { ctx ->
                SurfaceViewRenderer(ctx).also { controller.attachLocalRenderer(it) }
            }
        )

        // Call controls appear only when connected. While searching or connecting there is only a
        // Cancel button, which reuses onEnd and so also clears the mute flag.
        if (state == PairState.CONNECTED) {
            Row(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 22.dp)
                    .background(Color(0x99000000), RoundedCornerShape(28.dp))
                    .padding(horizontal = 10.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                FilledTonalButton(onClick = onNext, shape = RoundedCornerShape(20.dp)) {
                    Text("Next")
                }
                FilledTonalButton(onClick = onToggleMute, shape = RoundedCornerShape(20.dp)) {
                    Text(if (muted) "Unmute" else "Mute")
                }
                FilledTonalButton(onClick = onFlipCamera, shape = RoundedCornerShape(20.dp)) {
                    Text("Flip")
                }
                Button(onClick = onEnd, shape = RoundedCornerShape(20.dp)) {
                    Text("End")
                }
            }
        } else if (state == PairState.CONNECTING || state == PairState.SEARCHING) {
            TextButton(
                onClick = onEnd,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 24.dp)
            ) {
                Text("Cancel")
            }
        }

    }
}

/**
 * This when has no else branch, so it must cover every PairState value to compile as an
 * expression. A new state needs a label here.
 */
private fun pairStatusText(state: PairState): String {
    return when (state) {
        PairState.IDLE -> "Ready to pair"
        PairState.CONNECTING -> "Connecting…"
        PairState.SEARCHING -> "Searching for someone…"
        PairState.CONNECTED -> "Connected"
        PairState.ERROR -> "Connection error"
    }
}
