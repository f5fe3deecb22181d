/*
 * Fetches one violation by id for a given country and returns it as a ReportViolation parsed by
 * parseReportRows. A non-success status throws with the server's error text, defaulting to a
 * not-available message.
 */
package com.talsadex.app

import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun ViolationReportApi.loadReport(id: String, country: String): ReportViolation = withContext(Dispatchers.IO) {
  val encodedId = URLEncoder.encode(id, "UTF-8")
  val encodedCountry = URLEncoder.encode(country, "UTF-8")
  val request = Request.Builder()
      .url("https://state.reportsvc.example/api/v1/?action=violation_lookup&id=${encodedId}&country=${encodedCountry}")
      .build()
  client.newCall(request).execute().use { response ->
    val text = response.body?.string().orEmpty()
    val json = if (text.isBlank()) "{}" else text
    val body = JSONObject(json)
    if (!response.isSuccessful) {
      error(body.optString("error", "This offense is not available in the selected country"))
    }
    // The violation object is required, and getJSONObject throws JSONException when it is missing.
    val violation = body.getJSONObject("violation")
    // Reuse the row parser by wrapping the single object in an array
    val arr = JSONArray()
    arr.put(violation)
    val parsed = parseReportRows(arr)
    // first() throws NoSuchElementException if the parser returns no rows for the wrapped object.
    parsed.first()
  }
}
