/*
 * Closes the face detector when the owning DisposableEffect leaves composition or restarts.
 */
package com.talsadex.app

import androidx.compose.runtime.DisposableEffectResult
import com.google.mlkit.vision.face.FaceDetector

class TalsadexFaceScanDisposable(
    private val detector: FaceDetector,
) : DisposableEffectResult {
    override fun dispose() { detector.close() }
}
