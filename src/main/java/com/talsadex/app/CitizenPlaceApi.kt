/*
 * Wraps a JSON location service over HTTP. Each public call builds an action name plus either
 * query text or a JSON body, then goes through request. request runs on the IO dispatcher, posts
 * when a body is given, and otherwise issues a GET. It turns a non-success response into an
 * IOException. nearby and create map the returned JSON into CitizenPlace values, while checkIn and
 * checkOut return the raw response object.
 */
package com.talsadex.app

import android.location.Location
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object CitizenPlaceApi {
    private const val BASE = "https://api.example/api/v1/?action="
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    suspend fun nearby(l: Location): List<CitizenPlace> {
        // No body is given, so this is sent as a GET, with the search radius fixed at 400 metres.
        val j = request("citizen_places_nearby", "&lat=${l.latitude}&lng=${l.longitude}&radius_m=400")
        // A response without a places array yields an empty list rather than an error.
        val arr = j.optJSONArray("places") ?: return emptyList()
        // Missing fields become empty strings, or 0 for distanceM, through the opt getters.
        return (0 until arr.length()).map { arr.getJSONObject(it) }.map { CitizenPlace(it.optString("id"),it.optString("kind"),it.optString("name"),it.optString("address"),it.optString("category"),it.optInt("distanceM"),it.optString("verification")) }
    }
    suspend fun create(l: Location, name: String, address: String, category: String): CitizenPlace {
        val j = request("citizen_places_add", body = JSONObject().put("latitude", l.latitude).put("longitude", l.longitude).put("accuracy_m", l.accuracy).put("name", name).put("address", address).put("category", category))
        // getJSONObject throws a JSONException if the response lacks a place object.
        val p = j.getJSONObject("place")
        // Distance is always 0 here, since the create response is not read for it.
        return CitizenPlace(p.optString("id"),p.optString("kind"),p.optString("name"),p.optString("address"),p.optString("category"),0,p.optString("verification"))
    }
    suspend fun checkIn(l: Location, p: CitizenPlace) = request("citizen_places_visit", body = JSONObject().put("operation","CHECKIN").put("latitude", l.latitude).put("longitude", l.longitude).put("accuracy_m", l.accuracy).put("id", p.id).put("kind", p.kind))
    /**
     * Check-out sends only the check-in id, with no location.
     */
    suspend fun checkOut(id: String) = request("citizen_places_visit", body = JSONObject().put("operation","CHECKOUT").put("checkin_id", id))

    private suspend fun request(action: String, query: String = "", body: JSONObject? = null): JSONObject = withContext(Dispatchers.IO) {
        // Adding a body switches the builder to POST; without one the request stays a GET.
        val req = Request.Builder().url(BASE + action + query).apply { if (body != null) post(body.toString().toRequestBody(jsonType)) }.build()
        CitizenHttp.client.newCall(req).execute().use { r ->
            // An empty response body, or an unparsable one on a failed response, is treated as an empty object
            val j = try { JSONObject(r.body?.string().orEmpty().ifBlank { "{}" }) } catch (e: Throwable) { if (r.isSuccessful) throw IOException("Invalid Location service response", e) else JSONObject() }
            // A server-supplied error field becomes the exception message; for example, a 500 with
            // no error field gives "Location service error 500".
            if (!r.isSuccessful) throw IOException(j.optString("error", "Location service error ${r.code}"))
            j
        }
    }
}
