/*
 * Wraps the Development service's single action endpoint: each public call names one action, and
 * request builds the URL from the base plus the encoded action, sends it on the IO dispatcher with
 * the shared CitizenHttp client, and returns the parsed JSON object. A non-success status throws
 * CitizenApiException carrying the server's error text and HTTP code.
 */
package com.talsadex.app

import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal object CitizenDevelopmentApi {
    private const val BASE = "https://development.civicapp.example/api/v1/"
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    private suspend fun request(action: String, query: String = "", body: JSONObject? = null): JSONObject = withContext(Dispatchers.IO) {
        // query is appended verbatim, so callers must encode its values themselves, as status does
        // for receipt; a blank query adds nothing.
        val url = BASE + "?action=" + URLEncoder.encode(action, "UTF-8") + if (query.isBlank()) "" else "&$query"
        val builder = Request.Builder().url(url).header("Accept", "application/json")
        // A body turns the request into a JSON POST; without one the builder stays a GET.
        body?.let { builder.post(it.toString().toRequestBody(jsonType)) }
        CitizenHttp.client.newCall(builder.build()).execute().use { response ->
            // An unparsable body is replaced by an object carrying a generic error message
            val json = runCatching { JSONObject(response.body?.string().orEmpty()) }.getOrElse { JSONObject().put("error", "Invalid Development response") }
            if (!response.isSuccessful) throw CitizenApiException(json.optString("error", "Development request failed"), response.code)
            json
        }
    }

    suspend fun summary(): JSONObject = request("public_summary")
    suspend fun report(body: JSONObject): JSONObject = request("report_create", body = body)
    suspend fun status(receipt: String): JSONObject = request("report_status", "receipt=" + URLEncoder.encode(receipt, "UTF-8"))
}
