/*
 * Wraps the Entertainment service's action endpoint: each public call maps to one action name,
 * sent as a GET without a body or as a JSON POST with one, on the IO dispatcher with the shared
 * client. Parsed JSON is returned, and non-success statuses throw CitizenApiException with the
 * server's error text and HTTP code.
 */
package com.talsadex.app

import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal object CitizenEntertainmentApi {
    private const val BASE = "https://entertainment.civicapp.example/api/v1/"
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    private suspend fun request(action: String, body: JSONObject? = null): JSONObject = withContext(Dispatchers.IO) {
        val builder = Request.Builder().url(BASE + "?action=" + URLEncoder.encode(action, "UTF-8")).header("Accept", "application/json")
        body?.let { builder.post(it.toString().toRequestBody(jsonType)) }
        CitizenHttp.client.newCall(builder.build()).execute().use { response ->
            // An unparsable body is replaced by an object carrying a generic error message
            val json = runCatching { JSONObject(response.body?.string().orEmpty()) }.getOrElse { JSONObject().put("error", "Invalid Entertainment response") }
            // An unparsable body already carries the replacement message, so the fallback text
            // appears only when valid JSON lacks an error field.
            if (!response.isSuccessful) throw CitizenApiException(json.optString("error", "Entertainment request failed"), response.code)
            json
        }
    }

    suspend fun summary(): JSONObject = request("public_summary")
    suspend fun activity(): JSONObject = request("citizen_activity")
    suspend fun selfExclude(body: JSONObject): JSONObject = request("self_exclusion_save", body)
    suspend fun selfLimit(body: JSONObject): JSONObject = request("self_limit_save", body)
    /** kind is "STAKE" or "TIME"; value is the amount or minutes as typed. */
    suspend fun setLimit(kind: String, value: String): JSONObject = selfLimit(JSONObject().put("kind", kind).put("value", value))
}
