/*
 * Calls the citizen API's face endpoints over the shared HTTP client, with each call moved to the
 * IO dispatcher. status reads the current enrollment state. enroll uploads pose samples and
 * returns the resulting state. verify uploads samples with a purpose and returns a token. All
 * three parse the body as JSON, treating a blank body as an empty object, and throw
 * IllegalStateException on a non-2xx response.
 */
package com.talsadex.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

object TalsadexFaceIdApi {
    private const val BASE = "https://citizen.example/api/citizen/v1/"
    private val client: OkHttpClient = CitizenHttp.client
    private val jsonType: MediaType = "application/json; charset=utf-8".toMediaType()

    suspend fun status(): TalsadexFaceIdStatus = withContext(Dispatchers.IO) {
        val request = Request.Builder().url("$BASE?action=face_status").build()
        client.newCall(request).execute().use { response ->
            val json = JSONObject(response.body?.string().orEmpty().ifBlank { "{}" })
            // error() throws IllegalStateException with the server's "error" text when present; a
            // blank or error-less body falls back to the fixed message.
            if (!response.isSuccessful) error(json.optString("error", "Could not load TALSADEX Face ID"))
            // This throws JSONException if "faceId" is absent, even on a successful response.
            val face = json.getJSONObject("faceId")
            TalsadexFaceIdStatus(
                enrolled = face.optBoolean("enrolled"),
                verificationState = face.optString("verificationState"),
                capturedAt = face.optString("capturedAt")
            )
        }
    }

    /**
     * Each sample becomes one {"pose", "data_base64"} object in list order; an empty list yields
     * an empty array.
     */
    private fun samplesJson(samples: List<TalsadexFaceSample>): JSONArray =
        JSONArray().apply {
            samples.forEach { sample ->
                put(JSONObject().put("pose", sample.pose).put("data_base64", sample.dataBase64))
            }
        }

    suspend fun enroll(samples: List<TalsadexFaceSample>): TalsadexFaceIdStatus = withContext(Dispatchers.IO) {
        val body = JSONObject().put("samples", samplesJson(samples))
        val request = Request.Builder()
            .url("$BASE?action=face_enroll")
            .post(body.toString().toRequestBody(jsonType))
            .build()
        client.newCall(request).execute().use { response ->
            val json = JSONObject(response.body?.string().orEmpty().ifBlank { "{}" })
            if (!response.isSuccessful) error(json.optString("error", "Face enrollment failed"))
            val face = json.getJSONObject("faceId")
            TalsadexFaceIdStatus(
                enrolled = face.optBoolean("enrolled", true),
                verificationState = face.optString("verificationState", "VERIFIED"),
                capturedAt = face.optString("capturedAt")
            )
        }
    }

    suspend fun verify(samples: List<TalsadexFaceSample>, purpose: String): String = withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("samples", samplesJson(samples))
            .put("purpose", purpose)
        val request = Request.Builder()
            .url("$BASE?action=face_verify")
            .post(body.toString().toRequestBody(jsonType))
            .build()
        client.newCall(request).execute().use { response ->
            val json = JSONObject(response.body?.string().orEmpty().ifBlank { "{}" })
            if (!response.isSuccessful) error(json.optString("error", "Face verification failed"))
            val face = json.getJSONObject("faceId")
            // A 2xx reply with "verified" false or absent still throws, and getString throws if
            // "token" is missing, so a token is returned only on explicit success.
            if (!face.optBoolean("verified")) error("Face verification failed")
            face.getString("token")
        }
    }
}
