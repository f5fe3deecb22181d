/*
 * Builds a four-tab Compose screen for filing a free cost report, browsing published disclosures
 * and consenting to one, publishing a disclosure, and listing the user's own cases. All form
 * values, the loaded lists, the open record and the busy, message and error flags live in
 * remembered state owned by CostAccountabilityScreen. Each submit button launches a coroutine on
 * the screen's scope that calls CostService.post and writes the outcome into message or error.
 * Selecting a tab clears those flags and the open record, and a LaunchedEffect reloads lists
 * through CostService.get when the Disclosures or My cases tab is selected. CostField is the
 * shared full-width text input used by every form.
 */
package com.talsadex.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.max
import kotlin.math.min

// Keeps only the entries of the array that are JSON objects.
private fun JSONArray.rows(): List<JSONObject> =
    (0 until length()).mapNotNull { optJSONObject(it) }

/**
 * Full-width outlined text input with a floating label, used for every form field on the screen.
 * The lines argument picks between single-line and multi-line layout.
 */
@Composable
internal fun CostField(
    title: String,
    value: String,
    onValueChange: (String) -> Unit,
    lines: Int = 1
) {
    // With the default lines = 1 the field is single-line. With lines = 3, min(3, 3) and max(3, 3)
    // fix the height at exactly three lines. A larger value such as 5 gives minLines 3 and
    // maxLines 5, and 2 gives minLines 2 and maxLines 3.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(title) },
        singleLine = lines == 1,
        maxLines = max(lines, 3),
        minLines = min(lines, 3)
    )
}

/**
 * Hosts the whole feature; onBack is only invoked by the header's Back button, so leaving the
 * screen is up to the caller.
 */
@Composable
fun CostAccountabilityScreen(
    onBack: () -> Unit
) {
    // Every request is launched on this scope. A load started by refreshOffers or refreshReports
    // is therefore not cancelled when the user switches tabs; it ends only when this composable
    // leaves the composition.
    val scope = rememberCoroutineScope()
    // Index into the tab labels below: 0 Report, 1 Disclosures, 2 Publish, 3 My cases. Each
    // if-block further down renders exactly one tab from this value.
    val tab = remember { mutableIntStateOf(0) }
    // One flag shared by all three submit buttons, so while any request is in flight every submit
    // button is disabled, not just the one that was pressed.
    val busy = remember { mutableStateOf(false) }
    // Success text and error text are shown independently above the tab content, and either one is
    // hidden while it is blank.
    val message = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    // Last lists fetched for My cases and Disclosures. They keep their old contents until a later
    // load succeeds, so a failed reload still shows the previous rows.
    val reports = remember { mutableStateOf(listOf<JSONObject>()) }
    val offers = remember { mutableStateOf(listOf<JSONObject>()) }
    // The disclosure record opened on the Disclosures tab; null means the list is shown instead of
    // the detail view.
    val selected = remember { mutableStateOf<JSONObject?>(null) }

    // Shared by the Report tab's "Item type" field. Report fields start from these defaults rather
    // than being empty.
    val offerType = remember { mutableStateOf("FREE_OFFER") }
    // This state backs "Title" on Publish. "Case reference or item name" on Report has its own
    // state, so typing in one field does not change the other.
    val offerTitle = remember { mutableStateOf("") }
    val reportReference = remember { mutableStateOf("") }
    val providerType = remember { mutableStateOf("BUSINESS") }
    val country = remember { mutableStateOf("PH") }
    val reportProvider = remember { mutableStateOf("") }
    val paymentRecipient = remember { mutableStateOf("") }
    val reportDetails = remember { mutableStateOf("") }
    val paymentRequest = remember { mutableStateOf("") }
    val provider = remember { mutableStateOf("") }
    val funding = remember { mutableStateOf("") }
    val payer = remember { mutableStateOf("") }
    val actualCost = remember { mutableStateOf("") }
    val paymentText = remember { mutableStateOf("") }
    val amount = remember { mutableStateOf("0") }
    val currency = remember { mutableStateOf("PHP") }
    val recipientCost = remember { mutableStateOf("") }
    val obligation = remember { mutableStateOf("") }
    val futureCommitment = remember { mutableStateOf("") }
    val dataUse = remember { mutableStateOf("") }
    // Consent checkbox state. It gates the pledge button and is reset whenever a record is opened
    // or a pledge succeeds.
    val confirm = remember { mutableStateOf(false) }

    // Fire-and-forget load of published records. On success it replaces offers; on failure it only
    // sets error, with a fallback text when the exception has no message.
    fun refreshOffers() {
        scope.launch {
            runCatching {
                // A response without an "offers" array yields an empty list rather than a failure,
                // and rows() drops any array entry that is not an object.
                CostService.get("cost_offers").optJSONArray("offers")?.rows() ?: emptyList()
            }.onSuccess { offers.value = it }
                .onFailure { failure ->
                    error.value = failure.message ?: "The records could not be loaded."
                }
        }
    }

    // Same pattern as refreshOffers, but it loads the user's own cases into reports.
    fun refreshReports() {
        scope.launch {
            runCatching {
                CostService.get("cost_reports_mine").optJSONArray("reports")?.rows() ?: emptyList()
            }.onSuccess { reports.value = it }
                .onFailure { failure ->
                    error.value = failure.message ?: "Your cases could not be loaded."
                }
        }
    }

    // Keyed on the tab index, so the effect runs again on every tab change. Selecting Disclosures
    // or My cases therefore reloads that list each time, while the Report and Publish tabs load
    // nothing.
    LaunchedEffect(tab.intValue) {
        if (tab.intValue == 1) {
            refreshOffers()
        }
        if (tab.intValue == 3) {
            refreshReports()
        }
    }

    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 8.dp)) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            TextButton(onClick = onBack) { Text("Back") }
            Text(
                "Cost disclosures",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold
            )
        }
        // Tab clicks reset error, message and the open record. Coming back to Disclosures thus
        // always starts on the list, and old feedback does not leak into another tab.
        ScrollableTabRow(selectedTabIndex = tab.intValue, edgePadding = 0.dp) {
            listOf("Report", "Disclosures", "Publish", "My cases").forEachIndexed { index, label ->
                Tab(
                    selected = tab.intValue == index,
                    onClick = {
                        tab.intValue = index
                        error.value = ""
                        message.value = ""
                        selected.value = null
                    },
                    text = { Text(label) }
                )
            }
        }
        // Blank strings count as "no message", so setting a value to "" is how feedback is
        // cleared.
        if (error.value.isNotBlank()) {
            Text(error.value, Modifier.padding(8.dp), color = MaterialTheme.colorScheme.error)
        }
        if (message.value.isNotBlank()) {
            Text(message.value, Modifier.padding(8.dp), color = MaterialTheme.colorScheme.primary)
        }

        // Report tab: a free case submission built from the fields below.
        if (tab.intValue == 0) {
            LazyColumn(
                contentPadding = PaddingValues(vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                item {
                    Text(
                        "Use this free public service to report hidden costs, unclear payment requests, scams, or misleading offers. Type the payment request shown by the provider.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                item { CostField("Item type", offerType.value, { offerType.value = it }) }
                item { CostField("Provider type", providerType.value, { providerType.value = it }) }
                item { CostField("Case reference or item name", reportReference.value, { reportReference.value = it }) }
                item { CostField("Country", country.value, { country.value = it }) }
                item { CostField("Who operates or provides it?", reportProvider.value, { reportProvider.value = it }) }
                item { CostField("What payment request did you receive?", paymentRequest.value, { paymentRequest.value = it }) }
                item { CostField("Who appears to receive the payment?", paymentRecipient.value, { paymentRecipient.value = it }) }
                item { CostField("Suspicious details or impact", reportDetails.value, { reportDetails.value = it }, 3) }
                // The request body sends every Report field as a string exactly as typed; nothing
                // is validated or trimmed here.
                item {
                    Button(
                        onClick = {
                            busy.value = true
                            error.value = ""
                            scope.launch {
                                // runCatching turns any exception from the post into the failure
                                // branch, so the coroutine always reaches the busy reset below.
                                runCatching {
                                    CostService.post(
                                        "cost_reports",
                                        JSONObject()
                                            .put("reference", reportReference.value)
                                            .put("details", reportDetails.value)
                                            .put("provider_name", reportProvider.value)
                                            .put("country", country.value)
                                            .put("offer_type", offerType.value)
                                            .put("provider_type", providerType.value)
                                            .put("payment_request", paymentRequest.value)
                                            .put("payment_recipient", paymentRecipient.value)
                                    )
                                }.onSuccess { response ->
                                    val report = response.optJSONObject("report") ?: JSONObject()
                                    // The server's message wins when present, otherwise the
                                    // default text is used. A missing "report" object becomes an
                                    // empty one, so the reference reads "pending"; for example, a
                                    // response of {"message":"OK"} shows "OK", then "Reference:
                                    // pending", then the My cases hint.
                                    message.value = response.optString(
                                        "message",
                                        "Case submitted. No further charge is required."
                                    ) +
                                        "\nReference: ${report.optString("reference_number", "pending")}" +
                                        "\nCheck 'My cases' for the review result."
                                }.onFailure { failure ->
                                    error.value = failure.message ?: "The case could not be submitted."
                                }
                                // Runs after either outcome, re-enabling every submit button.
                                busy.value = false
                            }
                        },
                        enabled = !busy.value,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text("Submit free report")
                    }
                }
            }
        }

        // Disclosures tab: either the list of records or, when one is selected, its detail view
        // with the consent controls.
        if (tab.intValue == 1) {
            LazyColumn(
                contentPadding = PaddingValues(vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                if (selected.value == null) {
                    item {
                        Text(
                            "Tap a record to open its structured disclosure summary.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    // Record ids become LazyColumn keys, and LazyColumn rejects duplicate keys.
                    // Every row therefore needs a distinct "id", and rows lacking one all map to
                    // the same empty key.
                    items(offers.value, key = { it.optString("id") }) { offer ->
                        Card(
                            Modifier.fillMaxWidth().clickable {
                                // Opening a record clears any tick left from a previously opened
                                // record, so consent is always given per record.
                                selected.value = offer
                                confirm.value = false
                            }
                        ) {
                            Column(Modifier.padding(12.dp)) {
                                Text(offer.optString("title"), fontWeight = FontWeight.Bold)
                                Text(
                                    offer.optString("provider_name"),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant
                                )
                            }
                        }
                    }
                    // The empty-state text appears after the header, and also while the first load
                    // is still running, since offers starts empty.
                    if (offers.value.isEmpty()) {
                        item { Text("No public records yet.", color = MaterialTheme.colorScheme.onSurfaceVariant) }
                    }
                } else {
                    // The non-null assertion holds because this branch is only reached when the
                    // check above found selected non-null.
                    val offer = selected.value!!
                    item {
                        Row {
                            TextButton(onClick = { selected.value = null }) { Text("Back") }
                            Text(
                                "Structured disclosure summary",
                                Modifier.padding(top = 10.dp),
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                    item {
                        Column {
                            Text(
                                offer.optString("title"),
                                style = MaterialTheme.typography.titleMedium,
                                fontWeight = FontWeight.Bold
                            )
                            // Both values fall back to placeholders when the record lacks the key,
                            // e.g. a record without settlement_percent shows "Settlement progress:
                            // 0%".
                            Text("Reference: ${offer.optString("offer_reference", "pending")}")
                            Text("Settlement progress: ${offer.optString("settlement_percent", "0")}%")
                        }
                    }
                    // Each pair maps a visible label to a JSON key in the record. Adding a row to
                    // the detail view means adding a pair here, with no other change.
                    listOf(
                        "Provider" to "provider_name",
                        "Funding source" to "funding_source",
                        "Who pays" to "payer_name",
                        "Actual resource cost" to "total_cost",
                        "Direct recipient cost" to "direct_recipient_cost",
                        "Recipient's return obligation" to "recipient_obligation",
                        "Future commitments" to "future_commitments",
                        "Use of personal data" to "data_use",
                        "Who else benefits" to "secondary_beneficiaries"
                    ).forEach { (label, key) ->
                        item {
                            Card(Modifier.fillMaxWidth()) {
                                Column(Modifier.padding(12.dp)) {
                                    Text(label, fontWeight = FontWeight.Bold)
                                    // optString gives an empty string for a missing key, so absent
                                    // fields render as a card with a label and no body.
                                    Text(offer.optString(key))
                                }
                            }
                        }
                    }
                    // The checkbox is the only way to enable the pledge button below.
                    item {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Checkbox(confirm.value, { confirm.value = it })
                            Text("I agree to pay 10 TOKE for informed recipient consent.")
                        }
                    }
                    item {
                        Button(
                            onClick = {
                                busy.value = true
                                scope.launch {
                                    // The post sends the record id and the checkbox value at the
                                    // moment of the click; the button is only enabled while that
                                    // value is true.
                                    runCatching {
                                        CostService.post(
                                            "cost_pledges",
                                            JSONObject()
                                                .put("offer_id", offer.optString("id"))
                                                .put("confirmed", confirm.value)
                                        )
                                    }.onSuccess { response ->
                                        message.value = "Consent recorded. ${
                                            response.optInt("tokens_charged")
                                        } TOKE was deducted. TOKE spent: ${response.optString("toke_spent")}."
                                        // Clearing the tick after success means a second pledge
                                        // needs a fresh confirmation.
                                        confirm.value = false
                                    }.onFailure { failure ->
                                        error.value = failure.message ?: "Consent was not recorded."
                                    }
                                    // Always runs after the request, whatever its result,
                                    // re-enabling the buttons.
                                    busy.value = false
                                }
                            },
                            enabled = confirm.value && !busy.value,
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            // The amount shown in the label is fixed text, while the success
                            // message reports the tokens_charged value returned by the server.
                            Text("Consent and pay 10 TOKE")
                        }
                    }
                    // The same confirmation also accepts the offer itself.
                    item { AcceptOfferButton(scope, offer, confirm, busy, error, message) }
                }
            }
        }

        // Publish tab: a form whose fields mirror the keys shown in the Disclosures detail view,
        // plus payment text, amount and currency.
        if (tab.intValue == 2) {
            LazyColumn(
                contentPadding = PaddingValues(vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Per this notice, the 30 TOKE charge splits into 6 that are lost unless the
                // target is reached and 24 that can count toward the subscription; 6 + 24 = 30.
                item {
                    Text(
                        "Publishing uses your extracted payment text and credits TOKE, the app's internal record-credit unit. TOKE cannot be cashed out or controlled by the subscription fund. Thirty TOKE are charged, six are lost unless the record reaches its target, and twenty-four can count toward the subscription after settlement.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                item { CostField("Provider", provider.value, { provider.value = it }) }
                item { CostField("Title", offerTitle.value, { offerTitle.value = it }) }
                item { CostField("Funding source", funding.value, { funding.value = it }) }
                item {
                    CostField(
                        "Pasted payment text or receipt",
                        paymentText.value,
                        { paymentText.value = it },
                        3
                    )
                }
                // Amount is kept and sent as the raw string (default "0"), so no number parsing
                // happens on this side.
                item { CostField("Amount as written", amount.value, { amount.value = it }) }
                item { CostField("Currency", currency.value, { currency.value = it }) }
                item { CostField("Payer", payer.value, { payer.value = it }) }
                item { CostField("Actual resource cost", actualCost.value, { actualCost.value = it }) }
                item { CostField("Direct recipient cost", recipientCost.value, { recipientCost.value = it }) }
                item { CostField("Recipient obligation", obligation.value, { obligation.value = it }, 3) }
                item { CostField("Future commitments", futureCommitment.value, { futureCommitment.value = it }, 3) }
                item { CostField("Data use", dataUse.value, { dataUse.value = it }) }
                // The body reuses the JSON keys that the Disclosures detail view reads, such as
                // total_cost and data_use, so a published record can be shown field by field.
                item {
                    Button(
                        onClick = {
                            busy.value = true
                            scope.launch {
                                runCatching {
                                    CostService.post(
                                        "cost_offers",
                                        JSONObject()
                                            .put("provider_name", provider.value)
                                            .put("title", offerTitle.value)
                                            .put("payment_text", paymentText.value)
                                            .put("funding_source", funding.value)
                                            .put("currency", currency.value)
                                            .put("amount", amount.value)
                                            .put("payer_name", payer.value)
                                            .put("total_cost", actualCost.value)
                                            .put("direct_recipient_cost", recipientCost.value)
                                            .put("recipient_obligation", obligation.value)
                                            .put("future_commitments", futureCommitment.value)
                                            .put("data_use", dataUse.value)
                                    )
                                }.onSuccess { response ->
                                    val created = response.optJSONObject("offer") ?: JSONObject()
                                    // Builds the success text from the server message or a
                                    // default, then the new record's reference and settlement
                                    // percent. For example, with no "offer" object it reads
                                    // "Reference: pending. Settlement progress: 0%."
                                    message.value = response.optString(
                                        "message",
                                        "Public disclosure draft saved."
                                    ) +
                                        "\nReference: ${created.optString("offer_reference", "pending")}." +
                                        " Settlement progress: ${
                                            created.optString("settlement_percent", "0")
                                        }%."
                                }.onFailure { failure ->
                                    error.value = failure.message ?: "Nothing was published."
                                }
                                // Resets the shared flag after either outcome. The form keeps its
                                // contents after publishing.
                                busy.value = false
                            }
                        },
                        enabled = !busy.value,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text("Pay 30 TOKE to circulate")
                    }
                }
            }
        }

        // My cases tab: read-only cards for the user's own submitted reports.
        if (tab.intValue == 3) {
            LazyColumn(
                contentPadding = PaddingValues(vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                item {
                    Text("Your free cases", fontWeight = FontWeight.Bold)
                }
                // The placeholder also shows while the first load runs or after it fails, since
                // reports stays empty in both cases.
                if (reports.value.isEmpty()) {
                    item {
                        Text(
                            "Submitted cases, review status, evidence requests, and investigator responses will appear here.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
                // As with records, report ids are list keys and must be distinct.
                items(reports.value, key = { it.optString("id") }) { report ->
                    Card(Modifier.fillMaxWidth(), elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)) {
                        Column(Modifier.padding(12.dp)) {
                            Text(
                                report.optString("reference_number"),
                                fontWeight = FontWeight.Bold
                            )
                            Text(
                                "Case file: ${report.optString("official_reference_number", "pending")}"
                            )
                            Text(
                                report.optString("offer_title"),
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                            Text(
                                "Status: ${report.optString("status")}",
                                fontWeight = FontWeight.SemiBold
                            )
                            // Risk and summary fall back to placeholder texts when the report
                            // lacks those keys.
                            Text("Risk: ${report.optString("risk_level", "Pending")}")
                            Text(report.optString("ai_summary", "Awaiting moderator review"))
                            // The closing line appears only for reports whose closed_at is
                            // non-blank; a missing key yields "" and hides it.
                            if (report.optString("closed_at").isNotBlank()) {
                                Text(
                                    "Closed on ${report.optString("closed_at")}",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
