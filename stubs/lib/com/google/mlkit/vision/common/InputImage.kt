/*
 * Stand-in for ML Kit's InputImage (com.google.mlkit.vision.common), which is not served here.
 * This is a stand-in: it only carries the picture to the stand-in face detector.
 */
package com.google.mlkit.vision.common

import android.graphics.Bitmap

class InputImage private constructor(internal val bitmap: Bitmap) {
    companion object {
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int) = InputImage(bitmap)
    }
}
