/*
 * Reads, uploads and deletes imported timeline data on the State service through two private
 * helpers, get and post. Both run the blocking call on the IO dispatcher with the shared
 * CitizenHttp client and raise IOException on failure. months filters the returned month list,
 * upload sends entries in batches while reporting progress, and deleteAll posts a fixed
 * confirmation value.
 */
package com.talsadex.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException

object GoogleTimelineApi {
    private const val BASE = "https://state.example/api/v1/?action="
    private val contentType = "application/json; charset=utf-8".toMediaType()

    /**
     * Empty bodies become empty objects, unparsable ones throw IOException on 2xx; non-2xx responses throw IOException with the
     * server's "error" text when present.
     */
    private suspend fun get(action: String): JSONObject = withContext(Dispatchers.IO) {
        CitizenHttp.client.newCall(Request.Builder().url(BASE + action).build()).execute().use { response ->
            val body = runCatching { JSONObject(response.body?.string().orEmpty().ifBlank { "{}" }) }.getOrElse { if (response.isSuccessful) throw IOException("Invalid Timeline service response", it) else JSONObject() }
            if (!response.isSuccessful) throw IOException(body.optString("error", "Timeline service unavailable"))
            body
        }
    }

    /**
     * Uses the same parsing and error rules as get, but sends the payload as a JSON POST body and
     * falls back to a generic upload message when a non-2xx reply has no error field.
     */
    private suspend fun post(action: String, payload: JSONObject): JSONObject = withContext(Dispatchers.IO) {
        val request = Request.Builder().url(BASE + action).post(payload.toString().toRequestBody(contentType)).build()
        CitizenHttp.client.newCall(request).execute().use { response ->
            val body = runCatching { JSONObject(response.body?.string().orEmpty().ifBlank { "{}" }) }.getOrElse { if (response.isSuccessful) throw IOException("Invalid Timeline service response", it) else JSONObject() }
            if (!response.isSuccessful) throw IOException(body.optString("error", "Timeline upload failed"))
            body
        }
    }

    suspend fun months(): List<String> {
        val array = get("citizen_timeline_import_months").optJSONArray("months") ?: return emptyList()
        // Entries that are not objects, lack month, or whose month is not exactly 7 characters are
        // skipped; a missing months array yields an empty list.
        return buildList { for (index in 0 until array.length()) array.optJSONObject(index)?.optString("month")?.takeIf { it.length == 7 }?.let(::add) }
    }

    suspend fun upload(rows: List<GoogleTimelineEntry>, progress: (Int) -> Unit): Pair<Int, Int> {
        var added = 0
        var duplicates = 0
        // Rows go out in batches of at most 100, so 250 rows make three POSTs of 100, 100 and 50
        // items; an exception in any batch ends the loop and the running totals are not returned.
        rows.chunked(100).forEach { chunk ->
            val items = JSONArray().also { array -> chunk.forEach { row -> array.put(row.json()) } }
            val response = post("citizen_timeline_import", JSONObject().put("items", items))
            added += response.optInt("added"); duplicates += response.optInt("duplicates")
            // Progress is the cumulative count the server acknowledged, with missing fields
            // counted as 0, capped at rows.size in case the reported counts exceed the rows sent.
            progress((added + duplicates).coerceAtMost(rows.size))
        }
        return added to duplicates
    }

    /**
     * A reply without a deleted field returns 0.
     */
    suspend fun deleteAll(): Int = post("citizen_timeline_import_delete", JSONObject().put("confirm", "DELETE_IMPORTED_TIMELINE")).optInt("deleted")
}
