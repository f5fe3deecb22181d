/*
 * Searches police citizen offenses on the reports API for a query, with the URL capping results at
 * 30, and maps each returned entry to a PoliceOffense with an id and a title; a non-2xx status
 * throws IllegalStateException with the server's error text.
 */
package com.talsadex.app

import java.net.URLEncoder

import okhttp3.Request

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun loadPoliceOffenses(q: String): List<PoliceOffense> {
    // The query is trimmed and then form-encoded, so " red car " is sent as red+car.
    val encoded = URLEncoder.encode(q.trim(), "UTF-8")
    val request = Request.Builder()
        .url("https://reports.example/api/v1/?action=police_citizen_offenses&q=$encoded&limit=30")
        .build()
    ViolationReportApi.client.newCall(request).execute().use { response ->
        val data = JSONObject(response.body?.string().orEmpty().ifBlank { "{}" })
        if (!response.isSuccessful) {
            throw IllegalStateException(data.optString("error", "Cannot load offenses"))
        }
        val array = data.optJSONArray("offenses") ?: JSONArray()
        return buildList {
            for (index in 0 until array.length()) {
                val item = array.getJSONObject(index)
                add(
                    PoliceOffense(
                        id = item.getString("offenseId"),
                        title = item.getString("title")
                    )
                )
            }
        }
    }
}
