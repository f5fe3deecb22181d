/*
 * Reads and posts community-made route directions through one transport endpoint, running each
 * blocking OkHttp call on the IO dispatcher. list sends origin and destination as query parameters
 * and turns the returned guides array into CommunityGuide values, while submit posts a JSON body
 * to the same base URL. Both calls put CitizenAccountSession.currentUsername() in the
 * X-TALSADEX-USER header and turn a non-2xx status into an IllegalStateException with the server's
 * error text or a fixed fallback.
 */
package com.talsadex.app

import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

object CommunityDirectionsApi {
    private const val BASE = "https://transport.cityportal.example/api/v1/?action=community_directions"

    /**
     * The defaults still send both parameters empty, so list() requests ...&origin=&destination=.
     */
    suspend fun list(origin: String = "", destination: String = ""): List<CommunityGuide> = withContext(Dispatchers.IO) {
        val url = BASE +
            "&origin=${URLEncoder.encode(origin, "UTF-8")}" +
            "&destination=${URLEncoder.encode(destination, "UTF-8")}"
        val request = Request.Builder().url(url)
            .header("X-TALSADEX-USER", CitizenAccountSession.currentUsername()).build()
        CitizenHttp.client.newCall(request).execute().use { response ->
            val json = JSONObject(response.body?.string().orEmpty().ifBlank { "{}" })
            if (!response.isSuccessful) throw IllegalStateException(json.optString("error", "Could not load shared directions"))
            val guides = json.optJSONArray("guides") ?: JSONArray()
            List(guides.length()) { index ->
                val obj = guides.getJSONObject(index)
                val steps = obj.optJSONArray("steps") ?: JSONArray()
                // The server keys differ from the property names (origin_label to start,
                // contributor to author, notes to note), and any missing key gives an empty
                // string.
                CommunityGuide(
                    id = obj.optString("id"), start = obj.optString("origin_label"), end = obj.optString("destination_label"),
                    mode = obj.optString("travel_mode"), steps = List(steps.length()) { steps.optString(it) },
                    status = obj.optString("status"), author = obj.optString("contributor"), note = obj.optString("notes")
                )
            }
        }
    }

    /**
     * Returns the parsed response object; the keys sent here (origin, destination, mode, steps,
     * notes) differ from the label keys that list reads back.
     */
    suspend fun submit(origin: String, destination: String, mode: String, steps: List<String>, note: String) = withContext(Dispatchers.IO) {
        val stepArray = JSONArray(); steps.forEach(stepArray::put)
        val body = JSONObject().put("origin", origin).put("destination", destination).put("mode", mode).put("steps", stepArray).put("notes", note)
        val request = Request.Builder().url(BASE)
            .header("X-TALSADEX-USER", CitizenAccountSession.currentUsername())
            .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType())).build()
        CitizenHttp.client.newCall(request).execute().use { response ->
            val json = JSONObject(response.body?.string().orEmpty().ifBlank { "{}" })
            if (!response.isSuccessful) throw IllegalStateException(json.optString("error", "Could not submit directions"))
            json
        }
    }
}
