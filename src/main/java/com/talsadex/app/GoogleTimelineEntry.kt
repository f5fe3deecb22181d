/*
 * Holds one timeline record, either a place visit or a movement with an optional end point, and
 * turns it into a flat org.json object whose keys match the property names.
 */
package com.talsadex.app

import org.json.JSONObject

data class GoogleTimelineEntry(
    val type: String,
    val name: String,
    val address: String,
    val placeId: String,
    val latitude: Double,
    val longitude: Double,
    val startTime: String,
    val endTime: String?,
    val mode: String = "",
    val endLatitude: Double? = null,
    val endLongitude: Double? = null,
) {
    /**
     * With org.json, putting a null value removes the key, so a null endTime, endLatitude or
     * endLongitude leaves that key out of the object instead of writing null.
     */
    fun json() = JSONObject()
        .put("type", type)
        .put("name", name)
        .put("address", address)
        .put("placeId", placeId)
        .put("latitude", latitude)
        .put("longitude", longitude)
        .put("startTime", startTime)
        .put("endTime", endTime)
        .put("mode", mode)
        .put("endLatitude", endLatitude)
        .put("endLongitude", endLongitude)
}
