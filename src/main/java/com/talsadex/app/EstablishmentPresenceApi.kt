/*
 * Wraps a JSON HTTP service for nearby establishments, visit transitions and a location timeline.
 * Every call goes through get or post on the IO dispatcher with the shared CitizenHttp client. The
 * server action is chosen by an action query parameter. The response body is parsed into a
 * JSONObject, and IOException is thrown when the status is not successful. The public suspend
 * functions then map the returned arrays or objects into NearbyEstablishment,
 * EstablishmentVisitSession and TimelineLocationVisit values, returning empty lists when an array
 * is absent.
 */
package com.talsadex.app

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

object EstablishmentPresenceApi {
  private const val BASE = "https://state.service.example/api/v1/"
  private val client = CitizenHttp.client
  /**
   * q is appended as is, so callers pass it starting with "&", and its values are not URL-encoded.
   */
  private suspend fun get(action:String, q:String=""):JSONObject = withContext(Dispatchers.IO){
    val request=Request.Builder().url(BASE+"?action="+action+q).build()
    // An empty body, or an unparsable one on a failed status, becomes an empty object, so a failed status still throws: it uses the
    // "error" field if present, or for example "State service error 503" for a 503 with no such
    // field.
    client.newCall(request).execute().use{r-> val o=runCatching{JSONObject(r.body?.string().orEmpty().ifBlank{"{}"})}.getOrElse{ if(r.isSuccessful) throw IOException("Invalid State service response",it) else JSONObject() }; if(!r.isSuccessful) throw IOException(o.optString("error","State service error "+r.code)); o }
  }
  private val jsonType="application/json; charset=utf-8".toMediaType()
  /**
   * Handles the response the same way as get, with b sent as a JSON request body.
   */
  private suspend fun post(action:String,b:JSONObject):JSONObject = withContext(Dispatchers.IO){ val request=Request.Builder().url(BASE+"?action="+action).post(b.toString().toRequestBody(jsonType)).build(); client.newCall(request).execute().use{r-> val o=runCatching{JSONObject(r.body?.string().orEmpty().ifBlank{"{}"})}.getOrElse{ if(r.isSuccessful) throw IOException("Invalid State service response",it) else JSONObject() }; if(!r.isSuccessful) throw IOException(o.optString("error","State service error "+r.code)); o } }
  /**
   * The search radius is fixed at 10000 metres. A missing radiusM becomes 60, while missing
   * coordinates become NaN through optDouble.
   */
  suspend fun nearby(lat:Double,lng:Double):List<NearbyEstablishment>{ val x=get("citizen_establishments_nearby","&lat=$lat&lng=$lng&radius_m=10000"); val arr=x.optJSONArray("establishments")?:return emptyList(); return buildList{ for(i in 0 until arr.length()){ val e=arr.getJSONObject(i); add(NearbyEstablishment(e.optString("locationId"),e.optString("businessId"),e.optString("name"),e.optString("businessName"),e.optString("address"),e.optString("category"),e.optDouble("latitude"),e.optDouble("longitude"),e.optInt("radiusM",60))) } } }
  // Timestamps that are missing, null or not positive become null.
  private fun parseVisitSession(x:JSONObject?):EstablishmentVisitSession?{ if(x==null)return null; val p=x.optJSONObject("profile")?:JSONObject(); return EstablishmentVisitSession(x.optString("sessionId"),x.optString("locationId"),x.optString("establishmentName"),x.optString("businessName"),x.optString("role"),x.optBoolean("timerActive"),x.optString("entryAt"),x.optString("allowanceEnd"),x.optString("state"),if(x.has("warningAtMs") && !x.isNull("warningAtMs") && x.optLong("warningAtMs")>0)x.optLong("warningAtMs") else null,if(x.has("allowanceEndMs") && !x.isNull("allowanceEndMs") && x.optLong("allowanceEndMs")>0)x.optLong("allowanceEndMs") else null,if(x.has("graceEndMs") && !x.isNull("graceEndMs") && x.optLong("graceEndMs")>0)x.optLong("graceEndMs") else null,p.optInt("warningMinutes")) }
  /**
   * session_id is added only when it is non-blank. A reply without a "session" object returns
   * null.
   */
  internal suspend fun transition(op:String,locationId:String,sessionId:String?=null):EstablishmentVisitSession?{ val b=JSONObject().put("operation",op).put("location_id",locationId); if(!sessionId.isNullOrBlank())b.put("session_id",sessionId); val x=post("citizen_establishment_visit",b); return parseVisitSession(x.optJSONObject("session")) }
  /**
   * Without month, up to 300 entries are requested. Null coordinates map to null rather than NaN.
   */
  suspend fun timeline(month:String?=null):List<TimelineLocationVisit>{ val x=get("citizen_timeline_locations", if(month==null)"&limit=300"else"&month=$month"); val arr=x.optJSONArray("locations")?:return emptyList(); return buildList{ for(i in 0 until arr.length()){ val j=arr.getJSONObject(i); add(TimelineLocationVisit(j.optString("sessionId"),j.optString("name"),j.optString("businessName"),j.optString("address"),j.optString("category"),if(j.isNull("latitude"))null else j.optDouble("latitude"),if(j.isNull("longitude"))null else j.optDouble("longitude"),j.optString("role"),j.optString("checkedInAt"),j.optString("checkedOutAt"),j.optString("state"),j.optString("allowanceEnd"),j.optString("source"),if(j.isNull("endLatitude"))null else j.optDouble("endLatitude"),if(j.isNull("endLongitude"))null else j.optDouble("endLongitude"))) } } }
}
