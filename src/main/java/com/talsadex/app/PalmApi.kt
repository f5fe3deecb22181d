/*
 * Wraps a JSON palm service that takes an action query on one base URL. Each call runs
 * synchronously on the shared CitizenHttp client and throws when the HTTP status fails or the
 * body's "ok" flag is false. status, enroll and remove go through req, which maps the "palm"
 * object to a PalmState. quality and compare build their own POSTs. The suspend wrappers move the
 * blocking call onto Dispatchers.IO.
 */
package com.talsadex.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

object PalmApi {
  private const val BASE = "https://citizen.example/api/citizen/v1/?action="
  /**
   * A null body means GET, otherwise a JSON POST. A blank or absent body parses as {}, so "ok"
   * reads false and error() throws with the server's message or the fallback.
   */
  fun req(action: String, body: JSONObject? = null): PalmState {
    val b = Request.Builder().url(BASE + action).header("Accept", "application/json"); if (body == null) b.get() else b.post(body.toString().toRequestBody("application/json".toMediaType()))
    // If "ok" is true but "palm" is missing, getJSONObject throws a JSONException.
    CitizenHttp.client.newCall(b.build()).execute().use { r -> val j = JSONObject(r.body?.string()?.takeIf{it.isNotBlank()} ?: "{}"); if (!r.isSuccessful || !j.optBoolean("ok")) error(j.optString("error", "Palm service unavailable")); val p = j.getJSONObject("palm"); return PalmState(p.optString("state"), p.optInt("samples")) }
  }
  suspend fun status() = withContext(Dispatchers.IO) { req("palm_status") }
  suspend fun enroll(items: List<PalmSample>) = withContext(Dispatchers.IO) { req("palm_enroll", JSONObject().put("consent", true).put("samples", JSONArray().apply { items.forEach { put(JSONObject().put("pose", it.pose).put("data_base64", it.encoded)) } })) }
  /**
   * The empty object forces a POST, since a null body would make req send a GET.
   */
  suspend fun remove() = withContext(Dispatchers.IO) { req("palm_delete", JSONObject()) }
  suspend fun quality(image: String) = withContext(Dispatchers.IO) { val b = Request.Builder().url("${BASE}palm_quality").post(JSONObject().put("data_base64", image).toString().toRequestBody("application/json".toMediaType())).build(); CitizenHttp.client.newCall(b).execute().use { r -> val j = JSONObject(r.body?.string()?.takeIf{it.isNotBlank()} ?: "{}"); if (!r.isSuccessful || !j.optBoolean("ok")) error(j.optString("error", "Palm not visible. Retake.")) } }
  /**
   * A missing score shows as 0.0 in the returned label.
   */
  suspend fun compare(hand: String, image: String) = withContext(Dispatchers.IO) { val b = Request.Builder().url("${BASE}palm_compare").post(JSONObject().put("hand", hand).put("data_base64", image).toString().toRequestBody("application/json".toMediaType())).build(); CitizenHttp.client.newCall(b).execute().use { r -> val j = JSONObject(r.body?.string()?.takeIf{it.isNotBlank()} ?: "{}"); if (!r.isSuccessful || !j.optBoolean("ok")) error(j.optString("error", "Palm comparison unavailable")); "Research similarity: ${j.getJSONObject("comparison").optDouble("experimentalScore", 0.0)} / 100 · Not identity verification" } }
}
