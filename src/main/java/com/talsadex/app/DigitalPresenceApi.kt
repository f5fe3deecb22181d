package com.talsadex.app

import android.content.Context
import android.net.Uri
import android.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * The Digital Presence profile: photograph and linked online accounts. Every call answers with
 * the whole "presence" object, which the screen shows as it is.
 */
object DigitalPresenceApi {
    private const val BASE = "https://civic.example/api/social.php?action="
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    /** A null body sends a GET, any body a JSON POST. Failures throw with the server's "error". */
    private fun call(action: String, body: JSONObject? = null): JSONObject {
        val builder = Request.Builder().url(BASE + action).header("Accept", "application/json")
        if (body != null) builder.post(body.toString().toRequestBody(jsonType))
        CitizenHttp.client.newCall(builder.build()).execute().use { response ->
            val json = JSONObject(response.body?.string()?.takeIf { it.isNotBlank() } ?: "{}")
            if (!response.isSuccessful) error(json.optString("error", "Digital Presence unavailable"))
            return json.getJSONObject("presence")
        }
    }

    suspend fun read(): JSONObject = withContext(Dispatchers.IO) { call("digital_presence") }

    /** payload holds "op" (add_link, check_link or remove_link) and its fields. */
    suspend fun update(payload: JSONObject): JSONObject = withContext(Dispatchers.IO) { call("digital_presence", payload) }

    /** Sends the picked image as Base64, like the other photograph uploads. */
    suspend fun upload(context: Context, uri: Uri): JSONObject = withContext(Dispatchers.IO) {
        val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: error("Cannot read the photograph")
        call("digital_presence_photo", JSONObject().put("data_base64", Base64.encodeToString(bytes, Base64.NO_WRAP)))
    }
}
