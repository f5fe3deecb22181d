/*
 * Fetches driving routes for a start point and a destination over one JSON POST and maps the reply
 * onto TrafficDirectionsResult. The blocking call runs on the IO dispatcher, so callers suspend
 * instead of blocking. A failed status throws with the server's message. Otherwise, each route's
 * points and steps are parsed, and the place labels fall back to the caller's inputs.
 */
package com.talsadex.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.maplibre.android.geometry.LatLng

object TrafficDirectionsApi {
    /**
     * Exceptions from the network call, from JSON parsing or from error() are not caught here and
     * reach the caller.
     */
    suspend fun directions(start: LatLng, destination: String, origin: String = ""): TrafficDirectionsResult = withContext(Dispatchers.IO) {
        val payload = JSONObject()
            .put("lat", start.latitude)
            .put("lng", start.longitude)
            .put("destination", destination)
            .put("origin", origin)
        val request = Request.Builder()
            .url("https://transport.example/api/v1/?action=traffic_directions")
            .header("Accept", "application/json")
            .post(payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()

        CitizenHttp.client.newCall(request).execute().use { response ->
            val root = JSONObject(response.body?.string().orEmpty())
            if (!response.isSuccessful) error(root.optString("error", "Could not calculate route"))

            val routes = mutableListOf<TrafficRouteOption>()
            val routeArray = root.optJSONArray("routes")
            if (routeArray != null) {
                for (index in 0 until routeArray.length()) {
                    val item = routeArray.getJSONObject(index)
                    val geomArray = item.optJSONArray("geometry")
                    val geometry = mutableListOf<LatLng>()
                    if (geomArray != null) {
                        for (geomIndex in 0 until geomArray.length()) {
                            // Points arrive as [lng, lat]
                            val point = geomArray.optJSONArray(geomIndex) ?: continue
                            // The pair is swapped into LatLng(lat, lng), so [35.2, 31.7] becomes
                            // latitude 31.7 and longitude 35.2.
                            geometry.add(LatLng(point.optDouble(1), point.optDouble(0)))
                        }
                    }
                    // A route with fewer than two usable points is dropped whole, and its steps
                    // are never read.
                    if (geometry.size >= 2) {
                        val steps = mutableListOf<TrafficRouteStep>()
                        val stepsArray = item.optJSONArray("steps")
                        if (stepsArray != null) {
                            for (stepIndex in 0 until stepsArray.length()) {
                                // Entries that are not objects are skipped, and a missing
                                // distanceMeters becomes 0.
                                val step = stepsArray.optJSONObject(stepIndex) ?: continue
                                steps.add(TrafficRouteStep(step.optString("instruction"), step.optInt("distanceMeters")))
                            }
                        }
                        // Missing fields default to 0 for ints, NaN for doubles and false for the
                        // flag. liveCoveragePct is stored as coverage.
                        routes.add(TrafficRouteOption(item.optInt("etaSeconds"), item.optInt("baselineSeconds"), item.optDouble("distanceMeters"), item.optBoolean("trafficAdjusted"), item.optDouble("liveCoveragePct"), geometry.toList(), steps.toList()))
                    }
                }
            }

            TrafficDirectionsResult(
                root.optJSONObject("origin")?.optString("label", if (origin.isBlank()) "Current location" else origin) ?: if (origin.isBlank()) "Current location" else origin,
                root.optJSONObject("destination")?.optString("label", destination) ?: destination,
                routes.toList()
            )
        }
    }
}
