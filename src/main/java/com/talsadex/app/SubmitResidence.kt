/*
 * Sends a residence ADD request built from the selected place and the form fields, then reports
 * the outcome through the shared state holders. The submitting flag is set first and cleared last,
 * and error and note are cleared before sending. On success the form is reset, tab becomes 0 and
 * seq is incremented; on failure the exception message goes to error.
 */
package com.talsadex.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun submitResidence(submitting: MutableState<Boolean>, error: MutableState<String>, note: MutableState<String>, selected: MutableState<JSONObject?>, search: MutableState<String>, from: MutableState<String>, living: MutableState<Boolean>, to: MutableState<String>, evidence: MutableState<String>, tab: MutableIntState, seq: MutableIntState) {
    submitting.value = true
    error.value = ""
    note.value = ""
    // A place must already be selected before this runs.
    val place = selected.value!!
    val request = JSONObject().put("operation", "ADD").put("locality_name", place.optString("name")).put("region_name", place.optString("region")).put("country_code", place.optString("country_code")).put("place_type", place.optString("place_type")).put("osm_type", place.optString("osm_type")).put("osm_id", place.optLong("osm_id")).put("osm_query", search.value).put("start_date", from.value).put("end_date", if (living.value) {
                ""
            } else {
                // Used only when living is false; otherwise end_date is sent as an empty string.
                to.value
            }).put("evidence_reference", evidence.value.trim())
    // runCatching turns any exception from the API call into a failed result instead of
    // propagating it.
    val result = runCatching {
        ResidenceApi.add(request)
    }
    if (result.isSuccess) {
        note.value = "Residence submitted for verification"
        tab.intValue = 0
        seq.intValue = seq.intValue + 1
        selected.value = null
        search.value = ""
        from.value = ""
        to.value = ""
        evidence.value = ""
    }
    val e = result.exceptionOrNull()
    if (e != null) {
        error.value = e.message ?: ""
    }
    submitting.value = false
}
