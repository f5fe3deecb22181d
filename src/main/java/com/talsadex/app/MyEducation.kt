/*
 * Both suspend calls run on the IO dispatcher, read the bearer token from CitizenAccountSession
 * and throw IOException before any request if it is blank. load sends a GET for the records, and
 * submit POSTs JSON with assignment_id and content_text. Each call runs synchronously on
 * CitizenHttp.client, parses the body as a JSONObject, with an empty body read as {}, and returns
 * it on a 2xx status. On any other status the server's "error" field, or a fixed fallback, becomes
 * the IOException message.
 */
package com.talsadex.app

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Citizen-gated education records and coursework submission. */
internal object MyEducation {
    private const val URL =
        "https://education.civic-portal.example/api/v1/?action=citizen_my_education"

    suspend fun load(): JSONObject = withContext(Dispatchers.IO) {
        val bearer = CitizenAccountSession.bearer()
        if (bearer.isBlank()) {
            throw IOException("Sign in to your Civic account to see education records.")
        }
        val req = Request.Builder()
            .url(URL)
            .header("Authorization", "Bearer $bearer")
            .header("Accept", "application/json")
            .build()
        CitizenHttp.client.newCall(req).execute().use { r ->
            val json = runCatching { JSONObject(r.body?.string().orEmpty().ifBlank { "{}" }) }.getOrElse { if (r.isSuccessful) throw IOException("Invalid education service response", it) else JSONObject() }
            if (!r.isSuccessful) throw IOException(json.optString("error", "Could not load education records"))
            json
        }
    }

    suspend fun submit(id: String, text: String): JSONObject = withContext(Dispatchers.IO) {
        val bearer = CitizenAccountSession.bearer()
        if (bearer.isBlank()) throw IOException("Sign in to submit coursework")
        val body = JSONObject()
            .put("assignment_id", id)
            .put("content_text", text)
            .toString()
            .toRequestBody("application/json; charset=utf-8".toMediaType())
        val req = Request.Builder()
            .url("https://education.civic-portal.example/api/v1/?action=citizen_assignment_submit")
            .header("Authorization", "Bearer $bearer")
            .post(body)
            .build()
        CitizenHttp.client.newCall(req).execute().use { r ->
            val json = runCatching { JSONObject(r.body?.string().orEmpty().ifBlank { "{}" }) }.getOrElse { if (r.isSuccessful) throw IOException("Invalid education service response", it) else JSONObject() }
            if (!r.isSuccessful) throw IOException(json.optString("error", "Assignment submission failed"))
            json
        }
    }
}
