/*
 * Wraps an environment reporting service. Each public call goes through request, which builds an
 * action URL, posts a JSON body when one is given, runs the blocking call on the IO dispatcher and
 * returns the parsed JSON. The form overload of report builds its body with reportBody and hands
 * it to the body overload. Receipt lookups encode the receipt themselves, because request appends
 * the query verbatim.
 */
package com.talsadex.app

import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal object CitizenEnvironmentApi {
    private const val BASE = "https://environment.service.example/api/v1/"
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    /**
     * With no body the builder stays a GET, and a blank query adds only the action parameter.
     */
    private suspend fun request(action: String, query: String = "", body: JSONObject? = null): JSONObject = withContext(Dispatchers.IO) {
        val encodedAction = URLEncoder.encode(action, "UTF-8")
        val url = "${BASE}?action=$encodedAction${if (query.isBlank()) "" else "&$query"}"
        val builder = Request.Builder().url(url).header("Accept", "application/json")
        if (body != null) builder.post(body.toString().toRequestBody(jsonType))
        CitizenHttp.client.newCall(builder.build()).execute().use { response ->
            val text = response.body?.string()
            // A missing or non-JSON body becomes an object holding only an error key, which is
            // returned unchanged on success.
            val parsed = runCatching { JSONObject(text ?: "") }.getOrElse { JSONObject().put("error", "Invalid Environment response") }
            if (!response.isSuccessful) {
                // Failure statuses throw with the server's error text, or a generic message, plus
                // the HTTP code.
                throw CitizenApiException(parsed.optString("error", "Environment request failed"), response.code)
            }
            parsed
        }
    }

    suspend fun summary(): JSONObject = request("public_summary")
    suspend fun report(body: JSONObject): JSONObject = request("report_create", body = body)
    /** The Report tab's form; the reporter's saved receipt goes with it. */
    suspend fun report(type: String, receipt: String, location: String, place: String, detail: String, description: String, attestation: String): JSONObject =
        report(reportBody(type, receipt, location, place, detail, description, attestation))
    /**
     * Builds the body without any network call, sending type as report_type and place as place_id.
     */
    internal fun reportBody(type: String, receipt: String, location: String, place: String, detail: String, description: String, attestation: String): JSONObject =
        JSONObject().put("report_type", type).put("receipt", receipt).put("location", location).put("place_id", place).put("detail", detail).put("description", description).put("attestation", attestation)
    /** The reporter profile a receipt belongs to: display_name, status, trust_score. */
    suspend fun profile(receipt: String): JSONObject = request("reporter_profile", "receipt=${URLEncoder.encode(receipt, "UTF-8")}")
    suspend fun status(receipt: String): JSONObject = request("report_status", "receipt=${URLEncoder.encode(receipt, "UTF-8")}")
}
