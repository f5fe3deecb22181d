/*
 * Service palm status; enrolled is true only when the state is CAPTURED_UNVERIFIED.
 */
package com.talsadex.app

data class PalmState(val state: String, val samples: Int) { val enrolled get() = state == "CAPTURED_UNVERIFIED" }
