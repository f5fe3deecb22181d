/*
 * Calls a communications HTTP service through the shared CitizenHttp client on the IO dispatcher,
 * appending the action to a fixed query URL. get and post handle replies the same way: the body is
 * parsed as JSON, an unparsable body becomes an object holding an error field, and a failed status
 * throws IllegalStateException with that error text. submitCase and caseStatus build their
 * requests on top of post and get.
 */
package com.talsadex.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

object CommunicationsApi {
    private const val BASE = "https://communications.civic-portal.example/api/v1/?action="
    suspend fun get(action: String): JSONObject = withContext(Dispatchers.IO) {
        CitizenHttp.client.newCall(Request.Builder().url(BASE + action).build()).execute().use { response ->
            val body = response.body?.string()
            // A non-JSON reply, including an empty one, yields an object holding only "error", so
            // a successful status returns that object instead of throwing.
            val json = runCatching { JSONObject(body.orEmpty()) }.getOrElse { JSONObject().put("error", "Unrecognized server response") }
            if (!response.isSuccessful) throw IllegalStateException(json.optString("error", "Service unavailable"))
            json
        }
    }
    /**
     * Serializes data as UTF-8 JSON and posts it; reply handling matches get, with a different
     * default error text.
     */
    suspend fun post(action: String, data: JSONObject): JSONObject = withContext(Dispatchers.IO) {
        val body = data.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
        CitizenHttp.client.newCall(Request.Builder().url(BASE + action).post(body).build()).execute().use { response ->
            val text = response.body?.string()
            val json = runCatching { JSONObject(text.orEmpty()) }.getOrElse { JSONObject().put("error", "Unrecognized server response") }
            if (!response.isSuccessful) throw IllegalStateException(json.optString("error", "Submission failed"))
            json
        }
    }
    /** Files a Communications case (OUTAGE, COMPLAINT, INTERFERENCE, NUMBER_PORT or POSTAL); the answer carries case_id. */
    suspend fun submitCase(type: String, region: String, details: String): JSONObject =
        post("report_create", JSONObject().put("report_type", type).put("region", region).put("details", details))
    /** The status of a case by its Case_ID or receipt. */
    suspend fun caseStatus(receipt: String): JSONObject = get("report_status&receipt=" + java.net.URLEncoder.encode(receipt, "UTF-8"))
}
