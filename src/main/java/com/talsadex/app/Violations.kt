/*
 * Searches violations by free text and domain within one country. The rows are parsed with
 * ViolationReportApi.parseReportRows on the IO dispatcher.
 */
package com.talsadex.app

import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun loadViolations(
    q: String,
    domain: String,
    country: String
): List<ReportViolation> = withContext(Dispatchers.IO){
    // Both inputs are trimmed and then form-encoded, for example " tax fraud " becomes
    // "tax+fraud".
    val encodedQ = URLEncoder.encode(q.trim(), "UTF-8")
    val encodedDomain = URLEncoder.encode(domain.trim(), "UTF-8")

    val request = Request.Builder()
        .url("https://state.example/api/v1/?action=violation_search&q=$encodedQ&domain=$encodedDomain&country=$country&limit=100").build()

    ViolationReportApi.client.newCall(request).execute().use {
        val ob = JSONObject(it.body?.string().orEmpty().ifBlank{"{}"})
        if (!it.isSuccessful) error(ob.optString("error","Could not search violations"))
        // A success reply without "results" returns an empty list.
        ViolationReportApi.parseReportRows(ob.optJSONArray("results") ?: JSONArray())
    }
}
