/*
 * Wraps a food and water service through one private request helper. The helper builds the action
 * URL, posts a JSON body when one is given, runs the blocking call on the IO dispatcher and
 * returns the parsed JSON. summary, verify, report and status each choose an action. verify and
 * status encode their single argument into the query, while report sends its fields as a POST
 * body.
 */
package com.talsadex.app

import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal object CitizenFoodWaterApi {
    private const val BASE = "https://consumption.service.example/api/v1/"
    private val client = CitizenHttp.client
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    private suspend fun request(action: String, query: String = "", body: JSONObject? = null): JSONObject = withContext(Dispatchers.IO) {
        val url = "${BASE}?action=${URLEncoder.encode(action, "UTF-8")}${if (query.isBlank()) "" else "&$query"}"
        val builder = Request.Builder().url(url).header("Accept", "application/json")
        if (body != null) builder.post(body.toString().toRequestBody(jsonType))
        client.newCall(builder.build()).execute().use { response ->
            val text = response.body?.string()
            // A missing or unparsable body turns into an object holding only an error key, which
            // is returned unchanged when the status is successful.
            val parsed = runCatching { JSONObject(text ?: "") }.getOrElse { JSONObject().put("error", "Invalid Food & Water response") }
            if (!response.isSuccessful) throw CitizenApiException(parsed.optString("error", "Food & Water request failed"), response.code)
            parsed
        }
    }

    suspend fun summary() = request("public_summary")
    suspend fun verify(q: String) = request("verify", "q=${URLEncoder.encode(q, "UTF-8")}")
    suspend fun report(type: String, title: String, description: String, place: String) = request(
        "report_create",
        body = JSONObject().put("report_type", type).put("title", title).put("description", description).put("place_id", place)
    )
    suspend fun status(receipt: String) = request("report_status", "receipt=${URLEncoder.encode(receipt, "UTF-8")}")
}
