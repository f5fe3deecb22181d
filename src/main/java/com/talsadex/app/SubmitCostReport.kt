/*
 * Posts a cost report built from the form states through CostService, then shows the outcome
 * through the busy, error and notice states.
 */
package com.talsadex.app

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun submitCostReport(
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    notice: MutableState<String>,
    reportType: MutableState<String>,
    provider: MutableState<String>,
    providerType: MutableState<String>,
    country: MutableState<String>,
    location: MutableState<String>,
    offerId: MutableState<String>,
    evidenceUrl: MutableState<String>,
    detail: MutableState<String>,
) {
    // Error and notice are cleared first so that only this attempt's outcome is shown afterward.
    busy.value = true
    error.value = ""
    notice.value = ""
    val body = JSONObject()
        .put("alleged_conduct", reportType.value)
        .put("provider_name", provider.value)
        .put("provider_type", providerType.value)
        .put("incident_country", country.value)
        .put("incident_location", location.value)
        .put("offer_id", offerId.value)
        .put("evidence_url", evidenceUrl.value)
        .put("evidence_description", detail.value)
    // Any thrown exception goes to onFailure, so busy is still reset; an exception with no message
    // leaves error empty.
    runCatching { CostService.post("cost_report_create", body) }
        .onSuccess {
            notice.value = "Case ${it.optString("case_id")} received"
            // Only incident-specific fields are cleared on success; report type, provider,
            // provider type, country and location stay for the next report.
            detail.value = ""
            evidenceUrl.value = ""
            offerId.value = ""
        }
        .onFailure { error.value = it.message.orEmpty() }
    busy.value = false
}
