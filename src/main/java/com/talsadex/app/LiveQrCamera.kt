/*
 * Shows a live camera preview and scans its frames for a QR code, handing the first decoded text
 * to the callback on the main thread. Surface creation opens the camera and starts the preview,
 * while surface destruction or detaching from the window releases it.
 */
package com.talsadex.app

import android.content.Context
import android.hardware.Camera
import android.os.Handler
import android.os.Looper
import android.view.SurfaceHolder
import android.view.SurfaceView
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

class LiveQrCamera(context: Context, private val found: (String) -> Unit) : SurfaceView(context), SurfaceHolder.Callback {
    private var camera: Camera? = null
    /**
     * Set once a code decodes, after which every later frame returns early.
     */
    private var finished = false
    private var frames = 0
    init { holder.addCallback(this) }
    override fun surfaceCreated(holder: SurfaceHolder) {
        try {
            val c = Camera.open()
            camera = c
            c.setPreviewDisplay(holder)
            c.setDisplayOrientation(90)
            c.setPreviewCallback { data, cam ->
                if (finished) return@setPreviewCallback
                frames++
                // Decode only every sixth preview frame
                if (frames % 6 != 0) return@setPreviewCallback
                val size = cam.parameters.previewSize
                try {
                    // The source covers the whole preview frame and reads only its leading
                    // width*height luminance bytes.
                    val source = PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false)
                    // decode throws when a frame holds no readable code; the empty catch swallows
                    // that so scanning goes on.
                    val result = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source)))
                    finished = true
                    Handler(Looper.getMainLooper()).post { found(result.text) }
                } catch (_: Exception) { }
            }
            c.startPreview()
        } catch (_: Exception) { release() }
    }
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit
    override fun surfaceDestroyed(holder: SurfaceHolder) { release() }
    /**
     * Can run more than once: a null camera skips the block, and runCatching absorbs errors from
     * the camera calls.
     */
    fun release() { runCatching { camera?.apply { setPreviewCallback(null); stopPreview(); release() } }; camera = null }
    override fun onDetachedFromWindow() { release(); super.onDetachedFromWindow() }
}
