/*
 * Searches places for a query over HTTP on the IO dispatcher and returns the objects in the
 * response's "places" array, throwing on a failed status or on an unreadable successful body.
 */
package com.talsadex.app

import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

object TalsadexPlaceSearch {
  suspend fun cities(query: String): List<JSONObject> = withContext(Dispatchers.IO) {
    // URLEncoder form-encodes the query, so "New York" is sent as "New+York".
    val url = "https://state.civic-app.example/api/v1/?action=citizen_residency_osm_search&q=${URLEncoder.encode(query, "UTF-8")}"
    CitizenHttp.client.newCall(Request.Builder().url(url).build()).execute().use { response ->
      // An empty body, or an unreadable one on a failed response, is treated as an empty object
      val json = runCatching { JSONObject(response.body?.string().orEmpty().ifBlank { "{}" }) }.getOrElse { if (response.isSuccessful) error("Invalid place search response") else JSONObject() }
      // A failed status throws the server's "error" text, or a default message when that text is
      // absent.
      if (!response.isSuccessful) error(json.optString("error", "Place search unavailable"))
      // A missing "places" array yields an empty list, and entries that are not objects are
      // dropped below.
      val places = json.optJSONArray("places") ?: return@withContext emptyList()
      (0 until places.length()).mapNotNull { places.optJSONObject(it) }
    }
  }
}
