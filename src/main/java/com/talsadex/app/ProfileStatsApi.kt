/*
 * Fetches a user's profile statistics from the server on the IO dispatcher and turns the JSON
 * "profile" object into a ProfileEvidenceStats. The request reuses the shared CitizenHttp client
 * and sends the signed-in username from CitizenAccountSession as a header. Failures reach the
 * caller as thrown exceptions.
 */
package com.talsadex.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject
import java.net.URLEncoder

object ProfileStatsApi {
    private val client = CitizenHttp.client

    suspend fun load(username: String): ProfileEvidenceStats = withContext(Dispatchers.IO) {
        // Encoding keeps characters such as & or spaces from breaking the query string.
        val safeUsername = URLEncoder.encode(username, "UTF-8")
        val request = Request.Builder()
            .url("https://talsadex.com/api/social.php?action=profile_stats&username=$safeUsername")
            .header("X-TALSADEX-USER", CitizenAccountSession.currentUsername())
            .build()
        client.newCall(request).execute().use { response ->
            val raw = response.body?.string().orEmpty()
            // A body that is not JSON becomes an empty object, so the error branch falls back to
            // its default message.
            val json = runCatching { JSONObject(raw) }.getOrElse { JSONObject() }
            if (!response.isSuccessful) {
                error(json.optString("error", "Could not load profile reports"))
            }
            // This throws if a successful reply lacks "profile"; missing counters read as 0 and a
            // missing lastPostAt as "".
            val profileJson = json.getJSONObject("profile")
            ProfileEvidenceStats(
                posts            = profileJson.optInt("posts"),
                sources          = profileJson.optInt("sources"),
                attestations     = profileJson.optInt("attestations"),
                challenges       = profileJson.optInt("challenges"),
                reportsReceived  = profileJson.optInt("reportsReceived"),
                lastPostAt       = profileJson.optString("lastPostAt"),
            )
        }
    }
}
