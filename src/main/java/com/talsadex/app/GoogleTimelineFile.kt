/*
 * Reads a user-picked timeline export, either one JSON document or a ZIP holding JSON documents,
 * and turns its segment objects into visit and travel entries. read opens the content URI and
 * streams each document with JsonReader. Each element of a "semanticSegments" or "timelineObjects"
 * array is built into a JSONObject by jsonValue and handed to parse, which uses location and time
 * to normalise coordinates and timestamps. All documents add to one list owned by read; once it
 * reaches MAX_ENTRIES, later elements are skipped and the truncated flag is set. Duplicates are
 * then dropped and rows sorted by start time, newest first, into a GoogleTimelinePreview.
 */
package com.talsadex.app

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.util.JsonReader
import android.util.JsonToken
import java.io.BufferedInputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.time.Instant
import java.time.OffsetDateTime
import java.util.Locale
import java.util.zip.ZipInputStream
import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONObject

/** Streaming parser for Google Timeline JSON/ZIP exports. */
internal object GoogleTimelineFile {
    /**
     * Cap on entries kept for one read call, counted across every document in a ZIP.
     */
    private const val MAX_ENTRIES = 60_000

    /**
     * Builds org.json values from the reader's next token, recursing into containers. Nulls inside
     * containers are stored as JSONObject.NULL because JSONObject.put with a null value removes
     * the key instead of keeping it.
     */
    private fun jsonValue(reader: JsonReader): Any? = when (reader.peek()) {
        JsonToken.BEGIN_OBJECT -> {
            val obj = JSONObject()
            reader.beginObject()
            while (reader.hasNext()) {
                obj.put(reader.nextName(), jsonValue(reader) ?: JSONObject.NULL)
            }
            reader.endObject()
            obj
        }
        JsonToken.BEGIN_ARRAY -> {
            val array = JSONArray()
            reader.beginArray()
            while (reader.hasNext()) {
                array.put(jsonValue(reader) ?: JSONObject.NULL)
            }
            reader.endArray()
            array
        }
        JsonToken.STRING -> reader.nextString()
        JsonToken.NUMBER -> {
            // Numbers are read as text first: "12" becomes Long 12, "1.5" becomes Double 1.5, and
            // anything neither parses as stays a String.
            val raw = reader.nextString()
            raw.toLongOrNull() ?: raw.toDoubleOrNull() ?: raw
        }
        JsonToken.BOOLEAN -> reader.nextBoolean()
        JsonToken.NULL -> null.also { reader.nextNull() }
        else -> {
            reader.skipValue()
            null
        }
    }

    /**
     * Tries the "latLng" text first, so "geo:51.5,-0.12;u=10" loses its prefix and suffix and
     * gives (51.5, -0.12). Otherwise it uses E7 integers divided by 1e7 or plain degree fields.
     * Missing or out-of-range values give null.
     */
    private fun location(obj: JSONObject?): Pair<Double, Double>? {
        if (obj == null) return null
        obj.optString("latLng").removePrefix("geo:").substringBefore(';').let { raw ->
            if (',' in raw) {
                val pair = raw.split(',', limit = 2)
                val lat = pair[0].trim().toDoubleOrNull()
                val lng = pair[1].trim().toDoubleOrNull()
                // A malformed or out-of-range latLng does not return here; control falls through
                // to the numeric fields.
                if (lat != null && lng != null && lat in -90.0..90.0 && lng in -180.0..180.0) return lat to lng
            }
        }
        val lat = when {
            obj.has("latitudeE7") -> obj.optDouble("latitudeE7") / 1e7
            obj.has("latitude") -> obj.optDouble("latitude")
            else -> Double.NaN
        }
        val lng = when {
            obj.has("longitudeE7") -> obj.optDouble("longitudeE7") / 1e7
            obj.has("longitude") -> obj.optDouble("longitude")
            else -> Double.NaN
        }
        // optDouble yields NaN for absent or non-numeric values, so the finiteness check rejects
        // them along with the range check.
        return if (lat.isFinite() && lng.isFinite() && lat in -90.0..90.0 && lng in -180.0..180.0) lat to lng else null
    }

    /**
     * Returns a UTC instant string; an offset form such as +02:00 is converted to UTC, and blank
     * or unparseable text gives null.
     */
    private fun time(value: String?): String? {
        if (value.isNullOrBlank()) return null
        return runCatching { Instant.parse(value).toString() }.getOrNull()
            ?: runCatching { OffsetDateTime.parse(value).toInstant().toString() }.getOrNull()
    }

    private fun parse(obj: JSONObject): GoogleTimelineEntry? {
        val visit = obj.optJSONObject("visit") ?: obj.optJSONObject("placeVisit")
        val activity = obj.optJSONObject("activity") ?: obj.optJSONObject("activitySegment")
        val duration = visit?.optJSONObject("duration") ?: activity?.optJSONObject("duration")
        // A top-level startTime wins over the duration block. Entries with no parseable start are
        // dropped, while a missing end is allowed and stays null.
        val start = time(obj.optString("startTime").ifBlank { duration?.optString("startTimestamp") }) ?: return null
        val end = time(obj.optString("endTime").ifBlank { duration?.optString("endTimestamp") })

        if (visit != null) {
            // Fields on topCandidate are preferred, with the visit object itself as the fallback
            // source.
            val top = visit.optJSONObject("topCandidate") ?: visit
            val point = location(top.optJSONObject("placeLocation") ?: top.optJSONObject("location") ?: visit.optJSONObject("location"))
                ?: location(top) ?: return null
            val title = top.optString("placeName").ifBlank { top.optString("name").ifBlank { visit.optString("name").ifBlank { "Visited place" } } }.take(180)
            val address = top.optString("address").ifBlank { visit.optString("address") }.take(350)
            val placeId = top.optString("placeId").take(200)
            return GoogleTimelineEntry("VISIT", title, address, placeId, point.first, point.second, start, end)
        }

        if (activity != null) {
            // A journey is kept only when both its start and end points resolve.
            val s = location(activity.optJSONObject("start")) ?: location(activity.optJSONObject("startLocation"))
            val e = location(activity.optJSONObject("end")) ?: location(activity.optJSONObject("endLocation"))
            if (s != null && e != null) {
                val candidate = activity.optJSONObject("topCandidate")
                // A blank candidate type falls back to activityType. The "TRAVEL" default applies
                // only when there is no topCandidate.
                val type = candidate?.optString("type")?.ifBlank { activity.optString("activityType") } ?: activity.optString("activityType").ifBlank { "TRAVEL" }
                // For example, "IN_PASSENGER_VEHICLE" becomes "In passenger vehicle", giving the
                // title "In passenger vehicle journey".
                val label = type.replace('_', ' ').lowercase(Locale.ROOT).replaceFirstChar { it.uppercase(Locale.ROOT) }
                return GoogleTimelineEntry("TRAVEL", "$label journey", "", "", s.first, s.second, start, end, type.take(40), e.first, e.second)
            }
        }
        // Objects that are neither visits nor activities, and activities lacking an endpoint,
        // produce no entry.
        return null
    }

    fun read(context: Context, uri: Uri): GoogleTimelinePreview {
        val resolver = context.contentResolver
        // The display name decides between ZIP and plain JSON. When the query returns no name, the
        // default name makes the stream be read as JSON.
        val filename = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        } ?: "Timeline.json"
        val entries = mutableListOf<GoogleTimelineEntry>()
        var truncated = false

        // Returns true when the list is already full, so the caller can mark the result truncated.
        fun readAppend(destination: MutableList<GoogleTimelineEntry>, obj: JSONObject): Boolean {
            if (destination.size >= MAX_ENTRIES) return true
            parse(obj)?.let { destination.add(it) }
            return false
        }

        // The reader is left open so that the next zip entry can still be read.
        fun readDocument(input: InputStream) {
            val reader = JsonReader(InputStreamReader(input, Charsets.UTF_8))
            reader.isLenient = true
            // A document whose root is not an object is ignored.
            if (reader.peek() != JsonToken.BEGIN_OBJECT) return
            reader.beginObject()
            while (reader.hasNext()) {
                when (reader.nextName()) {
                    "semanticSegments", "timelineObjects" -> {
                        reader.beginArray()
                        while (reader.hasNext()) {
                            // Once the cap is reached, elements are skipped without being built
                            // into objects. The loop still consumes the rest of the array so
                            // endArray and later keys stay aligned.
                            if (entries.size >= MAX_ENTRIES) { truncated = true; reader.skipValue(); continue }
                            (jsonValue(reader) as? JSONObject)?.let { if (readAppend(entries, it)) truncated = true }
                        }
                        reader.endArray()
                    }
                    else -> reader.skipValue()
                }
            }
            reader.endObject()
        }

        resolver.openInputStream(uri)?.use { stream ->
            if (filename.endsWith(".zip", ignoreCase = true)) {
                ZipInputStream(BufferedInputStream(stream)).use { zip ->
                    var entry = zip.nextEntry
                    var jsonFiles = 0
                    while (entry != null) {
                        // At most 400 JSON entries are parsed, because the counter grows only for
                        // non-directory ".json" entries. All other entries are skipped.
                        if (!entry.isDirectory && entry.name.endsWith(".json", ignoreCase = true) && jsonFiles++ < 400) {
                            // A malformed document is abandoned here, but entries already added
                            // from it stay in the list.
                            runCatching { readDocument(zip) }
                        }
                        zip.closeEntry()
                        entry = zip.nextEntry
                    }
                }
            } else {
                readDocument(BufferedInputStream(stream))
            }
        } ?: throw IOException("Cannot open the selected file.")

        // An empty result is reported as an error rather than returned as an empty preview.
        if (entries.isEmpty()) throw IOException("No supported Google Timeline visits or journeys were found. Export Timeline as JSON from Google Maps.")
        // Entries sharing type, start time and coordinates collapse to the first one seen. The
        // start-time strings are then sorted in descending order.
        val unique = entries.distinctBy { listOf(it.type, it.startTime, it.latitude.toString(), it.longitude.toString()).joinToString("|") }
            .sortedByDescending { it.startTime }
        // Visit and journey counts are taken after duplicates are removed.
        return GoogleTimelinePreview(filename, unique, unique.count { it.type == "VISIT" }, unique.count { it.type == "TRAVEL" }, truncated)
    }
}
