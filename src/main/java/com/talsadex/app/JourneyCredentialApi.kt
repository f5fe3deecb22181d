package com.talsadex.app

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * The signed-in citizen's journey credentials: state ID, company IDs, transit passes, saved
 * external transport cards and the transport providers. CitizenHttp adds the session headers.
 */
object JourneyCredentialApi {
    private const val URL = "https://state.journey-service.example/api/v1/?action=citizen_journey_credentials"
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    // GET without a body, POST with one; an empty body, or an unreadable one on a failed response, is treated as an empty object.
    private suspend fun request(body: JSONObject? = null): JSONObject = withContext(Dispatchers.IO) {
        val builder = Request.Builder().url(URL)
        if (body != null) builder.post(body.toString().toRequestBody(jsonType))
        CitizenHttp.client.newCall(builder.build()).execute().use { response ->
            val json = runCatching { JSONObject(response.body?.string().orEmpty().ifBlank { "{}" }) }.getOrElse { if (response.isSuccessful) throw IOException("Invalid Credential service response", it) else JSONObject() }
            if (!response.isSuccessful) throw IOException(json.optString("error", "Credential service error ${response.code}"))
            json
        }
    }

    suspend fun load(): JSONObject = request()

    // body carries operation ADD (provider, lastFour, nickname) or REMOVE (linkId).
    suspend fun external(body: JSONObject): JSONObject = request(body)
}
