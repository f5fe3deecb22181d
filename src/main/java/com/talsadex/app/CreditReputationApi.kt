/*
 * Fetches a user's credit reputation with a blocking HTTP call on the shared CitizenHttp client
 * and maps the JSON reply into CreditReputation, its factors and its history; the response is
 * closed once parsing ends.
 */
package com.talsadex.app

import java.net.URLEncoder
import kotlin.math.roundToInt
import okhttp3.Request
import org.json.JSONObject

object CreditReputationApi {
    fun fetch(username: String): CreditReputation {
        val encoded = URLEncoder.encode(username, "UTF-8")
        val request = Request.Builder()
            .url("https://social.example/api/social.php?action=reputation_details&username=$encoded").build()
        CitizenHttp.client.newCall(request).execute().use { response ->
            // An unreadable body is treated as an empty JSON object
            val json = runCatching { JSONObject(response.body?.string().orEmpty()) }.getOrDefault(JSONObject())
            // A failed status throws IllegalStateException with the server's error text, or a
            // default message when the body has none.
            if (!response.isSuccessful) error(json.optString("error", "Reputation unavailable"))
            // A missing reputation, components or history key throws JSONException.
            val r = json.getJSONObject("reputation")
            val components = r.getJSONArray("components")
            val history = r.getJSONArray("history")
            // A score of 72.5 rounds to 73; the final flag is true only when historyVisibility is
            // OWNER.
            return CreditReputation(r.optString("name"), r.getDouble("score").roundToInt(), r.optString("grade"),
                r.optString("asOf"),
                (0 until components.length()).map { i -> components.getJSONObject(i).let {
                    CreditFactor(it.optString("name"), it.getInt("score"), it.getInt("weight"), it.getDouble("weightedPoints"), it.optString("description"))
                }},
                (0 until history.length()).map { i -> history.getJSONObject(i).let {
                    CreditAdjustment(it.getInt("points"), it.optString("action"), it.optString("outcome"), it.optString("createdAt"), it.optString("expiresAt"))
                }}, r.optString("historyVisibility") == "OWNER")
        }
    }
}
