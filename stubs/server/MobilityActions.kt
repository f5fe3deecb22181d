// Stand-in for the state's servers: Around (citizen_around), Traffic Watch (traffic_observe,
// traffic_flow), directions, community guides and the Timeline with its import (city search is
// HomeActions' citizen_residency_osm_search),
// answered from stubs/seed/mobility.json and what users send.
package com.talsadex.stubs

import java.time.Instant
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

private val mobility by lazy { StubServer.seed("mobility") }
private fun JSONArray.rows() = (0 until length()).map { getJSONObject(it) }
private val observations get() = StubServer.records("*", "traffic-observations")
private val submittedGuides get() = StubServer.records("*", "community-guides")

/** Metres between two points on the earth. */
private fun metres(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
    val dLat = (lat2 - lat1) * PI / 180
    val dLng = (lng2 - lng1) * PI / 180
    val a = sin(dLat / 2).pow(2) + cos(lat1 * PI / 180) * cos(lat2 * PI / 180) * sin(dLng / 2).pow(2)
    return 2 * 6_371_000 * asin(sqrt(a))
}

/** "lat, lng" as typed, else the first seeded place whose name holds the text. */
private fun place(text: String): Pair<Double, Double>? {
    val parts = text.split(',').map { it.trim().toDoubleOrNull() }
    if (parts.size == 2 && parts[0] != null && parts[1] != null) return parts[0]!! to parts[1]!!
    return mobility.getJSONArray("places").rows().firstOrNull { it.getString("name").contains(text.trim(), ignoreCase = true) }
        ?.let { it.getDouble("lat") to it.getDouble("lon") }
}

/** Observed vehicle speeds, averaged per 0.005° cell of the midpoints. */
private fun cells(): List<JSONObject> = observations.groupBy { o ->
    val lat = (o.getDouble("startLat") + o.getDouble("endLat")) / 2
    val lng = (o.getDouble("startLng") + o.getDouble("endLng")) / 2
    Math.round(lat * 200) / 200.0 to Math.round(lng * 200) / 200.0
}.map { (cell, list) ->
    val speed = list.map { metres(it.getDouble("startLat"), it.getDouble("startLng"), it.getDouble("endLat"), it.getDouble("endLng")) / it.getDouble("seconds") * 3.6 }.average()
    JSONObject().put("cellLat", cell.first).put("cellLng", cell.second).put("direction", 0).put("avgSpeedKph", speed)
        .put("state", if (speed < 20) "LOW_SPEED" else if (speed < 45) "MODERATE" else "FREE_FLOW")
        .put("contributorCount", list.map { it.getString("user") }.distinct().size)
}

private fun route(from: Pair<Double, Double>, to: Pair<Double, Double>, bend: Double, label: String): JSONObject {
    // A line from start to end through a middle point pushed sideways by [bend] degrees.
    val mid = (from.first + to.first) / 2 + bend to (from.second + to.second) / 2 - bend
    val points = listOf(from, mid, to)
    val distance = points.zipWithNext().sumOf { (a, b) -> metres(a.first, a.second, b.first, b.second) }
    val baseline = (distance / (40 / 3.6)).toInt()
    val observed = cells().filter { c -> points.any { abs(it.first - c.getDouble("cellLat")) < 0.01 && abs(it.second - c.getDouble("cellLng")) < 0.01 } }
    val speed = observed.map { it.getDouble("avgSpeedKph") }.average()
    return JSONObject().put("baselineSeconds", baseline).put("distanceMeters", distance)
        .put("etaSeconds", if (observed.isEmpty()) baseline else (distance / (speed.coerceAtLeast(5.0) / 3.6)).toInt())
        .put("trafficAdjusted", observed.isNotEmpty()).put("liveCoveragePct", 100.0 * observed.size / points.size)
        .put("geometry", JSONArray(points.map { JSONArray().put(it.second).put(it.first) }))
        .put("steps", JSONArray().put(JSONObject().put("instruction", "Head towards $label").put("distanceMeters", distance.toInt()))
            .put(JSONObject().put("instruction", "Arrive at $label").put("distanceMeters", 0)))
}

private fun imported(call: Call) = StubServer.records(call.me.username, "timeline-import")

object MobilityActions : Actions({
    get("citizen.example", "citizen_around") { call ->
        val lat = call.param("lat").toDoubleOrNull()
        val lng = call.param("lng").toDoubleOrNull()
        // With a position, only what lies within 20 km of it.
        fun near(o: JSONObject) = lat == null || lng == null || metres(lat, lng, o.getDouble("latitude"), o.getDouble("longitude")) <= 20_000
        val around = mobility.getJSONObject("around")
        val people = around.getJSONArray("people").rows().filter { it.getString("username") != call.me.username && near(it) }
        val items = around.getJSONArray("items").rows().filter(::near)
        JSONObject().put("people", JSONArray(people)).put("items", JSONArray(items)).put("summary", JSONObject().put("people", people.size)
            .put("events", items.count { it.getString("type") == "EVENT" }).put("alerts", items.count { it.getString("type") == "ALERT" }).put("business", items.count { it.getString("type") == "BUSINESS" }))
    }
    post("transport.example", "traffic_observe") { call ->
        if (call.body.optBoolean("consent") != true) throw Fail(400, "Consent is required")
        val (startLat, startLng, endLat, endLng, seconds) = call.need("startLat", "startLng", "endLat", "endLng", "seconds")
        if (seconds.toDouble() <= 0) throw Fail(400, "seconds must be positive")
        observations.add(JSONObject().put("user", call.me.username).put("startLat", startLat.toDouble()).put("startLng", startLng.toDouble())
            .put("endLat", endLat.toDouble()).put("endLng", endLng.toDouble()).put("seconds", seconds.toDouble()).put("at", Instant.now().toString()))
        JSONObject().put("accepted", true)
    }
    get("transport.example", "traffic_flow") { call ->
        val (lat, lng) = call.need("lat", "lng").map(String::toDouble)
        val near = cells().filter { metres(lat, lng, it.getDouble("cellLat"), it.getDouble("cellLng")) <= 15_000 }
        JSONObject().put("segments", JSONArray(near)).put("roadSegments", JSONArray()).put("generatedAt", Instant.now().toString()).put("advisory", "")
    }
    post("transport.example", "traffic_directions") { call ->
        val destination = call.need("destination")[0]
        val to = place(destination) ?: throw Fail(404, "No place found for $destination")
        val origin = call.param("origin")
        val from = if (origin.isNotBlank()) place(origin) ?: throw Fail(404, "No place found for $origin")
            else call.need("lat", "lng").map(String::toDouble).let { it[0] to it[1] }
        JSONObject().put("origin", JSONObject().put("label", origin.ifBlank { "Current location" }))
            .put("destination", JSONObject().put("label", destination))
            .put("routes", JSONArray().put(route(from, to, 0.0, destination)).put(route(from, to, 0.004, destination)))
    }
    get("transport.cityportal.example", "community_directions") { call ->
        val origin = call.param("origin")
        val destination = call.param("destination")
        JSONObject().put("guides", JSONArray(mobility.getJSONArray("guides").rows().filter {
            it.getString("origin_label").contains(origin, ignoreCase = true) && it.getString("destination_label").contains(destination, ignoreCase = true)
        }))
    }
    post("transport.cityportal.example", "community_directions") { call ->
        val (origin, destination, mode) = call.need("origin", "destination", "mode")
        val steps = call.body.optJSONArray("steps")?.let { a -> (0 until a.length()).map { a.optString(it).trim() } }.orEmpty()
        if (origin.trim().length < 3 || destination.trim().length < 3) throw Fail(400, "Name both places with at least 3 letters")
        if (steps.size < 2 || steps.any { it.length < 5 }) throw Fail(400, "Give at least two steps of 5 letters or more")
        val guide = JSONObject().put("id", StubServer.newId("guide")).put("origin_label", origin).put("destination_label", destination).put("travel_mode", mode)
            .put("steps", JSONArray(steps)).put("notes", call.param("notes")).put("contributor", call.me.username).put("status", "PENDING")
        submittedGuides.add(guide)
        JSONObject().put("id", guide.getString("id")).put("status", "PENDING")
    }
    get("state.service.example", "citizen_timeline_locations") { call ->
        // The seeded visits and the user's manual check-ins (HomeActions' citizen_places_visit).
        val seeded = mobility.getJSONObject("timeline").optJSONArray(call.me.username)?.rows().orEmpty() + call.list("visit").rows()
        val fromImport = imported(call).map { r ->
            JSONObject().put("sessionId", r.getString("id")).put("name", r.optString("name")).put("businessName", "").put("address", r.optString("address"))
                .put("category", if (r.getString("type") == "TRAVEL") r.optString("mode") else "Visit").put("latitude", r.getDouble("latitude"))
                .put("longitude", r.getDouble("longitude")).put("role", "").put("checkedInAt", r.getString("startTime")).put("checkedOutAt", r.optString("endTime"))
                .put("state", "CLOSED").put("allowanceEnd", "").put("source", "GOOGLE_TIMELINE")
                .put("endLatitude", r.opt("endLatitude") ?: JSONObject.NULL).put("endLongitude", r.opt("endLongitude") ?: JSONObject.NULL)
        }
        val month = call.param("month")
        val all = (seeded + fromImport).filter { month.isBlank() || it.getString("checkedInAt").startsWith(month) }.sortedByDescending { it.getString("checkedInAt") }
        JSONObject().put("locations", JSONArray(all.take(call.param("limit").toIntOrNull() ?: all.size)))
    }
    get("state.example", "citizen_timeline_import_months") { call ->
        JSONObject().put("months", JSONArray(imported(call).map { it.getString("startTime").take(7) }.distinct().sortedDescending().map { JSONObject().put("month", it) }))
    }
    post("state.example", "citizen_timeline_import") { call ->
        val items = call.body.optJSONArray("items")?.rows() ?: throw Fail(400, "items is required")
        var added = 0
        items.forEachIndexed { index, item ->
            if (item.optString("type") !in setOf("VISIT", "TRAVEL") || !item.has("latitude") || !item.has("longitude") || item.optString("startTime").isBlank()) {
                throw Fail(400, "Row ${index + 1} is not a Timeline visit or journey")
            }
            val key = listOf("type", "startTime", "latitude", "longitude").joinToString("|") { item.get(it).toString() }
            if (imported(call).none { r -> listOf("type", "startTime", "latitude", "longitude").joinToString("|") { r.get(it).toString() } == key }) {
                imported(call).add(JSONObject(item.toString()).put("id", StubServer.newId("visit"))); added++
            }
        }
        JSONObject().put("added", added).put("duplicates", items.size - added)
    }
    post("state.example", "citizen_timeline_import_delete") { call ->
        if (call.param("confirm") != "DELETE_IMPORTED_TIMELINE") throw Fail(400, "Confirm the deletion")
        val deleted = imported(call).size
        imported(call).clear()
        JSONObject().put("deleted", deleted)
    }
})
