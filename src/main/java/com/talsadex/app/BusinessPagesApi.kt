/*
 * Runs blocking directory search and profile requests through the shared OkHttp client. The search
 * maps each JSON result into a BusinessSearchResult, and the profile lookup returns the raw JSON
 * object. Both run on the calling thread, so on Android they must be called off the main thread.
 * Both throw IllegalStateException on a non-2xx status, using the server's error text when it has
 * any.
 */
package com.talsadex.app

import java.net.URLEncoder
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Search and profile lookups against the business directory API.
 */
object BusinessPagesApi {
    private const val BASE = "https://business.citizen-portal.example/api/v1/"
    private val client: OkHttpClient = CitizenHttp.client

    fun search(query: String): List<BusinessSearchResult> {
        // The query is trimmed and URL-encoded so spaces and symbols survive in the query string,
        // and the limit parameter caps results at 40.
        val q = URLEncoder.encode(query.trim(), "UTF-8")
        val request = Request.Builder()
            .url("${BASE}?action=directory&q=${q}&limit=40")
            .header("Accept", "application/json")
            .build()
        // use closes the response even when parsing or the error path throws.
        client.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                // If the body isn't JSON or its error field is blank, the message falls back to
                // the status code, for example Business search 503.
                val detail = runCatching { JSONObject(body).optString("error") }
                    .getOrNull()?.ifBlank { null } ?: "Business search ${response.code}"
                throw IllegalStateException(detail)
            }
            // A missing businesses array yields an empty list rather than an error.
            val items = JSONObject(body).optJSONArray("businesses") ?: JSONArray()
            return (0 until items.length()).map { i ->
                val item = items.getJSONObject(i)
                // A null trade name is treated as blank, so the name falls back to the legal name.
                // For example, trade_name null and legal_name X gives name X.
                val trade = (if (item.isNull("trade_name")) "" else item.optString("trade_name")).trim()
                val legal = item.optString("legal_name").trim()
                // A blank grade becomes N/A. A null or missing score stays null instead of NaN,
                // and absent counts read as 0.
                BusinessSearchResult(
                    businessId = item.optString("business_id"),
                    name = trade.ifBlank { legal },
                    legalName = legal,
                    industry = item.optString("industry_label"),
                    address = item.optString("registered_address"),
                    operatingStatus = item.optString("operating_status"),
                    registrationNo = item.optString("registration_no"),
                    reputationGrade = item.optString("reputation_grade").ifBlank { "N/A" },
                    reputationScore = if (item.isNull("reputation_score")) null
                            else item.optDouble("reputation_score"),
                    activeLocations = item.optInt("active_locations"),
                    activePermits = item.optInt("active_permits"),
                )
            }
        }
    }

    /**
     * Returns the whole profile object unparsed, leaving field access to the caller.
     */
    fun profile(businessId: String): JSONObject {
        val id = URLEncoder.encode(businessId, "UTF-8")
        val request = Request.Builder()
            .url("${BASE}?action=profile&business_id=${id}")
            .header("Accept", "application/json")
            .build()
        client.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                val detail = runCatching { JSONObject(body).optString("error") }
                    .getOrNull()?.ifBlank { null } ?: "Business page ${response.code}"
                throw IllegalStateException(detail)
            }
            // A successful body that isn't a JSON object throws JSONException here.
            return JSONObject(body)
        }
    }
}
