/*
 * Runs a twelve-step palm enrollment through the system camera, checking and encoding each photo
 * before the full set is committed, and shows enrollment status with enrol, re-enrol and delete
 * controls. The composable keeps the whole flow in remembered Compose state. A capture click goes
 * through capture, which either opens the camera or asks for camera permission first. openCamera
 * stores the target cache file in pendingPhoto before it launches the TakePicture contract. The
 * result callback reads that file, runs palmPhoto off the main thread, has the server check its
 * quality, saves the sample for the current stage, and then either moves to the next step or,
 * after the twelfth, enrols every sample and shows the returned status.
 */
package com.talsadex.app

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PanTool
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID
import kotlin.math.max
import kotlin.math.min

/**
 * Stage names in capture order, one per step index 0 to 11. The composable treats index 11 as the
 * last capture and shows "of 12", so the list length must stay at twelve.
 */
internal val palmStages = listOf(
    "LEFT_STRAIGHT_1", "LEFT_STRAIGHT_2",
    "LEFT_ANGLE_1", "LEFT_ANGLE_2", "LEFT_DISTANCE_1", "LEFT_DISTANCE_2",
    "RIGHT_STRAIGHT_1", "RIGHT_STRAIGHT_2",
    "RIGHT_ANGLE_1", "RIGHT_ANGLE_2", "RIGHT_DISTANCE_1", "RIGHT_DISTANCE_2",
)

/**
 * Text shown for each step, found by the same index as palmStages, so each entry must stay at the
 * same position as its stage.
 */
private val palmInstructions = listOf(
    "Left palm · straight", "Left palm · shift", "Left palm · angle left", "Left palm · angle right",
    "Left palm · closer", "Left palm · farther", "Right palm · straight", "Right palm · shift",
    "Right palm · angle left", "Right palm · angle right", "Right palm · closer", "Right palm · farther",
)

/**
 * Turns a camera file into a Base64 JPEG string, or throws with a message fit to show the user. It
 * reads only the bounds first, so dimensions are checked without decoding pixels. It then decodes
 * a downsampled bitmap, rejects images that are too dark, too bright or too flat by their sampled
 * luma, re-encodes at JPEG quality 68 and checks the byte size. require throws
 * IllegalArgumentException, and the caller shows that message as the error text.
 */
internal fun palmPhoto(file: File): String {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(file.absolutePath, bounds)
    require(bounds.outWidth >= 480 && bounds.outHeight >= 480) { "Retake at higher camera resolution" }
    require(
        bounds.outWidth <= 8192 &&
            bounds.outHeight <= 8192,
    ) { "Image dimensions out of range" }
    // Downsample by powers of two while the long side exceeds 1280 and the short side stays at least 480
    var scale = 1
    // Example: a 4000x3000 image gives scale 2 (4000 > 1280 and 1500 ≥ 480), then scale 4 (2000 >
    // 1280 and 750 ≥ 480), then stops because 1000 ≤ 1280, so it decodes near 1000x750. For
    // 1920x1080 it stops at scale 2, near 960x540.
    while (max(bounds.outWidth, bounds.outHeight) / scale > 1280 && min(bounds.outWidth, bounds.outHeight) / (scale * 2) >= 480) scale *= 2
    // decodeFile returns null for unreadable data, which is turned into an IllegalStateException
    // by error.
    val bitmap = BitmapFactory.decodeFile(file.absolutePath, BitmapFactory.Options().apply { inSampleSize = scale })
        ?: error("Cannot read camera image")
    // The finally block recycles the bitmap on both the success path and every require failure, so
    // its pixel memory is freed before the exception reaches the caller.
    try {
        // Sample a roughly 20x20 grid of luma values to check brightness and contrast
        var sum = 0.0
        var sumSquares = 0.0
        var count = 0
        // maxOf keeps the step at 1 or more, because a step of 0 makes the Kotlin range throw. A
        // width of 1000 gives a step of 50 and 20 columns. A width that does not divide evenly can
        // give 21.
        for (y in 0 until bitmap.height step maxOf(1, bitmap.height / 20)) {
            for (x in 0 until bitmap.width step maxOf(1, bitmap.width / 20)) {
                val pixel = bitmap.getPixel(x, y)
                // A weighted RGB sum divided by 1000, so luma stays in the 0 to 255 range.
                val luma = (android.graphics.Color.red(pixel) * 299 + android.graphics.Color.green(pixel) * 587 + android.graphics.Color.blue(pixel) * 114) / 1000.0
                sum += luma
                sumSquares += luma * luma
                count += 1
            }
        }
        val mean = sum / count
        // The variance is the mean of squares minus the square of the mean. It must exceed 90,
        // which means a standard deviation above about 9.5 luma levels. A mean of 20 fails even
        // with strong contrast, and a uniform grey at 128 fails with a variance near 0.
        require(mean in 32.0..223.0 && ((sumSquares / count) - mean * mean) > 90.0) { "Improve palm lighting and retake" }
        // use closes the stream after toByteArray has copied the compressed bytes.
        val bytes = ByteArrayOutputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 68, it); it.toByteArray() }
        // Accepts 12,000 to 650,000 bytes inclusive. Anything outside that range is rejected with
        // a retake message.
        require(bytes.size in 12_000..650_000) { "Image quality is insufficient; retake" }
        // NO_WRAP gives one line with no newline characters.
        return Base64.encodeToString(bytes, Base64.NO_WRAP)
    } finally {
        bitmap.recycle()
    }
}

@Composable
fun CitizenPalmIdentityCard(allowEnrollment: Boolean = true) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Null until the first status load succeeds. Every enrolled check uses == true, so null reads
    // as not enrolled.
    val status = remember { mutableStateOf<PalmState?>(null) }
    val loading = remember { mutableStateOf(true) }
    val enrolling = remember { mutableStateOf(false) }
    val consent = remember { mutableStateOf(false) }
    val step = remember { mutableIntStateOf(0) }
    val photos = remember { mutableStateOf<List<PalmSample>>(emptyList()) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    // The file the camera is writing to, kept so the result callback can find it, since
    // TakePicture only returns a Boolean.
    val pendingPhoto = remember { mutableStateOf<File?>(null) }
    val confirmDeletePalm = remember { mutableStateOf(false) }
    val owner = CitizenAccountSession.currentUsername()
    // Keyed on the username, so the status reloads whenever the signed-in account changes. A
    // failure leaves the earlier status in place and shows the error text.
    LaunchedEffect(owner) {
        loading.value = true
        runCatching { PalmApi.status() }
            .onSuccess { status.value = it; error.value = "" }
            .onFailure { if (it is CancellationException) throw it; error.value = it.message ?: "Palm status unavailable" }
        loading.value = false
    }
    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { captured ->
        val file = pendingPhoto.value
        // Cleared at once so a later result or a cancel does not reuse or delete the same file a
        // second time.
        pendingPhoto.value = null
        if (file == null) return@rememberLauncherForActivityResult
        if (!captured) {
            file.delete()
            error.value = "Capture cancelled"
            return@rememberLauncherForActivityResult
        }
        busy.value = true
        // Read before the coroutine starts, so the sample is tagged with the step that was showing
        // when the photo was taken.
        val currentStage = palmStages[step.intValue]
        // The frame is checked, kept and the flow advanced (or enrolled after the last pose) by
        // PalmCaptureAction, which also deletes the file and clears busy.
        scope.launch { PalmCaptureAction(currentStage, file, photos, error, step, status, enrolling, consent, busy).run() }
    }
    // When permission is granted, the flow goes straight on to the camera, so one tap covers both
    // the permission request and the capture.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) openCamera(context, takePicture, busy, pendingPhoto, error) else { error.value = "Camera permission required for enrollment" }
    }
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = Color.White, border = BorderStroke(1.dp, Color(0xFFE4E7EC))) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.PanTool, null, tint = Color(0xFF0B57D0))
                Text("Palm biometrics", fontWeight = FontWeight.Bold, fontSize = 17.sp)
            }
            if (loading.value) CircularProgressIndicator(Modifier.size(24.dp))
            else if (enrolling.value && allowEnrollment) {
                Text("Capture ${step.intValue + 1} of 12", fontWeight = FontWeight.SemiBold)
                // Progress counts finished captures, so it shows 0 on the first capture and 11/12
                // on the last.
                LinearProgressIndicator(progress = { step.intValue / 12f }, modifier = Modifier.fillMaxWidth())
                Text(palmInstructions[step.intValue], fontWeight = FontWeight.Medium, fontSize = 15.sp)
                Text("Show your full open palm. Follow the angle and distance instructions.", color = Color(0xFF647084), fontSize = 12.sp)
                if (step.intValue == 0) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checked = consent.value, onCheckedChange = { consent.value = it })
                        Text("I consent to Citizen palm biometric enrollment.", fontSize = 12.sp)
                    }
                }
                // Consent is only needed before the first capture. After step 0 the button depends
                // only on busy.
                Button(onClick = { capture(context, permission, takePicture, busy, pendingPhoto, error) }, Modifier.fillMaxWidth(), enabled = !busy.value && (step.intValue > 0 || consent.value)) {
                    if (busy.value) CircularProgressIndicator(Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp) else Text("Capture ${step.intValue + 1}/12")
                }
                // Resets every part of the flow and deletes any photo file still waiting for a
                // result. It is disabled while a photo is being processed.
                OutlinedButton(onClick = {
                    enrolling.value = false; photos.value = emptyList(); step.intValue = 0; consent.value = false; pendingPhoto.value?.delete(); pendingPhoto.value = null
                }, enabled = !busy.value) { Text("Cancel") }
            } else {
                Text(if (status.value?.enrolled == true) "12 scans captured · Not yet verified" else "Not enrolled", color = Color(0xFF647084), fontSize = 13.sp)
                Text("Six scans per hand. Stored under Citizen Identity. Payment stays disabled pending independent verification.", color = Color(0xFF647084), fontSize = 12.sp)
                if (allowEnrollment) {
                // Consent is cleared here, so every new enrollment asks for it again.
                Button(onClick = { enrolling.value = true; photos.value = emptyList(); step.intValue = 0; consent.value = false; error.value = "" }, Modifier.fillMaxWidth()) {
                    Text(if (status.value?.enrolled == true) "Re-enrol palm" else "Enrol palm")
                }
                if ((status.value?.enrolled == true)) {
                    if (confirmDeletePalm.value) {
                        Text("Delete stored palm captures?", fontSize = 12.sp)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            OutlinedButton(onClick = { confirmDeletePalm.value = false }) { Text("Cancel") }
                            Button(
                                onClick = {
                                    scope.launch {
                                        busy.value = true
                                        // The value returned by the deletion becomes the new
                                        // status. The confirmation stays open if the deletion
                                        // fails.
                                        runCatching { PalmApi.remove() }
                                            .onSuccess { status.value = it; confirmDeletePalm.value = false; error.value = "" }
                                            .onFailure { error.value = it.message ?: "Palm deletion failed" }
                                        busy.value = false
                                    }
                                },
                                enabled = !busy.value,
                            ) { Text("Delete") }
                        }
                    } else {
                        TextButton(onClick = { confirmDeletePalm.value = true }) { Text("Delete palm") }
                    }
                }
                }
            }
            // Shown below whichever branch is active, so errors from status loading, capture and
            // deletion all show up here.
            if (error.value.isNotBlank()) Text(error.value, color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
        }
    }
}

/**
 * Opens the camera directly when CAMERA is already granted. Otherwise it starts the permission
 * request, and that launcher's callback continues to openCamera.
 */
private fun capture(
    context: Context,
    permission: ManagedActivityResultLauncher<String, Boolean>,
    capture: ManagedActivityResultLauncher<Uri, Boolean>,
    busy: MutableState<Boolean>,
    pending: MutableState<File?>,
    error: MutableState<String>,
) {
    if (context.checkSelfPermission(android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
        openCamera(context, capture, busy, pending, error)
    } else {
        permission.launch(android.Manifest.permission.CAMERA)
    }
}

private fun openCamera(
    context: Context,
    capture: ManagedActivityResultLauncher<Uri, Boolean>,
    busy: MutableState<Boolean>,
    pending: MutableState<File?>,
    error: MutableState<String>,
) {
    // Does nothing while a photo is still being processed, so pendingPhoto cannot be replaced
    // under an unfinished capture.
    if (busy.value) return
    try {
        val folder = File(context.cacheDir, "citizen-palm").apply { mkdirs() }
        // A random UUID gives each capture its own file name, so files from earlier attempts are
        // never overwritten.
        val file = File(folder, "scan-${UUID.randomUUID()}.jpg")
        // Set before launch, so the result callback can find the file even when the camera returns
        // without a photo.
        pending.value = file
        // The authority must match a FileProvider declared for this package and path. If it does
        // not, getUriForFile throws, and the catch below shows that message.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.palm-files", file)
        capture.launch(uri)
    } catch (e: Exception) {
        error.value = e.message ?: "Camera unavailable"
    }
}
