/*
 * Fetches one property's profile as JSON off the main thread, returning the parsed body on success
 * and throwing IOException otherwise.
 */
package com.talsadex.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.IOException
import java.net.URLEncoder
import okhttp3.Request

object CitizenPropertyProfileApi {
    suspend fun load(propertyId: String): JSONObject = withContext(Dispatchers.IO) {
        // Encoding keeps reserved characters such as ampersands inside the property_id parameter.
        val query = URLEncoder.encode(propertyId, "UTF-8")
        val request = Request.Builder()
            .url("https://state.civic-portal.example/api/v1/property.php?action=citizen_property_profile&property_id=$query")
            .header("Accept", "application/json")
            .build()
        // The execute call blocks, hence the IO dispatcher; use closes the response even if
        // parsing throws.
        CitizenHttp.client.newCall(request).execute().use { response ->
            // A missing or empty body, or an unparseable body on a failed call, falls back to an empty object.
            val body = runCatching { JSONObject(response.body?.string().orEmpty().ifBlank { "{}" }) }.getOrElse { if (response.isSuccessful) throw IOException("Invalid Property Profile response", it) else JSONObject() }
            // The server's error field becomes the message when present, otherwise a default.
            if (!response.isSuccessful) throw IOException(body.optString("error", "Unable to load Property Profile"))
            body
        }
    }
}
