/*
 * Runs blocking OkHttp calls to the records API on the IO dispatcher and returns the parsed JSON.
 * The get and post calls turn an unparsable body into an object holding "error", then throw with
 * that message when the status is not successful.
 */
package com.talsadex.app

import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

internal object CitizenDebtApi {
    suspend fun get(id: String? = null): JSONObject = withContext(Dispatchers.IO) {
        // A null or blank id asks for the whole list; otherwise the id is form-encoded, so "a b"
        // is sent as debt_id=a+b.
        val url = if (id.isNullOrBlank()) {
            "https://records.example/api/v1/?action=citizen_debts"
        } else {
            "https://records.example/api/v1/?action=citizen_debts&debt_id=${URLEncoder.encode(id, "UTF-8")}"
        }
        // The use block closes the response after the body has been read.
        CitizenHttp.client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            val payload = runCatching { JSONObject(response.body?.string().orEmpty()) }
                .getOrElse { JSONObject().put("error", "Unrecognized response") }
            // Throws IllegalStateException; a non-JSON error body yields "Unrecognized response".
            if (!response.isSuccessful) error(payload.optString("error", "Unable to load debt disputes"))
            payload
        }
    }

    suspend fun countries(): List<JSONObject> = withContext(Dispatchers.IO) {
        CitizenHttp.client.newCall(Request.Builder().url("https://records.example/api/v1/?action=offense_countries").build())
            .execute()
            .use { response ->
                JSONObject(response.body?.string().orEmpty().ifBlank { "{}" }).optJSONArray("countries").debtJsonList()
            }
    }

    suspend fun post(data: JSONObject): JSONObject = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url("https://records.example/api/v1/?action=citizen_debts")
            .post(data.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        CitizenHttp.client.newCall(request).execute().use { response ->
            val result = runCatching { JSONObject(response.body?.string().orEmpty()) }
                .getOrElse { JSONObject().put("error", "Unrecognized response") }
            // On failure, the server's "error" text is preferred over the default message.
            if (!response.isSuccessful) error(result.optString("error", "Debt update failed"))
            result
        }
    }
}
