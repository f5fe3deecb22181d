/*
 * Renders the publish button, which packs every form state into a JSON object and posts it through
 * CostService on the supplied scope. Success puts the returned offer id into notice, and failure
 * puts the exception message into error.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.fillMaxWidth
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
fun LazyItemScope.SubmitButtonItem(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    title: MutableState<String>,
    provider: MutableState<String>,
    total: MutableState<String>,
    error: MutableState<String>,
    notice: MutableState<String>,
    description: MutableState<String>,
    currency: MutableState<String>,
    direct: MutableState<String>,
    payer: MutableState<String>,
    funding: MutableState<String>,
    obligations: MutableState<String>,
    future: MutableState<String>,
    dataUse: MutableState<String>,
    beneficiaries: MutableState<String>
) {
    // Enabled only when idle and when title, provider and total contain non-whitespace text; the
    // other fields may be blank.
    val canSubmit = !busy.value && title.value.isNotBlank() && provider.value.isNotBlank() && total.value.isNotBlank()
    Button(onClick = { scope.launch {
        // Raising busy disables the button while the post runs; earlier messages are cleared so
        // only this attempt's outcome shows.
        busy.value = true
        error.value = ""
        notice.value = ""
        // Values go out as the raw typed strings, so total_cost stays text, for example "12.50".
        val input = JSONObject()
            .put("title", title.value)
            .put("provider_name", provider.value)
            .put("description", description.value)
            .put("currency", currency.value)
            .put("total_cost", total.value)
            .put("direct_recipient_cost", direct.value)
            .put("payer_name", payer.value)
            .put("funding_source", funding.value)
            .put("recipient_obligation", obligations.value)
            .put("future_commitments", future.value)
            .put("data_use", dataUse.value)
            .put("secondary_beneficiaries", beneficiaries.value)
        // A null exception message leaves error empty.
        runCatching { CostService.post("cost_offer_create", input) }
            .onSuccess { notice.value = "Disclosure published: ${it.optString("offer_id")}" }
            .onFailure { error.value = it.message.orEmpty() }
        // Cleared after either outcome so the button is enabled again.
        busy.value = false
    } }, modifier = Modifier.fillMaxWidth(), enabled = canSubmit) { Text("Publish inspectable disclosure") }
}
