/*
 * Builds and synchronously executes one HTTP call to the State service and returns its parsed JSON
 * body. The action goes into the query string. User and offline-operation headers are added only
 * when given, and a JSON body only for POST. Failed responses become a CitizenApiException
 * carrying the server's error text or a default message with the status code.
 */
package com.talsadex.app

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

public fun performRequest(
    action: String,
    username: String?,
    operation: CitizenOfflineOperation?,
    operationMode: String?,
    method: String,
    requestBody: JSONObject?
): JSONObject {
    val request = Request.Builder()
        .url("https://state.example/api/v1/?action=$action")
        .let { builder ->
            if (username.isNullOrBlank()) builder else builder.header("X-TALSADEX-USER", username)
        }
        .let { builder ->
            if (operation == null) {
                builder
            } else {
                // Offline calls carry the operation id and owner; a null operationMode is sent as
                // MANUAL_OFFLINE.
                builder
                    .header("X-TALSADEX-OFFLINE-OPERATION", operation.operationId)
                    .header("X-TALSADEX-OFFLINE-OWNER", operation.owner)
                    .header("X-TALSADEX-OPERATION-MODE", operationMode ?: "MANUAL_OFFLINE")
            }
        }
        .apply {
            // Any other method leaves OkHttp's default GET with no body; a null requestBody is
            // posted as an empty object.
            if (method == "POST") {
                val payload = requestBody ?: JSONObject()
                post(payload.toString().toRequestBody(CitizenStateApi.jsonType))
            }
        }
        .build()
    CitizenStateApi.client.newCall(request).execute().use { response ->
        val body = response.body?.string().orEmpty()
        // An empty body, or an unparsable body on a failed response, is treated as an empty JSON object
        val json = runCatching { JSONObject(body.ifBlank { "{}" }) }.getOrElse { if (response.isSuccessful) throw CitizenApiException("Invalid State service response", response.code) else JSONObject() }
        if (!response.isSuccessful) {
            throw CitizenApiException(
                json.optString("error", "State service error ${response.code}"),
                response.code
            )
        }
        return json
    }
}
