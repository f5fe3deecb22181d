/*
 * Looks up one person by a free-text query and maps the returned person object onto ReportPerson.
 * The query is trimmed before encoding, so surrounding spaces never reach the server. A
 * non-success status throws with the server's error text.
 */
package com.talsadex.app

import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

internal suspend fun ViolationReportApi.loadPerson(q: String): ReportPerson = withContext(Dispatchers.IO) {
  val enc = URLEncoder.encode(q.trim(), "UTF-8")
  val request = Request.Builder()
      .url("https://state.reportsvc.example/api/v1/?action=person_lookup&q=${enc}")
      .build()
  client.newCall(request).execute().use { response ->
    val text = response.body?.string().orEmpty()
    val json = if (text.isBlank()) "{}" else text
    val body = JSONObject(json)
    if (!response.isSuccessful) {
      error(body.optString("error", "Could not find person"))
    }
    
    // The person object and its personId, username and name are required and throw JSONException
    // when absent. The grade defaults to an empty string, the score to 0 and streamerProtected to
    // false.
    val person = body.getJSONObject("person")
    val personId = person.getString("personId")
    val username = person.getString("username")
    val displayName = person.getString("name")
    val grade = person.optString("reputationGrade")
    val score = person.optInt("reputationScore")
    val streamerProtected = person.optBoolean("streamerProtected", false)
    
    // alive is null only when the key is missing, and a present but non-boolean value reads as
    // false.
    ReportPerson(
        personId = personId,
        username = username,
        name = displayName,
        reputationGrade = grade,
        reputationScore = score,
        streamerProtected = streamerProtected,
        // The registry card fields are optional; absent ones stay empty or null.
        accountId = person.optString("accountId"),
        imageUrl = person.optString("imageUrl").ifBlank { null },
        alive = if (person.has("alive")) person.optBoolean("alive") else null,
        kind = person.optString("kind").ifBlank { null },
        residencyStatus = person.optString("residencyStatus").ifBlank { null },
    )
  }
}
