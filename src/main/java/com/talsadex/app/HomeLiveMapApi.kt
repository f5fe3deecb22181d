/*
 * Loads live-map markers for the signed-in account and turns each JSON row into a
 * HomeLiveMapPerson. markers() runs the blocking HTTP call on the IO dispatcher and sends the
 * current username as a header. It parses the body before checking the status, so a failed
 * response can report the server's own error text. It returns an empty list when there is no
 * markers array.
 */
package com.talsadex.app

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

object HomeLiveMapApi {
    private const val BASE = "https://state.citizen-portal.example/api/v1/"
    /**
     * Reuses the client held by CitizenHttp instead of building a separate one.
     */
    private val client: OkHttpClient = CitizenHttp.client

    suspend fun markers(): List<HomeLiveMapPerson> = withContext(Dispatchers.IO) {
        val username = CitizenAccountSession.currentUsername()
        val request = Request.Builder()
            .url("${BASE}?action=citizen_live_map")
            .header("X-TALSADEX-USER", username)
            .build()
        // use closes the response on every exit path, including the IOExceptions thrown inside.
        client.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            // An empty body, or an unparsable one on a failed response, is treated as an empty object so the error fallback still applies
            val json = runCatching { JSONObject(body.ifBlank { "{}" }) }.getOrElse { if (response.isSuccessful) throw IOException("Invalid live map response", it) else JSONObject() }
            // For example, a failing response with body {"error":"x"} throws IOException("x"),
            // while a blank or unparsable body falls back to the default message.
            if (!response.isSuccessful) {
                throw IOException(json.optString("error", "Could not load live map"))
            }
            // A successful response without a markers array yields an empty list, not an error.
            val rows = json.optJSONArray("markers") ?: return@use emptyList()
            (0 until rows.length()).map { index ->
                val row = rows.getJSONObject(index)
                // Missing string fields become empty strings and missing coordinates become NaN
                // through optDouble; precisionM is null when the key is absent or explicitly null.
                HomeLiveMapPerson(
                    username = row.optString("username"),
                    name = row.optString("name"),
                    photoUrl = row.optString("photoUrl"),
                    reputation = row.optString("reputation"),
                    occupation = row.optString("occupation"),
                    city = row.optString("city"),
                    privateAccount = row.optBoolean("privateAccount", false),
                    label = row.optString("label"),
                    latitude = row.optDouble("latitude"),
                    longitude = row.optDouble("longitude"),
                    precisionM = if (row.isNull("precisionM")) null else row.optDouble("precisionM"),
                    updatedAt = row.optString("updatedAt"),
                )
            }
        }
    }
}
