/*
 * Fetches the report shortcut directory for one country from the report service and turns the JSON
 * reply into groups of shortcuts. The blocking call runs on the IO dispatcher. A non-success
 * status becomes an IllegalStateException carrying the server's error text, and groups that end up
 * with no entries are dropped.
 */
package com.talsadex.app

import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun ViolationReportApi.loadDirectory(country: String): List<ReportShortcutGroup> = withContext(Dispatchers.IO) {
  val encodedCountry = URLEncoder.encode(country, "UTF-8")
  val request = Request.Builder()
      .url("https://state.reportsvc.example/api/v1/?action=violation_report_directory&country=${encodedCountry}")
      .build()
  client.newCall(request).execute().use { response ->
    val text = response.body?.string().orEmpty()
    // An empty or blank body is replaced with an empty object so JSONObject does not throw, and
    // the status check below then falls back to its default message.
    val json = if (text.isBlank()) "{}" else text
    val body = JSONObject(json)
    if (!response.isSuccessful) {
      error(body.optString("error", "Could not load report directory"))
    }
    // A reply without a groups array yields an empty list rather than an error, and entries
    // missing id, title or domain get empty strings.
    val groups = body.optJSONArray("groups") ?: JSONArray()
    val parsedGroups = mutableListOf<ReportShortcutGroup>()
    for (groupIndex in 0 until groups.length()) {
      val group = groups.getJSONObject(groupIndex)
      val entriesJson = group.optJSONArray("entries") ?: JSONArray()
      val parsedEntries = mutableListOf<ReportShortcut>()
      for (entryIndex in 0 until entriesJson.length()) {
        val entry = entriesJson.getJSONObject(entryIndex)
        val entryId = entry.optString("id")
        val entryTitle = entry.optString("title")
        val entryDomain = entry.optString("domain")
        parsedEntries.add(
            ReportShortcut(
                id = entryId,
                title = entryTitle,
                domain = entryDomain,
            ),
        )
      }
      val groupEntries = parsedEntries
      // Groups without entries are skipped
      if (groupEntries.isNotEmpty()) {
        val groupTitle = group.optString("title")
        parsedGroups.add(
            ReportShortcutGroup(
                title = groupTitle,
                entries = groupEntries,
            ),
        )
      }
    }
    parsedGroups
  }
}
