/*
 * Renders a full-width button that records acceptance of a cost offer through CostService and
 * reports the outcome through caller-owned states. The button is enabled only while understood is
 * true and busy is false. A click launches a coroutine on the given scope that marks busy, clears
 * both messages, posts the offer's id and disclosure hash, then sets notice or error and clears
 * busy.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
internal fun LazyItemScope.AcceptOfferButton(
    scope: CoroutineScope,
    offer: JSONObject,
    understood: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    notice: MutableState<String>
) {
    Button(
        onClick = {
            scope.launch {
                busy.value = true
                error.value = ""
                notice.value = ""
                // Any exception from building the body or from the post lands in the failure
                // branch instead of escaping the coroutine.
                val result = runCatching {
                    val body = JSONObject()
                        .put("offer_id", offer.optString("id"))
                        .put("disclosure_hash", offer.optString("disclosure_hash"))
                        .put("understand_costs", true)
                    CostService.post("cost_offer_accept", body)
                }
                result.onSuccess {
                    notice.value = "Acceptance recorded: " + it.optString("acceptance_id")
                    // Clearing understood disables the button again, so a further acceptance needs
                    // the confirmation ticked anew.
                    understood.value = false
                }
                result.onFailure { error.value = it.message.orEmpty() }
                busy.value = false
            }
        },
        Modifier.fillMaxWidth(),
        enabled = understood.value && !busy.value,
        content = costAccountabilityButtonLabel
    )
}

// Label of the accept button; enabled only once the recipient has ticked the costs confirmation.
private val costAccountabilityButtonLabel: @Composable RowScope.() -> Unit = { Text("Accept offer with known costs") }
