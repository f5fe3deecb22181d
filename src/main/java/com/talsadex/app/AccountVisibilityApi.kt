/*
 * Reads and changes the current user's account visibility over HTTP, with all network work on the
 * IO dispatcher. Both calls hit the same action URL with the user header: load sends a GET, and
 * set POSTs a JSON body. Every reply is read in full, then either turned into a thrown error or
 * parsed into an AccountVisibilityState.
 */
package com.talsadex.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal object AccountVisibilityApi {
    private const val BASE = "https://civic.example/api/social.php"
    private val client = CitizenHttp.client
    private val jsonType = "application/json; charset=utf-8".toMediaType()
    /**
     * A getter, so each request sends the username current at the moment it is built.
     */
    private val user get() = CitizenAccountSession.currentUsername()

    private fun parse(raw: String): AccountVisibilityState {
        // Throws if the reply has no visibility object; a missing effective value falls back to
        // Public and a missing lockedPublic to false.
        val currentObject = JSONObject(raw).getJSONObject("visibility")
        // An absent lockReasons array yields an empty list, not null.
        val reasons = currentObject.optJSONArray("lockReasons")
            ?.let { array -> List(array.length()) { index -> array.getString(index) } }
            .orEmpty()
        return AccountVisibilityState(
            effective = currentObject.optString("effective", "Public"),
            lockedPublic = currentObject.optBoolean("lockedPublic", false),
            lockReasons = reasons,
            // A blank value or the literal "null" means no public figure type.
            publicFigureType = currentObject.optString("publicFigureType")
                .takeIf { it.isNotBlank() && it != "null" },
        )
    }

    suspend fun load(): AccountVisibilityState = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url("$BASE?action=account_visibility")
            .header("X-TALSADEX-USER", user)
            .build()
        // use closes the response once the body has been read and parsed.
        client.newCall(request).execute().use { response ->
            val raw = response.body?.string().orEmpty()
            // For a non-2xx code, the server's error field is used if the body parses and the
            // field is non-blank; otherwise the message is, for example, "Visibility 403". error
            // throws IllegalStateException.
            if (!response.isSuccessful) {
                error(
                    runCatching { JSONObject(raw).optString("error") }
                        .getOrNull()?.takeIf { it.isNotBlank() } ?: "Visibility ${response.code}"
                )
            }
            parse(raw)
        }
    }

    suspend fun set(value: String): AccountVisibilityState = withContext(Dispatchers.IO) {
        // Sends the given value unchecked, as the visibility field of a JSON object.
        val body = JSONObject().put("visibility", value).toString()
            .toRequestBody(jsonType)
        val request = Request.Builder()
            .url("$BASE?action=account_visibility")
            .header("X-TALSADEX-USER", user)
            .post(body)
            .build()
        client.newCall(request).execute().use { response ->
            val raw = response.body?.string().orEmpty()
            // The same failure handling as load, so callers see one kind of error from both calls.
            if (!response.isSuccessful) {
                error(
                    runCatching { JSONObject(raw).optString("error") }
                        .getOrNull()?.takeIf { it.isNotBlank() } ?: "Visibility ${response.code}"
                )
            }
            parse(raw)
        }
    }
}
