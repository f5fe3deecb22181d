package com.talsadex.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Declared sources of income on the employment and income service: income_form (the categories,
 * their fields and my entries), income_save and income_delete. A body makes the call a POST.
 */
object CitizenIncomeFormApi {
    private const val URL = "https://employment.civicapp.example/api/citizen/v1/?action="
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    suspend fun call(action: String, body: JSONObject? = null): JSONObject = withContext(Dispatchers.IO) {
        val request = Request.Builder().url(URL + action).header("Accept", "application/json")
        if (body != null) request.post(body.toString().toRequestBody(jsonType))
        CitizenHttp.client.newCall(request.build()).execute().use { response ->
            val parsed = runCatching { JSONObject(response.body?.string().orEmpty().ifBlank { "{}" }) }.getOrElse { if (response.isSuccessful) error("Invalid income service response") else JSONObject() }
            if (!response.isSuccessful) error(parsed.optString("error", "Income service error ${response.code}"))
            parsed
        }
    }
}
