/*
 * Guides the user through a series of still photos, one for each FaceScanStage. Each photo is
 * checked by an on-device ML Kit face detector for a single face that is large enough and held in
 * the pose the stage asks for. The accepted photos are sent as JPEG samples to TalsadexFaceIdApi
 * to enroll or verify. TalsadexFaceScan keeps the stage index, samples and first turn signs as
 * Compose state; each accepted photo advances the index, the last one triggers the API call, and a
 * failed call resets the scan to its first stage. TalsadexFaceIdGate loads the enrollment status
 * and opens the scan to unlock the app, while TalsadexFaceIdSettingsCard shows the status and
 * opens the scan in enroll mode; while the scan is open, it replaces the caller's own layout.
 */
package com.talsadex.app

import android.graphics.Bitmap
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Face
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetectorOptions
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.sign

/**
 * Compresses the photo to JPEG at quality 88 and returns it as one Base64 line, since NO_WRAP
 * leaves out line breaks; this string is what each TalsadexFaceSample carries.
 */
private fun bitmapBase64(bitmap: Bitmap): String {
    val output = ByteArrayOutputStream()
    bitmap.compress(Bitmap.CompressFormat.JPEG, 88, output)
    return Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP)
}

/**
 * Checks yaw (headEulerAngleY, a side turn) and pitch (headEulerAngleX, a tilt up or down) against
 * the stage and returns whether the pose passes, paired with the hint to show if it doesn't. An
 * "other" stage needs the same angle as its "one" stage but with the opposite sign, so it can
 * never pass while the stored sign is null. Example: SIDE_ONE at yaw 25 stores sign 1.0, so yaw 20
 * then fails SIDE_OTHER and yaw -20 passes. A yaw between 13 and 18 degrees counts as neither
 * centered nor turned.
 */
private fun Face.poseValid(stage: FaceScanStage, firstYawSign: Float?, firstPitchSign: Float?): Pair<Boolean, String> {
    val yaw = headEulerAngleY
    val pitch = headEulerAngleX
    return when (stage) {
        FaceScanStage.CENTER -> (abs(yaw) <= 13f && abs(pitch) <= 13f) to "Face the camera directly."
        FaceScanStage.SIDE_ONE -> (abs(yaw) >= 18f) to "Turn farther to one side."
        FaceScanStage.SIDE_OTHER -> (abs(yaw) >= 18f && firstYawSign != null && sign(yaw) != firstYawSign) to "Turn your face to the opposite side."
        FaceScanStage.VERTICAL_ONE -> (abs(pitch) >= 12f) to "Tilt your face farther up or down."
        FaceScanStage.VERTICAL_OTHER -> (abs(pitch) >= 12f && firstPitchSign != null && sign(pitch) != firstPitchSign) to "Tilt your face the opposite way."
    }
}

/**
 * Runs one capture per stage and then calls the API. A mode of exactly "ENROLL" enrolls and passes
 * null to onSuccess; any other mode verifies for the given purpose and passes on the result of
 * verify.
 */
@Composable
fun TalsadexFaceScan(
    mode: String,
    purpose: String,
    onSuccess: (String?) -> Unit,
    onCancel: () -> Unit
) {
    val scope = rememberCoroutineScope()
    // Stages are captured in enum order, which must put SIDE_ONE before SIDE_OTHER and
    // VERTICAL_ONE before VERTICAL_OTHER, because the first sign is stored only during the "one"
    // stage.
    val stages = remember { FaceScanStage.entries }
    var stageIndex by remember { mutableIntStateOf(0) }
    var samples by remember { mutableStateOf<List<TalsadexFaceSample>>(emptyList()) }
    var firstYawSign by remember { mutableStateOf<Float?>(null) }
    var firstPitchSign by remember { mutableStateOf<Float?>(null) }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    // Built once per composition; the detector skips faces smaller than 0.18 of the image, and the
    // accurate mode is slower than the fast one.
    val detector = remember {
        FaceDetection.getClient(
            FaceDetectorOptions.Builder()
                .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE)
                .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)
                .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
                .setMinFaceSize(0.18f)
                .build()
        )
    }
    // Keyed on the remembered detector, so it is closed only when the scan leaves composition.
    DisposableEffect(detector) { onDispose { detector.close() } }

    // Sends the full sample list; busy keeps both buttons disabled until the call ends either way.
    fun complete(nextSamples: List<TalsadexFaceSample>) {
        busy = true
        scope.launch {
            runCatching {
                if (mode == "ENROLL") {
                    TalsadexFaceIdApi.enroll(nextSamples)
                    null
                } else {
                    TalsadexFaceIdApi.verify(nextSamples, purpose)
                }
            }.onSuccess {
                busy = false
                onSuccess(it)
            }.onFailure {
                busy = false
                message = it.message ?: "TALSADEX Face ID failed"
                stageIndex = 0
                samples = emptyList()
                firstYawSign = null
                firstPitchSign = null
            }
        }
    }

    // TakePicturePreview returns a small preview bitmap, or null if the user backs out of the
    // camera.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap ->
        if (bitmap == null) {
            message = "Face capture was cancelled."
            return@rememberLauncherForActivityResult
        }
        busy = true
        message = "Checking face position…"
        // Rotation 0 treats the bitmap as already upright.
        detector.process(InputImage.fromBitmap(bitmap, 0))
            .addOnSuccessListener { faces ->
                busy = false
                // Both no face and more than one face are rejected without changing the stage.
                if (faces.size != 1) {
                    message = "Exactly one face must be visible."
                    return@addOnSuccessListener
                }
                val face = faces.first()
                // Share of the photo covered by the detected face.
                val area = face.boundingBox.width().toFloat() * face.boundingBox.height() / (bitmap.width * bitmap.height).coerceAtLeast(1)
                // Example: a 300×400 box in a 1000×1000 photo covers 0.12 and passes, while
                // 250×300 covers 0.075 and is rejected; coerceAtLeast(1) keeps a zero-sized bitmap
                // from dividing by zero.
                if (area < 0.08f) {
                    message = "Move closer so your face fills more of the frame."
                    return@addOnSuccessListener
                }
                val stage = stages[stageIndex]
                val (valid, hint) = face.poseValid(stage, firstYawSign, firstPitchSign)
                if (!valid) {
                    message = hint
                    return@addOnSuccessListener
                }
                // The sign is stored only after the pose passes, so a rejected photo never sets
                // the direction the later stage must oppose.
                if (stage == FaceScanStage.SIDE_ONE) firstYawSign = sign(face.headEulerAngleY)
                if (stage == FaceScanStage.VERTICAL_ONE) firstPitchSign = sign(face.headEulerAngleX)
                // Samples are appended in stage order, each labelled with its stage's serverPose.
                samples = samples + TalsadexFaceSample(stage.serverPose, bitmapBase64(bitmap))
                message = "Captured"
                // Reads samples after the reassignment above, so the final photo is included;
                // busy, cleared earlier in this listener, goes back to true inside complete.
                if (stageIndex == stages.lastIndex) {
                    complete(samples)
                } else {
                    stageIndex++
                }
            }
            .addOnFailureListener {
                busy = false
                message = it.message ?: "Could not inspect face."
            }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 24.dp, vertical = 28.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Surface(shape = RoundedCornerShape(24.dp), color = Color(0xFF111111), modifier = Modifier.size(72.dp)) {
            Box(contentAlignment = Alignment.Center) {
                Icon(Icons.Filled.Face, contentDescription = "Face ID", tint = Color.White, modifier = Modifier.size(40.dp))
            }
        }
        Spacer(Modifier.height(18.dp))
        Text(if (mode == "ENROLL") "Enroll TALSADEX Face ID" else "TALSADEX Face ID", fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        Text(if (mode == "ENROLL") "One TALSADEX face credential for this account." else "Verify with your enrolled TALSADEX face.", fontSize = 12.sp, color = Color(0xFF667085))
        Spacer(Modifier.height(24.dp))
        // Counts the current step as done, so with five stages the bar shows 0.2 at the first
        // step; the lambda form lets the bar read stageIndex when it draws.
        val progress = { ((stageIndex + 1).toFloat() / stages.size).coerceIn(0f, 1f) }
        LinearProgressIndicator(progress = progress, modifier = Modifier.fillMaxWidth())
        Spacer(Modifier.height(18.dp))
        Text("Step ${stageIndex + 1} of ${stages.size}", fontSize = 12.sp, color = Color(0xFF667085))
        Text(stages[stageIndex].instruction, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(8.dp))
        Text("Use the front camera. Keep only your face in frame.", fontSize = 12.sp, color = Color(0xFF667085))
        message?.let {
            Spacer(Modifier.height(12.dp))
            // Only the exact text "Captured" is shown in green; every other message, including
            // "Checking face position…", uses the error color.
            Text(it, fontSize = 12.sp, color = if (it == "Captured") Color(0xFF039855) else MaterialTheme.colorScheme.error)
        }
        Spacer(Modifier.height(24.dp))
        Button(
            onClick = { launcher.launch(null) },
            enabled = !busy,
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp)
        ) {
            if (busy) {
                CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp, color = Color.White)
            } else {
                Text("Capture ${stageIndex + 1} of ${stages.size}")
            }
        }
        TextButton(onClick = onCancel, enabled = !busy) { Text("Cancel") }
    }
}

/**
 * Lock screen for the signed-in account: it loads the Face ID status, then opens the scan in
 * verify mode if the account is enrolled, or in enroll mode if not, and calls onUnlocked after a
 * successful scan.
 */
@Composable
fun TalsadexFaceIdGate(onUnlocked: () -> Unit, onUseAnotherAccount: () -> Unit) {
    val scope = rememberCoroutineScope()
    var status by remember { mutableStateOf<TalsadexFaceIdStatus?>(null) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var showScan by remember { mutableStateOf(false) }
    var scanMode by remember { mutableStateOf("VERIFY") }

    // Reloading keeps the previous status on failure, so the main button can stay enabled beside
    // the error and Retry.
    fun loadStatus() {
        loading = true
        error = null
        scope.launch {
            runCatching { TalsadexFaceIdApi.status() }.onSuccess {
                status = it
            }.onFailure {
                error = it.message ?: "Could not load TALSADEX Face ID"
            }
            loading = false
        }
    }

    LaunchedEffect(Unit) { loadStatus() }
    // Returning early shows only the scan; this composable's remembered state survives, so
    // cancelling returns to the same gate.
    if (showScan) {
        TalsadexFaceScan(
            mode = scanMode,
            purpose = "APP_UNLOCK",
            onSuccess = { showScan = false; onUnlocked() },
            onCancel = { showScan = false }
        )
        return
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(28.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Surface(shape = RoundedCornerShape(24.dp), color = Color(0xFF111111), modifier = Modifier.size(72.dp)) {
            Box(contentAlignment = Alignment.Center) {
                Icon(Icons.Filled.Face, contentDescription = "Face ID", tint = Color.White, modifier = Modifier.size(40.dp))
            }
        }
        Spacer(Modifier.height(20.dp))
        // A blank display name falls back to "Talsadex".
        Text(CitizenAccountSession.displayName.ifBlank { "Talsadex" }, fontSize = 23.sp, fontWeight = FontWeight.Bold)
        Text(CitizenAccountSession.username, color = Color(0xFF6B7280), fontSize = 13.sp)
        Spacer(Modifier.height(8.dp))
        Text("TALSADEX Face ID", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        if (loading) {
            Spacer(Modifier.height(20.dp))
            CircularProgressIndicator()
        } else {
            error?.let {
                Spacer(Modifier.height(12.dp))
                Text(it, color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
            }
            Spacer(Modifier.height(22.dp))
            // A null status (still loading or failed) counts as not enrolled, but the button stays
            // disabled until a status has loaded.
            val enrolled = status?.enrolled == true
            Button(
                onClick = {
                    scanMode = if (enrolled) "VERIFY" else "ENROLL"
                    showScan = true
                },
                enabled = status != null,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp)
            ) {
                Text(if (enrolled) "Scan to unlock" else "Enroll face")
            }
            // Retry appears only after a failed load and runs the same load as the first launch.
            if (error != null) {
                OutlinedButton(onClick = { loadStatus() }, modifier = Modifier.fillMaxWidth()) { Text("Retry") }
            }
        }
        TextButton(onClick = onUseAnotherAccount) { Text("Use another account") }
    }
}

/**
 * Settings card that shows enrollment state and always opens the scan in enroll mode, for both a
 * first enrollment and a re-enrollment.
 */
@Composable
fun TalsadexFaceIdSettingsCard() {
    val scope = rememberCoroutineScope()
    var status by remember { mutableStateOf<TalsadexFaceIdStatus?>(null) }
    var scanning by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }

    // Unlike the gate, this sets no loading flag; on failure status keeps its last value, and a
    // failure with no message sets the message to null and shows nothing.
    fun refresh() = scope.launch {
        runCatching { TalsadexFaceIdApi.status() }.onSuccess {
            status = it
        }.onFailure {
            message = it.message
        }
    }
    LaunchedEffect(Unit) { refresh() }
    if (scanning) {
        // The value passed to onSuccess is ignored here, since enrollment passes null; the card
        // reloads the status so the enrolled text updates.
        TalsadexFaceScan(
            mode = "ENROLL",
            purpose = "SELF_VERIFICATION",
            onSuccess = {
                scanning = false
                message = "TALSADEX Face ID enrolled"
                refresh()
            },
            onCancel = { scanning = false }
        )
        return
    }

    Surface(
        shape = RoundedCornerShape(16.dp),
        color = Color.White,
        border = BorderStroke(1.dp, Color(0xFFE4E7EC)),
        modifier = Modifier.fillMaxWidth()
    ) {
        Column(Modifier.padding(14.dp)) {
            Text("TALSADEX Face ID", fontWeight = FontWeight.Bold)
            val enrolled = status?.enrolled == true
            // verificationState is shown as the status returns it, and only when enrolled is true.
            Text(
                if (enrolled) "Enrolled · ${status?.verificationState}" else "Not enrolled",
                fontSize = 12.sp,
                color = Color(0xFF667085)
            )
            Spacer(Modifier.height(10.dp))
            Button(
                onClick = { scanning = true },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(if (status?.enrolled == true) "Re-enroll face" else "Enroll face")
            }
            message?.let { Text(it, modifier = Modifier.padding(top = 8.dp), fontSize = 11.sp, color = Color(0xFF667085)) }
        }
    }
}
