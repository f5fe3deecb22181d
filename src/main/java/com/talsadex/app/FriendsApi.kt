/*
 * Talks to one fixed friendships endpoint on the State service. load sends a GET and change posts
 * the given object as JSON. Both return the parsed reply and run the blocking call on the IO
 * dispatcher through the shared CitizenHttp client.
 */
package com.talsadex.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal object FriendsApi {
    private const val url = "https://state.example/api/v1/?action=citizen_friendships"
    suspend fun load(): JSONObject = call(null)
    suspend fun change(data: JSONObject): JSONObject = call(data)

    private suspend fun call(data: JSONObject?): JSONObject = withContext(Dispatchers.IO) {
        val request = Request.Builder().url(url).apply {
            if (data != null) post(data.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
        }.build()
        // A blank body parses as an empty object. On non-2xx, the server's error text or else the
        // HTTP code is thrown as an IllegalStateException.
        CitizenHttp.client.newCall(request).execute().use { response ->
            val body = runCatching { JSONObject(response.body?.string().orEmpty().ifBlank { "{}" }) }.getOrElse { if (response.isSuccessful) error("Invalid State service response") else JSONObject() }
            if (!response.isSuccessful) error(body.optString("error", "State service HTTP ${response.code}"))
            body
        }
    }
}
