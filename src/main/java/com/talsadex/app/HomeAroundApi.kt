/*
 * Fetches the Around feed for the signed-in account on the IO dispatcher, optionally narrowed to a
 * GPS position, and turns the JSON reply into a HomeAroundData. Failures surface as IOException.
 * Otherwise the people, items and summary sections are each read with defaults, so absent fields
 * or sections yield empty, NaN or zero values.
 */
package com.talsadex.app

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject
import org.maplibre.android.geometry.LatLng

object HomeAroundApi {
    private const val BASE = "https://citizen.example/api/v1/"
    suspend fun load(gps: LatLng? = null): HomeAroundData = withContext(Dispatchers.IO) {
        // Without a position no coordinates are sent; a position at 1.5, 2.0 appends
        // "&lat=1.5&lng=2.0".
        val gpsQuery = gps?.let { "&lat=${it.latitude}&lng=${it.longitude}" } ?: ""
        val request = Request.Builder()
            .url(BASE + "?action=citizen_around" + gpsQuery)
            .header("X-TALSADEX-USER", CitizenAccountSession.currentUsername())
            .build()
        // execute() blocks, which is why the call runs on Dispatchers.IO; use closes the response
        // even when parsing throws.
        CitizenHttp.client.newCall(request).execute().use { response ->
            val raw = response.body?.string().orEmpty()
            // An empty body, or an unparsable one on a failed response, is treated as an empty object so the error message falls back to the default
            val json = runCatching { JSONObject(raw.ifBlank { "{}" }) }.getOrElse { if (response.isSuccessful) throw IOException("Invalid Around response", it) else JSONObject() }
            // Checked after parsing so that a server-supplied "error" field becomes the exception
            // message.
            if (!response.isSuccessful) throw IOException(json.optString("error", "Could not load Around"))
            val people = buildList {
                json.optJSONArray("people")?.let { arr ->
                    for (i in 0 until arr.length()) {
                        val p = arr.getJSONObject(i)
                        // A missing or null precisionM becomes null, while missing coordinates
                        // come back from optDouble as NaN; mapRelation defaults to PUBLIC.
                        add(HomeAroundPerson(p.optString("username"), p.optString("name"), p.optString("photoUrl"), p.optString("city"), p.optString("label"), p.optDouble("latitude"), p.optDouble("longitude"), if (p.isNull("precisionM")) null else p.optDouble("precisionM"), p.optString("updatedAt"), p.optString("mapRelation", "PUBLIC"), p.optBoolean("isDemo", false)))
                    }
                }
            }
            val items = buildList {
                json.optJSONArray("items")?.let { arr ->
                    for (i in 0 until arr.length()) {
                        val p = arr.getJSONObject(i)
                        // isNull is also true for an absent key, so items without coordinates keep
                        // a null latitude and longitude.
                        add(HomeAroundItem(p.optString("id"), p.optString("type"), p.optString("title"), p.optString("summary"), p.optString("category"), p.optString("locationLabel"), if (p.isNull("latitude")) null else p.optDouble("latitude"), if (p.isNull("longitude")) null else p.optDouble("longitude"), p.optString("startsAt"), p.optString("endsAt"), p.optString("priority", "NORMAL"), p.optString("sourceSurface"), p.optString("businessId"), p.optBoolean("isDemo", false)))
                    }
                }
            }
            val summaryJson = json.optJSONObject("summary") ?: JSONObject()
            // Server counts are renamed to upper-case category keys, for example "events" to
            // EVENT; any missing count reads as 0.
            val summary = mapOf("PEOPLE" to summaryJson.optInt("people"), "ACTIVITY" to summaryJson.optInt("activity"), "EVENT" to summaryJson.optInt("events"), "PLACE" to summaryJson.optInt("places"), "ALERT" to summaryJson.optInt("alerts"), "MINE" to summaryJson.optInt("mine"), "BUSINESS" to summaryJson.optInt("business"))
            HomeAroundData(people, items, summary)
        }
    }
}
