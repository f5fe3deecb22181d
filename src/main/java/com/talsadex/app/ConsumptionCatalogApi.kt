/*
 * Sends GET requests to the consumption catalog with an action and URL-encoded extra parameters,
 * and returns the parsed JSON or throws IllegalStateException on a non-2xx status.
 */
package com.talsadex.app

import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

internal object ConsumptionCatalogApi {
    private val client = OkHttpClient()

    suspend fun get(action: String, params: Map<String, String> = emptyMap()): JSONObject = withContext(Dispatchers.IO) {
        // Each key and value is encoded, so get("stops", mapOf("q" to "a b")) gives
        // action=stops&q=a+b.
        val query = buildString {
            append("action=").append(URLEncoder.encode(action, "UTF-8"))
            params.forEach { (key, value) ->
                append("&").append(URLEncoder.encode(key, "UTF-8")).append("=").append(URLEncoder.encode(value, "UTF-8"))
            }
        }
        val request = Request.Builder().url("https://consumption.cityportal.example/api/v1/?$query").get().build()
        client.newCall(request).execute().use { response ->
            val json = JSONObject(response.body?.string() ?: "{}")
            if (!response.isSuccessful) throw IllegalStateException(json.optString("error", "Catalog unavailable"))
            json
        }
    }
}
