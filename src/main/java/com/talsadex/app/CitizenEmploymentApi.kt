/*
 * Fetches the citizen's employment workspace and payslips from the Employment service. request
 * sends only GETs on the IO dispatcher and encodes each query value but not its key. workspace
 * unpacks the response's data object into a CitizenIncomeWorkspace, while payslip returns the raw
 * response. Failures surface as IOException, not CitizenApiException.
 */
package com.talsadex.app

import java.io.IOException
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

object CitizenEmploymentApi {
    private const val BASE = "https://employment.civicapp.example/api/citizen/v1/"
    private val client: OkHttpClient = CitizenHttp.client

    private suspend fun request(action: String, query: Map<String, String> = emptyMap()): JSONObject =
        withContext(Dispatchers.IO) {
            val suffix = buildString {
                append("?action=").append(action)
                query.forEach { (key, value) -> append("&").append(key).append("=").append(URLEncoder.encode(value, "UTF-8")) }
            }
            val request = Request.Builder()
                .url(BASE + suffix)
                .header("Accept", "application/json")
                .build()
            client.newCall(request).execute().use { response ->
                val json = runCatching { JSONObject(response.body?.string().orEmpty()) }.getOrElse {
                    // A body that is not JSON is an error only when the status succeeded; on a
                    // failed status an empty object lets the next check fall back to the
                    // code-based message, such as "Employment service error 503".
                    if (response.isSuccessful) throw IOException("Invalid employment service response", it)
                    JSONObject()
                }
                if (!response.isSuccessful) throw IOException(json.optString("error", "Employment service error ${response.code}"))
                json
            }
        }

    /**
     * A null array gives an empty list, and any element that is not an object makes getJSONObject
     * throw.
     */
    private fun JSONArray?.list(): List<JSONObject> =
        buildList { if (this@list != null) for (i in 0 until length()) add(getJSONObject(i)) }

    suspend fun workspace(): CitizenIncomeWorkspace {
        val data = request("workspace").optJSONObject("data") ?: JSONObject()
        return CitizenIncomeWorkspace(
            data.optJSONObject("worker") ?: JSONObject(),
            data.optJSONArray("employment").list(),
            data.optJSONArray("payslipMonths").list(),
            data.optJSONArray("history").list(),
            data.optJSONArray("otherIncome").list(),
            data.optJSONObject("continuity") ?: JSONObject()
        )
    }

    suspend fun payslip(month: String): JSONObject = request("payslip_generate", mapOf("month" to month))
}
