package com.talsadex.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object CrowdsourceApi {
    private const val BASE = "https://crowd-app.example/api/social.php"
    val client: OkHttpClient = CitizenHttp.client
    val jsonType: MediaType = "application/json; charset=utf-8".toMediaType()

    val USER: String get() = CitizenAccountSession.currentUsername()

    fun parsePerson(o: JSONObject): CrowdPerson {
        val factsArr = o.optJSONArray("facts")
        val facts = mutableListOf<CrowdFact>()
        if (factsArr != null) {
            for (i in 0 until factsArr.length()) {
                val f = factsArr.getJSONObject(i)
                facts += CrowdFact(
                    fieldName = f.optString("field_name"),
                    fieldValue = f.optString("field_value"),
                    relationshipContext = f.optString("relationship_context"),
                    sourceLabel = f.optString("source_label"),
                    confidence = f.optString("confidence"),
                    factStatus = f.optString("fact_status"),
                    contributorDisplay = f.optString("display_name"),
                    createdAt = f.optString("created_at"),
                )
            }
        }
        return CrowdPerson(
            id = o.optInt("id"),
            publicId = o.optString("publicId"),
            name = o.optString("name"),
            city = o.optString("city"),
            occupation = o.optString("occupation"),
            status = o.optString("status", "CROWDSOURCED"),
            factCount = o.optInt("factCount"),
            contributorCount = o.optInt("contributorCount"),
            conflictCount = o.optInt("conflictCount"),
            facts = facts,
        )
    }

    suspend fun list(): List<CrowdPerson> = withContext(Dispatchers.IO) {
        val req = Request.Builder()
            .url("$BASE?action=crowdsource_list")
            .header("X-TALSADEX-USER", USER)
            .build()
        client.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            // A body that isn't JSON is treated as an empty object
            val parsed = runCatching { JSONObject(text) }.getOrElse { JSONObject() }
            if (!resp.isSuccessful) {
                error(parsed.optString("error", "Could not load Crowdsource"))
            }
            val arr = parsed.optJSONArray("people") ?: return@use emptyList()
            buildList {
                for (i in 0 until arr.length()) add(parsePerson(arr.getJSONObject(i)))
            }
        }
    }

    suspend fun add(
        name: String,
        city: String,
        occupation: String,
        relationship: String,
        source: String,
        sourceUrl: String,
        confidence: String,
    ): Pair<Boolean, CrowdPerson> = withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("name", name)
            .put("city", city)
            .put("occupation", occupation)
            .put("relationship", relationship)
            .put("source_label", source)
            .put("source_url", sourceUrl)
            .put("confidence", confidence)
            .toString()
        val req = Request.Builder()
            .url("$BASE?action=crowdsource_add")
            .header("X-TALSADEX-USER", USER)
            .post(body.toRequestBody(jsonType))
            .build()
        client.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            val parsed = runCatching { JSONObject(text) }.getOrElse { JSONObject() }
            if (!resp.isSuccessful) {
                error(parsed.optString("error", "Could not add person"))
            }
            val matched = parsed.optBoolean("matchedExisting")
            val person = parsePerson(parsed.getJSONObject("person"))
            matched to person
        }
    }
}
