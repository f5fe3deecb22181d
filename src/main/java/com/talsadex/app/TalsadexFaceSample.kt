package com.talsadex.app

/**
 * One captured pose, sent as "pose" and "data_base64".
 */
data class TalsadexFaceSample(val pose: String, val dataBase64: String)
