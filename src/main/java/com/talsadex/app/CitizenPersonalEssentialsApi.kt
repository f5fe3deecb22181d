/*
 * Wraps each Personal Essentials action in a suspend call that goes through one private request
 * helper. The helper builds the action URL, sends a GET or a JSON POST on the IO dispatcher, and
 * parses the reply as JSON. Summary, verify and status only read, while both report overloads and
 * link post a body.
 */
package com.talsadex.app

import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * Client for the Personal Essentials citizen API: summary, verify,
 * and the report create/status lifecycle.
 */
object CitizenPersonalEssentialsApi {
    private const val BASE = "https://essentials-gateway.example/api/v1/"
    private val client = CitizenHttp.client
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    /**
     * Runs on Dispatchers.IO because execute blocks the thread; a non-null body turns the call
     * into a POST, otherwise OkHttp sends a GET.
     */
    private suspend fun request(action: String, query: String = "", body: JSONObject? = null): JSONObject =
        withContext(Dispatchers.IO) {
            // Only the action is encoded here and query is appended as given, so callers must
            // encode their values, as verify("a b") does to give ?action=verify&q=a+b.
            val url = BASE + "?action=" + URLEncoder.encode(action, "UTF-8") + if (query.isBlank()) "" else "&$query"
            val request = Request.Builder().url(url).header("Accept", "application/json").apply {
                if (body != null) post(body.toString().toRequestBody(jsonType))
            }.build()
            client.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                val json = runCatching { JSONObject(text) }.getOrElse { JSONObject().put("error", "Invalid Personal Essentials response") }
                // A non-2xx reply throws CitizenApiException with the server's error text, or a
                // fallback message when it sends none, plus the HTTP code.
                if (!response.isSuccessful) throw CitizenApiException(json.optString("error", "Personal Essentials request failed"), response.code)
                json
            }
        }

    suspend fun summary(): JSONObject = request("public_summary")
    suspend fun verify(q: String): JSONObject = request("verify", "q=${URLEncoder.encode(q, "UTF-8")}")

    suspend fun report(type: String, title: String, description: String, place: String): JSONObject =
        request("report_create", body = JSONObject().put("report_type", type).put("title", title).put("description", description).put("place_id", place))

    /** The Report tab's form as sent: reason, description, product_name, receipt_number. */
    suspend fun report(body: JSONObject): JSONObject = request("report_create", body = body)

    /** Links a purchase receipt or product ID to the citizen's essentials profile; answers linked and recallMatches. */
    suspend fun link(receipt: String): JSONObject = request("receipt_link", body = JSONObject().put("receipt", receipt))

    /**
     * The receipt is encoded so characters such as & cannot split the query.
     */
    suspend fun status(receipt: String): JSONObject = request("report_status", "receipt=${URLEncoder.encode(receipt, "UTF-8")}")
}
