/*
 * Calls a remote business service on behalf of one user and business. Each public function passes
 * an action name through the shared request helper, which runs the call on the IO dispatcher, adds
 * identifying headers and returns the JSON reply or throws an IOException.
 */
package com.talsadex.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.io.IOException

object CitizenBusinessMSMEApi {
    private val client = CitizenHttp.client
    private val jsonType = "application/json; charset=utf-8".toMediaType()
    private const val BASE = "https://business.app.example/api/operator/v1/"

    /**
     * Any method other than "POST" sends a GET with no body, and a POST with a null body sends
     * "{}". The call blocks inside execute, so it is moved onto the IO dispatcher.
     */
    private suspend fun request(action: String, username: String, businessId: String, method: String = "GET", body: JSONObject? = null): JSONObject = withContext(Dispatchers.IO) {
        val builder = Request.Builder()
            .url(BASE + "?action=" + action)
            .header("Accept", "application/json")
            .header("X-TALSADEX-USER", username)
            .header("X-TALSADEX-BUSINESS-ID", businessId)
        if (method == "POST") builder.post((body ?: JSONObject()).toString().toRequestBody(jsonType))
        client.newCall(builder.build()).execute().use { response ->
            val text = response.body?.string()
            // A missing or empty body, or an unparseable body on a failed response, is treated as an empty object
            val parsed = runCatching { JSONObject(text.orEmpty().ifBlank { "{}" }) }.getOrElse { if (response.isSuccessful) throw IOException("Invalid business service response", it) else JSONObject() }
            // A failed status raises the body's "error" text or, if that is absent, a message such
            // as "Business service error 500".
            if (!response.isSuccessful) throw IOException(parsed.optString("error", "Business service error ${response.code}"))
            parsed
        }
    }

    /**
     * Only the "data" object is returned, and a reply without it yields an empty object rather
     * than null.
     */
    suspend fun workspace(username: String, businessId: String): JSONObject = request("workspace", username, businessId).optJSONObject("data") ?: JSONObject()

    suspend fun saveExpense(username: String, businessId: String, body: JSONObject): JSONObject =
        request("expense_save", username, businessId, method = "POST", body = body)

    suspend fun voidExpense(username: String, businessId: String, id: String): JSONObject =
        request("expense_void", username, businessId, method = "POST", body = JSONObject().put("expense_id", id))
}
