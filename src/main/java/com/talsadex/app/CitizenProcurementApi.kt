/*
 * Fetches a public JSON summary on the IO dispatcher and returns the parsed body, or throws
 * CitizenApiException with the response's error text and HTTP code.
 */
package com.talsadex.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.io.use
import okhttp3.Request
import org.json.JSONObject

internal object CitizenProcurementApi {
    private const val URL = "https://procurement.portal.example/api/v1/?action=public_summary"
    suspend fun summary(): JSONObject = withContext(Dispatchers.IO) {
        CitizenHttp.client.newCall(Request.Builder().url(URL).header("Accept", "application/json").build()).execute().use {
            val raw = it.body?.string().orEmpty()
            // A body that isn't valid JSON becomes an object with a fixed error message, so a
            // failed request still reports readable text.
            val json = runCatching { JSONObject(raw) }.getOrElse { JSONObject().put("error", "Invalid Procurement response") }
            if (!it.isSuccessful) throw CitizenApiException(json.optString("error", "Procurement request failed"), it.code)
            json
        }
    }
}
