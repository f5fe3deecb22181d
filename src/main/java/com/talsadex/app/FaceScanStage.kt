/*
 * Face scan stages, each pairing a pose label with instruction text.
 */
package com.talsadex.app

/**
 * Declaration order sets ordinal and values() order: CENTER is 0, VERTICAL_OTHER is 4.
 */
internal enum class FaceScanStage(val serverPose: String, val instruction: String) {
    CENTER("CENTER", "Look straight at the camera"),
    SIDE_ONE("LEFT", "Turn your face to one side"),
    SIDE_OTHER("RIGHT", "Turn your face to the other side"),
    VERTICAL_ONE("UP", "Tilt your face up or down"),
    VERTICAL_OTHER("DOWN", "Tilt your face the other way")
}
