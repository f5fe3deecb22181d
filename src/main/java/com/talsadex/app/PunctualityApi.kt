/*
 * Sends a single action request on the IO dispatcher through CitizenHttp.client and returns the
 * reply parsed as a JSON object. The action name is appended to a fixed base URL. A failing status
 * throws with the service's error text.
 */
package com.talsadex.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Calls an action on the state API; a body makes it a POST. Unparsable replies read as an empty object. */
internal object PunctualityApi {
    private const val URL = "https://state.service.example/api/v1/?action="
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    suspend fun call(action: String, body: JSONObject? = null): JSONObject = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(URL + action)
            .header("Accept", "application/json")
        if (body != null) request.post(body.toString().toRequestBody(jsonType))
        // A missing or blank body becomes "{}". Unparsable text throws only when the status
        // succeeded; otherwise it yields an empty object.
        CitizenHttp.client.newCall(request.build()).execute().use { response ->
            val parsed = runCatching { JSONObject(response.body?.string().orEmpty().ifBlank { "{}" }) }.getOrElse { if (response.isSuccessful) error("Invalid punctuality service response") else JSONObject() }
            // An error field in the reply supplies the message; without one, a bare 503 reads
            // "Request failed: 503".
            if (!response.isSuccessful) error(parsed.optString("error", "Request failed: ${response.code}"))
            parsed
        }
    }
}
