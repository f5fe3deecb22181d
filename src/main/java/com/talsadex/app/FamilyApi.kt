/*
 * Wraps a remote family service. Each public call sends one HTTP request on the IO dispatcher,
 * with the operation chosen by the action query parameter, and turns the JSON reply into a
 * FamilyPayload through parse. Loading uses GET, while the other operations POST a JSON body, and
 * every request carries the current session username in a header. A failed response becomes an
 * IOException that carries the server's error field when one is present, so callers get either a
 * parsed payload or an exception.
 */
package com.talsadex.app

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object FamilyApi {
  private const val BASE = "https://state.citizen-portal.example/api/v1/"
  private val client = CitizenHttp.client
  private val jsonType = "application/json; charset=utf-8".toMediaType()

  /**
   * The getter runs on every request, so a change of session user applies to the next call.
   */
  private val user: String get() = CitizenAccountSession.currentUsername()

  /**
   * Dispatchers.IO is needed because execute blocks. Any method other than POST, including the
   * default, is sent as GET and the body is dropped.
   */
  private suspend fun request(action: String, method: String = "GET", body: JSONObject? = null): JSONObject = withContext(Dispatchers.IO) {
    val request = Request.Builder()
      .url("${BASE}?action=$action")
      .header("X-TALSADEX-USER", user)
      .apply {
        // A POST without a body still sends an empty JSON object.
        if (method == "POST") post((body ?: JSONObject()).toString().toRequestBody(jsonType))
      }
      .build()
    client.newCall(request).execute().use { response ->
      // An empty body, or an unreadable body on a failed response, falls back to an empty object
      val parsed = runCatching { JSONObject(response.body?.string().orEmpty().ifBlank { "{}" }) }.getOrElse { if (response.isSuccessful) throw IOException("Invalid Family service response", it) else JSONObject() }
      // A failed reply with no error field gets a message built from the status code, so a 404
      // gives "Family service error 404".
      if (!response.isSuccessful) throw IOException(parsed.optString("error", "Family service error ${response.code}"))
      parsed
    }
  }

  private fun parse(root: JSONObject): FamilyPayload {
    // Accepts the data either nested under family or at the top level of the reply.
    val family = root.optJSONObject("family") ?: root
    val dependants = buildList {
      val rows = family.optJSONArray("dependants")
      if (rows != null) {
        for (index in 0 until rows.length()) {
          // getJSONObject throws if an element is not an object, which aborts the whole parse.
          val row = rows.getJSONObject(index)
          // The isNull checks map JSON null to an empty string, because optString would otherwise
          // return the text "null".
          add(
            FamilyDependant(
              id = row.optString("id"),
              scope = row.optString("scope"),
              relationshipType = row.optString("relationshipType"),
              name = row.optString("name"),
              birthDate = if (row.isNull("birthDate")) "" else row.optString("birthDate"),
              state = row.optString("state"),
              caseId = if (row.isNull("caseId")) "" else row.optString("caseId"),
              supportAmount = row.optDouble("supportAmount", 0.0),
              currency = row.optString("currency", "PHP"),
              frequency = row.optString("frequency", "MONTHLY"),
              nextDueAt = if (row.isNull("nextDueAt")) "" else row.optString("nextDueAt"),
            )
          )
        }
      }
    }
    val candidates = buildList {
      val rows = family.optJSONArray("candidates")
      if (rows != null) {
        for (index in 0 until rows.length()) {
          val row = rows.getJSONObject(index)
          add(
            FamilyCandidate(
              id = row.optString("id"),
              scope = row.optString("scope"),
              candidateType = row.optString("candidateType"),
              name = row.optString("name"),
              birthDate = if (row.isNull("birthDate")) "" else row.optString("birthDate"),
              age = if (row.isNull("age")) null else row.optInt("age"),
              jurisdiction = row.optString("jurisdiction"),
              profileSlug = if (row.isNull("profileSlug")) "" else row.optString("profileSlug"),
              supportAmount = row.optDouble("supportAmount", 0.0),
              currency = row.optString("currency", "PHP"),
              state = row.optString("state"),
            )
          )
        }
      }
    }
    // A missing ownerAge becomes null and a missing grandchildrenUnlocked becomes false.
    // contribution is passed through as raw JSON and may be null.
    return FamilyPayload(
      ownerAge = if (family.isNull("ownerAge")) null else family.optInt("ownerAge"),
      grandchildrenUnlocked = family.optBoolean("grandchildrenUnlocked", false),
      dependants = dependants,
      candidates = candidates,
      contribution = family.optJSONObject("contribution"),
    )
  }

  suspend fun load() = parse(request("citizen_family"))
  /**
   * An amount that is not a number, such as an empty string, is sent as 0.0 instead of being
   * rejected.
   */
  suspend fun addBiological(scope: String, name: String, birthDate: String, amount: String, currency: String) = parse(
    request(
      "citizen_family_biological",
      "POST",
      JSONObject()
        .put("scope", scope)
        .put("name", name)
        .put("birth_date", birthDate)
        .put("support_amount", amount.toDoubleOrNull() ?: 0.0)
        .put("currency", currency)
    )
  )
  suspend fun select(scope: String, type: String, candidateId: String) = parse(
    request("citizen_family_select", "POST", JSONObject().put("scope", scope).put("relationship_type", type).put("candidate_id", candidateId))
  )
  /**
   * Like the other operations, it returns the payload parsed from the response body.
   */
  suspend fun pay(id: String) = parse(request("citizen_family_pay", "POST", JSONObject().put("dependant_id", id)))
}
