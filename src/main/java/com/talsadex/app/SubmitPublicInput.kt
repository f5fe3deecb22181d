/*
 * Submits input on a matter while busy is true, then reports success through onAction or the
 * failure message through error.
 */
package com.talsadex.app

import androidx.compose.runtime.MutableState

internal suspend fun submitPublicInput(busy: MutableState<Boolean>, username: String, matter: CitizenLegislativeMatter, type: MutableState<String>, body: MutableState<String>, onAction: (String) -> Unit, error: MutableState<String?>) {
  busy.value = true
  val r = runCatching { CitizenStateApi.submitLegislationInput(username, matter.id, type.value, body.value) }
  // Only success clears the body, so text that failed to send stays for a retry.
  if (r.isSuccess) { body.value = ""; onAction("Submission received") }
  r.onFailure { error.value = it.message }
  busy.value = false
}
