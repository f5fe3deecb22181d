/*
 * Stand-in for ML Kit face detection (com.google.mlkit.vision.face), which is not served here.
 * This is a stand-in, not a face detector: process() computes its answer plainly from the picture.
 * The background is the colour of the top-left pixel. A blank picture (every pixel that colour)
 * has no face; otherwise there is one face whose boundingBox is the box of the pixels that differ
 * from the background, and whose head angles grow with how far that box's centre lies from the
 * picture's centre: headEulerAngleY = 60 * horizontal offset / half the width (positive when the
 * box lies right of centre), headEulerAngleX = 60 * vertical offset / half the height (positive
 * when the box lies above centre). So a centred, a turned and a tilted face can be shown with
 * plain drawn pictures. The options are accepted and ignored.
 */
package com.google.mlkit.vision.face

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage

class Face internal constructor(val boundingBox: Rect, val headEulerAngleY: Float, val headEulerAngleX: Float)

class FaceDetectorOptions private constructor() {
    class Builder {
        fun setPerformanceMode(mode: Int) = this
        fun setLandmarkMode(mode: Int) = this
        fun setClassificationMode(mode: Int) = this
        fun setMinFaceSize(minFaceSize: Float) = this
        fun build() = FaceDetectorOptions()
    }

    companion object {
        const val PERFORMANCE_MODE_ACCURATE = 2
        const val LANDMARK_MODE_ALL = 2
        const val CLASSIFICATION_MODE_ALL = 2
    }
}

object FaceDetection {
    fun getClient(options: FaceDetectorOptions) = FaceDetector()
}

class FaceDetector internal constructor() {
    fun process(image: InputImage): Task<List<Face>> = Tasks.forResult(detect(image))

    fun close() {}

    private fun detect(image: InputImage): List<Face> {
        val bitmap = image.bitmap
        val width = bitmap.width
        val height = bitmap.height
        if (width == 0 || height == 0) return emptyList()
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        val background = pixels[0]
        val box = Rect(width, height, -1, -1)
        for (y in 0 until height) for (x in 0 until width) {
            if (pixels[y * width + x] == background) continue
            box.left = minOf(box.left, x); box.top = minOf(box.top, y)
            box.right = maxOf(box.right, x + 1); box.bottom = maxOf(box.bottom, y + 1)
        }
        if (box.right < 0) return emptyList()
        val yaw = 60f * (box.exactCenterX() - width / 2f) / (width / 2f)
        val pitch = 60f * (height / 2f - box.exactCenterY()) / (height / 2f)
        return listOf(Face(box, yaw, pitch))
    }
}
