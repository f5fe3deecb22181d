/*
 * Loads the citizen workspace from the Social Affairs service on the IO dispatcher and returns the
 * raw JSON. A non-success status throws CitizenApiException with the server's "error" text when
 * there is one.
 */
package com.talsadex.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

object CitizenSocialApi {
    private const val BASE = "https://social.agency.example/api/v1/"

    suspend fun workspace(): JSONObject = withContext(Dispatchers.IO) {
        val username = CitizenAccountSession.currentUsername()
        val request = Request.Builder()
            .url(BASE + "?action=citizen")
            .header("Accept", "application/json")
            .apply {
                // The user header is only attached when a session username is present, so
                // anonymous calls go out without it.
                if (username.isNotBlank()) header("X-TALSADEX-USER", username)
            }
            .build()

        CitizenHttp.client.newCall(request).execute().use { response ->
            val text = response.body?.string()
            // An unparseable body becomes an object holding only an error message; a failed status
            // then reports that message, while a successful status returns that object to the
            // caller.
            val json = runCatching { JSONObject(text ?: "") }
                .getOrDefault(JSONObject().put("error", "Invalid Social Affairs response"))
            if (!response.isSuccessful) {
                throw CitizenApiException(
                    json.optString("error", "Social Affairs request failed"),
                    response.code
                )
            }
            json
        }
    }
}
