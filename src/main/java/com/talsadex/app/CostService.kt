/*
 * Sends JSON GET and POST calls to one fixed base URL, picking the endpoint by the action query
 * value, on the IO dispatcher through the shared CitizenHttp.client. Both methods read the body,
 * parse it as a JSONObject, and either return it or throw IllegalStateException carrying the
 * response's "error" text or a fallback message.
 */
package com.talsadex.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object CostService {
    /**
     * The action is concatenated without encoding, so get("status") requests the base URL ending
     * in action=status.
     */
    private const val URL = "https://state.service.example/api/v1/?action="
    private val type = "application/json; charset=utf-8".toMediaType()
    suspend fun get(action: String): JSONObject = withContext(Dispatchers.IO) {
        CitizenHttp.client.newCall(Request.Builder().url(URL + action).build()).execute().use { r ->
            val raw = r.body?.string().orEmpty().ifBlank { "{}" }; val j = JSONObject(raw)
            if (!r.isSuccessful) throw IllegalStateException(j.optString("error", "Service unavailable")); j
        }
    }
    suspend fun post(action: String, body: JSONObject): JSONObject = withContext(Dispatchers.IO) {
        val rq = Request.Builder().url(URL + action).post(body.toString().toRequestBody(type)).build()
        CitizenHttp.client.newCall(rq).execute().use { r ->
            val raw = r.body?.string().orEmpty().ifBlank { "{}" }; val j = JSONObject(raw)
            if (!r.isSuccessful) throw IllegalStateException(j.optString("error", "Unable to submit")); j
        }
    }
}
