package com.talsadex.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal object ResidenceApi {
    private const val url = "https://api.citizen.example/api/v1/?action="
    suspend fun ledger(): JSONObject = withContext(Dispatchers.IO) {
        CitizenHttp.client.newCall(
            Request.Builder().url("${url}citizen_residency").build()
        ).execute().use { response ->
            val body = runCatching { JSONObject(response.body?.string().orEmpty().ifBlank { "{}" }) }
                .getOrElse { if (response.isSuccessful) error("Invalid residence service response") else JSONObject() }
            // A missing or empty body, or a non-JSON one on a failure, parses to an empty object, so
            // the default message is used.
            if (!response.isSuccessful) {
                error(body.optString("error", "Unable to load residence history"))
            }
            // A success without a "residency" object yields an empty object, never null.
            body.optJSONObject("residency") ?: JSONObject()
        }
    }

    suspend fun search(query: String): List<JSONObject> = TalsadexPlaceSearch.cities(query)

    /** Records one stay in a locality: a picked place sends its id, a typed one only its name. */
    suspend fun registerDay(from: String, to: String, status: String, entityId: String?, entityName: String, note: String): JSONObject = add(
        JSONObject().put("operation", "ADD").put("locality_id", entityId ?: JSONObject.NULL).put("locality_name", entityName)
            .put("start_date", from).put("end_date", to).put("status", status).put("note", note)
    )

    /**
     * A non-2xx status throws IllegalStateException carrying the server's "error" text.
     */
    suspend fun add(value: JSONObject): JSONObject = withContext(Dispatchers.IO) {
        val body = value.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
        CitizenHttp.client.newCall(
            Request.Builder()
                .url("${url}citizen_residency")
                .post(body)
                .build()
        ).execute().use { response ->
            val result = runCatching { JSONObject(response.body?.string().orEmpty().ifBlank { "{}" }) }
                .getOrElse { if (response.isSuccessful) error("Invalid residence service response") else JSONObject() }
            if (!response.isSuccessful) {
                error(result.optString("error", "Unable to add residence"))
            }
            // A successful but empty reply returns an empty object.
            result
        }
    }
}
