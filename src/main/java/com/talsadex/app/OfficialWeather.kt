/*
 * Calls one weather service over HTTP through CitizenHttp.client and returns each JSON reply as a
 * JSONObject. get builds a GET URL from an action and an optional encoded region, while submit and
 * post send a JSON body by POST, and submit always targets citizen_report with jurisdiction_id,
 * category and description. Every call moves to Dispatchers.IO, blocks on execute, and closes the
 * response through use. A non-2xx status raises IOException carrying the body's error field or a
 * fixed fallback message. Unparseable JSON on a successful status also raises IOException.
 */
package com.talsadex.app

import java.io.IOException
import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

internal object OfficialWeather {
    /**
     * The action name is appended right after action= without encoding, so callers must pass one
     * that is already URL-safe.
     */
    private const val BASE = "https://env.weather-service.example/weather/api.php?action="
    private val mime = "application/json; charset=utf-8".toMediaType()

    suspend fun get(action: String, region: String = ""): JSONObject = withContext(Dispatchers.IO) {
        // A blank region adds no parameter; for example, region "north west" adds
        // &jurisdiction_id=north+west, because URLEncoder applies form encoding.
        val query = if (region.isBlank()) "" else "&jurisdiction_id=${URLEncoder.encode(region, "UTF-8")}"
        val request = Request.Builder().url("$BASE$action$query").header("Accept", "application/json").get().build()
        // The body is parsed before the status check so a failed response's "error" field can
        // become the exception message; an empty body, or a non-JSON one on a failure, becomes an empty object.
        CitizenHttp.client.newCall(request).execute().use { response ->
            val json = runCatching { JSONObject(response.body?.string().orEmpty().ifBlank { "{}" }) }.getOrElse { if (response.isSuccessful) throw IOException("Invalid weather service response", it) else JSONObject() }
            if (!response.isSuccessful) throw IOException(json.optString("error", "Weather feed unavailable"))
            json
        }
    }

    suspend fun submit(region: String, category: String, description: String): JSONObject = withContext(Dispatchers.IO) {
        // Here the region travels unencoded in the JSON body under jurisdiction_id, the same key
        // that get puts in its query string.
        val payload = JSONObject().put("jurisdiction_id", region).put("category", category).put("description", description)
        val request = Request.Builder()
            .url("${BASE}citizen_report")
            .header("Accept", "application/json")
            .post(payload.toString().toRequestBody(mime))
            .build()
        CitizenHttp.client.newCall(request).execute().use { response ->
            val json = runCatching { JSONObject(response.body?.string().orEmpty().ifBlank { "{}" }) }.getOrElse { if (response.isSuccessful) throw IOException("Invalid weather service response", it) else JSONObject() }
            if (!response.isSuccessful) throw IOException(json.optString("error", "Unable to send weather report"))
            json
        }
    }

    /** POSTs [payload] as JSON to [action], with the same error handling as submit. */
    suspend fun post(action: String, payload: JSONObject): JSONObject = withContext(Dispatchers.IO) {
        // Unlike get, no region is appended, so any jurisdiction must already be inside payload.
        val request = Request.Builder().url("$BASE$action").header("Accept", "application/json").post(payload.toString().toRequestBody(mime)).build()
        CitizenHttp.client.newCall(request).execute().use { response ->
            val json = runCatching { JSONObject(response.body?.string().orEmpty().ifBlank { "{}" }) }.getOrElse { if (response.isSuccessful) throw IOException("Invalid weather service response", it) else JSONObject() }
            if (!response.isSuccessful) throw IOException(json.optString("error", "Unable to send weather report"))
            json
        }
    }
}
