/*
 * Converts one frame file to JPEG off the main thread, checks it with PalmApi.quality, and appends
 * it to the collected samples. Before the last entry of palmStages it only advances step. After
 * that entry it enrolls every sample and resets the capture flow. A failed conversion or quality
 * check leaves the samples and step as they were and shows a retake message. The frame file is
 * deleted and busy cleared on every outcome.
 */
package com.talsadex.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Process one palm frame, add it to the captured samples, and advance to the next pose or enroll after the last one. */
internal class PalmCaptureAction(
    private val pose: String,
    private val current: File,
    private val photos: MutableState<List<PalmSample>>,
    private val error: MutableState<String>,
    private val step: MutableIntState,
    private val status: MutableState<PalmState?>,
    private val enrolling: MutableState<Boolean>,
    private val consent: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
) {
    suspend fun run() {
        try {
            val jpeg = withContext(Dispatchers.Default) { palmPhoto(current) }
            PalmApi.quality(jpeg)
            // The new list is kept in a local so that enroll receives exactly this list, including
            // the current frame.
            val captured = photos.value + PalmSample(pose, jpeg)
            photos.value = captured
            error.value = ""
            // If palmStages had 12 entries, lastIndex would be 11, so steps 0 to 10 advance and
            // the frame taken at step 11 triggers enrollment.
            if (step.intValue < palmStages.lastIndex) {
                step.intValue++
            } else {
                status.value = PalmApi.enroll(captured)
                photos.value = emptyList()
                enrolling.value = false
                step.intValue = 0
                consent.value = false
            }
        } catch (e: Exception) {
            error.value = e.message ?: "Retake palm scan"
        } finally {
            current.delete()
            busy.value = false
        }
    }
}
