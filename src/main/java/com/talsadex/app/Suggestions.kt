/*
 * Fetches the suggested violation reports for one country and parses the rows with
 * ViolationReportApi.parseReportRows, on the IO dispatcher.
 */
package com.talsadex.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun loadSuggestions(
    country: String
): List<ReportViolation> = withContext(Dispatchers.IO){
    val request = Request.Builder()
        .url("https://state.example/api/v1/?action=violation_report_suggestions&country=$country")
        .build()

    ViolationReportApi.client.newCall(request).execute().use {
        val ob = JSONObject(it.body?.string().orEmpty().ifBlank{"{}"})
        if (!it.isSuccessful) error(ob.optString("error","Could not load popular reports"))
        // A missing "results" array yields an empty list instead of an error.
        ViolationReportApi.parseReportRows(ob.optJSONArray("results") ?: JSONArray())
    }
}
