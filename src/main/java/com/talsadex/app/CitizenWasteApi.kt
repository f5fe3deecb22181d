/*
 * Exposes a waste service as suspend calls that return parsed JSON. Both public calls go through
 * request, which runs the blocking call on the IO dispatcher with the shared CitizenHttp client.
 * Failed statuses and unparsable successful replies become IOException.
 */
package com.talsadex.app

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

object CitizenWasteApi {
    private const val BASE = "https://environment.civic-portal.example/waste/api.php?action="
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    private suspend fun request(action: String, body: JSONObject? = null): JSONObject = withContext(Dispatchers.IO) {
        val builder = Request.Builder()
            .url(BASE + action)
            .header("Accept", "application/json")
        // Without a body the builder stays a GET; with one it posts the JSON text.
        if (body != null) {
            builder.post(body.toString().toRequestBody(jsonType))
        }
        CitizenHttp.client.newCall(builder.build()).execute().use { response ->
            val payload = response.body?.string()
            // An empty body becomes an empty object, so a successful reply with no body returns {}
            // instead of failing. A non-JSON body on a successful reply throws.
            val json = runCatching { JSONObject(payload.orEmpty().ifBlank { "{}" }) }.getOrElse { if (response.isSuccessful) throw IOException("Invalid Waste service response", it) else JSONObject() }
            // On a failed status the server's "error" text is the message when present; an empty
            // or non-JSON failure body falls back to the default text.
            if (!response.isSuccessful) {
                throw IOException(json.optString("error", "Waste service not available"))
            }
            json
        }
    }

    suspend fun workspace(): JSONObject = request("citizen_workspace")

    suspend fun submit(body: JSONObject): JSONObject = request("citizen_create", body)
}
