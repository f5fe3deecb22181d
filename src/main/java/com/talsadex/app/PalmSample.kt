/*
 * One capture: a pose label and base64 image data, as enroll sends it.
 */
package com.talsadex.app

data class PalmSample(val pose: String, val encoded: String)
