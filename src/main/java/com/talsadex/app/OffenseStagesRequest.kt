/*
 * Fetches offense stages from the reports API with a blocking OkHttp call, maps each JSON stage to
 * a ReportOffenseStage, and throws IllegalStateException with the server's error text on a non-2xx
 * status.
 */
package com.talsadex.app

import okhttp3.Request

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun loadStages(): List<ReportOffenseStage> {
    val request = Request.Builder()
        .url("https://reports.example/api/v1/?action=offense_stages")
        .build()
    ViolationReportApi.client.newCall(request).execute().use { response ->
        val data = JSONObject(response.body?.string().orEmpty().ifBlank { "{}" })
        if (!response.isSuccessful) {
            throw IllegalStateException(data.optString("error", "Could not load offense stages"))
        }
        val array = data.optJSONArray("stages") ?: JSONArray()
        return buildList {
            for (index in 0 until array.length()) {
                val item = array.getJSONObject(index)
                val level = item.optInt("level", 0)
                // optInt gives 0 for a missing or non-numeric level, so those entries and any
                // level of 0 or below are dropped, while level 3 is kept.
                if (level <= 0) continue
                add(
                    ReportOffenseStage(
                        level = item.getInt("level"),
                        name = item.getString("name"),
                        punishment = item.getString("punishment")
                    )
                )
            }
        }
    }
}
