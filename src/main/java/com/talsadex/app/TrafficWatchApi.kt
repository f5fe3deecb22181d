/*
 * Fetches a traffic picture around one map point from a JSON web service and turns it into cell
 * and road records. flow runs the blocking call on the IO dispatcher and reads the body as JSON
 * before checking the status, so failures carry the server's message. It then packs cells,
 * generation time, advisory and roads into one snapshot.
 */
package com.talsadex.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject
import org.maplibre.android.geometry.LatLng

object TrafficWatchApi {
    private const val ROOT = "https://transport.example/api/v1/?action="

    suspend fun flow(center: LatLng): TrafficWatchSnapshot = withContext(Dispatchers.IO) {
        val url = "${ROOT}traffic_flow&lat=${center.latitude}&lng=${center.longitude}"
        val request = Request.Builder().url(url).header("Accept", "application/json").build()
        CitizenHttp.client.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            val obj = JSONObject(text)
            if (!response.isSuccessful) throw IllegalStateException(obj.optString("error", "Traffic service unavailable"))
            val array = obj.optJSONArray("segments")
            val cells = buildList {
                for (i in 0 until (array?.length() ?: 0)) {
                    val item = array!!.getJSONObject(i)
                    add(TrafficWatchCell(item.optDouble("cellLat"), item.optDouble("cellLng"), item.optInt("direction"), item.optDouble("avgSpeedKph"), item.optString("state"), item.optInt("contributorCount")))
                }
            }
            val roadArray = obj.optJSONArray("roadSegments")
            val roads = buildList {
                for (i in 0 until (roadArray?.length() ?: 0)) {
                    val item = roadArray!!.getJSONObject(i)
                    // A road with no geometry array is skipped, as is any point that is not itself
                    // an array.
                    val raw = item.optJSONArray("geometry") ?: continue
                    val geometry = buildList {
                        for (j in 0 until raw.length()) {
                            val pair = raw.optJSONArray(j) ?: continue
                            // Points arrive as [lng, lat]
                            add(LatLng(pair.optDouble(1), pair.optDouble(0)))
                        }
                    }
                    // Fewer than two points cannot draw a line, so such roads are dropped.
                    if (geometry.size >= 2) add(TrafficWatchRoad(geometry, item.optDouble("avgSpeedKph"), item.optString("state"), item.optInt("contributors")))
                }
            }
            TrafficWatchSnapshot(cells, obj.optString("generatedAt"), obj.optString("advisory"), roads)
        }
    }
}
