/*
 * Talks to a crowdsourcing endpoint over HTTP to list people, add a person with an optional first
 * fact, or add one fact to an existing person. Each call builds a blocking OkHttp request, runs it
 * on the IO dispatcher and sends the current username in the X-TALSADEX-USER header. When the
 * status is not a success, the call throws, using the reply's "error" text or a default message.
 * Person objects returned by list and add go through parsePerson, which also turns the nested
 * facts array into CrowdFact values.
 */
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

    /**
     * This getter runs on every access, so each request carries whoever is signed in when it is
     * built, not when the object was first used.
     */
    val USER: String get() = CitizenAccountSession.currentUsername()

    /**
     * Missing keys become empty strings or 0 through optString and optInt, and status falls back
     * to "CROWDSOURCED". A missing facts array gives an empty list, but any entry in facts that is
     * not an object makes getJSONObject throw.
     */
    fun parsePerson(o: JSONObject): CrowdPerson {
        val factsArr = o.optJSONArray("facts")
        val facts = mutableListOf<CrowdFact>()
        if (factsArr != null) {
            for (i in 0 until factsArr.length()) {
                val f = factsArr.getJSONObject(i)
                facts += CrowdFact(
                    field = f.optString("field_name"),
                    value = f.optString("field_value"),
                    relationship = f.optString("relationship_context"),
                    source = f.optString("source_label"),
                    confidence = f.optString("confidence"),
                    status = f.optString("fact_status"),
                    contributor = f.optString("display_name"),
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
            // An empty body, or a body that isn't JSON on a failed response, is treated as an empty object
            val parsed = runCatching { JSONObject(text.ifBlank { "{}" }) }.getOrElse { if (resp.isSuccessful) error("Invalid Crowdsource response") else JSONObject() }
            // The status check comes after parsing so that the server's "error" message, if any,
            // can be used in the exception.
            if (!resp.isSuccessful) {
                error(parsed.optString("error", "Could not load Crowdsource"))
            }
            // A successful reply with no "people" array returns an empty list rather than failing.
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
            // Unlike list, a blank body is not replaced with "{}", so it fails to parse and falls
            // back to an empty object. On a success status, the missing "person" key then makes
            // getJSONObject throw.
            val parsed = runCatching { JSONObject(text) }.getOrElse { JSONObject() }
            if (!resp.isSuccessful) {
                error(parsed.optString("error", "Could not add person"))
            }
            // An absent "matchedExisting" key reads as false, so the first value of the pair is
            // true only when the server sends it as true.
            val matched = parsed.optBoolean("matchedExisting")
            val person = parsePerson(parsed.getJSONObject("person"))
            matched to person
        }
    }

    /** Adds a person without a first fact; the saved (or matched) person is returned. */
    suspend fun addPerson(name: String, occupation: String, city: String): CrowdPerson =
        add(name, city, occupation, "", "", "", "FIRSTHAND").second

    /** Adds one fact to the person [personId]; the server keeps conflicting values side by side. */
    suspend fun contribute(personId: Int, field: String, value: String, relationship: String, sourceKind: String): Unit = withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("person_id", personId)
            .put("field_name", field)
            .put("field_value", value)
            .put("relationship_context", relationship)
            .put("source_kind", sourceKind)
            .toString()
        val req = Request.Builder()
            .url("$BASE?action=crowdsource_contribute")
            .header("X-TALSADEX-USER", USER)
            .post(body.toRequestBody(jsonType))
            .build()
        // The body is read only to get an error message; on a success status the call returns Unit
        // whatever the body contains.
        client.newCall(req).execute().use { resp ->
            val parsed = runCatching { JSONObject(resp.body?.string().orEmpty()) }.getOrElse { JSONObject() }
            if (!resp.isSuccessful) error(parsed.optString("error", "Could not add contribution"))
        }
    }
}
