/*
 * Wraps a remote lost-and-found service behind one suspend helper that chooses the endpoint
 * through an action query parameter, tags each call with the caller's username header and returns
 * the parsed JSON object. snapshot makes one GET for the caller's registry, reports, matches,
 * claims and handoffs and maps each array into typed records. register, report, claim, arrange and
 * confirm each send one POST with a JSON body. HTTP and parsing failures reach callers as
 * IOException thrown from the helper.
 */
package com.talsadex.app

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Public Citizen Lost & Found client.
 */
object LostFoundApi {
    /**
     * Every request appends "?action=..." straight onto this base, so all calls share one path and
     * differ only in the query string.
     */
    private const val BASE = "https://state.citizen-portal.example/api/v1/"
    /**
     * The OkHttp client is shared from CitizenHttp rather than built here.
     */
    private val client: OkHttpClient = CitizenHttp.client
    private val json = "application/json; charset=utf-8".toMediaType()

    /**
     * The blocking execute call runs on the IO dispatcher, so callers may use it from main-thread
     * coroutines. Only the exact string "POST" attaches a body; any other method, including the
     * default, sends a GET and ignores body.
     */
    private suspend fun request(action: String, username: String, method: String = "GET", body: JSONObject? = null): JSONObject =
        withContext(Dispatchers.IO) {
            val req = Request.Builder()
                .url(BASE + "?action=" + action)
                .header("X-TALSADEX-USER", username)
            // A POST with a null body still sends "{}" instead of an empty payload.
            if (method == "POST") req.post((body ?: JSONObject()).toString().toRequestBody(json))
            // use closes the response once its body has been read, and the body can be read only
            // once.
            client.newCall(req.build()).execute().use { response ->
                // An empty body, or an unreadable body on an error response, falls back to an empty object
                val data = try { JSONObject(response.body?.string().orEmpty().ifBlank { "{}" }) } catch (e: Throwable) { if (response.isSuccessful) throw IOException("Lost & Found service returned an unreadable response", e) else JSONObject() }
                // The server's "error" field becomes the exception message. For example, a 404
                // whose body is blank or unreadable yields "Lost & Found service error 404".
                if (!response.isSuccessful) throw IOException(data.optString("error", "Lost & Found service error ${response.code}"))
                data
            }
        }

    /**
     * When an array is missing from the response, that section becomes an empty list rather than
     * an error.
     */
    suspend fun snapshot(username: String): LfSnapshot {
        val data = request("citizen_lost_found", username)
        fun registry(a: JSONArray?) = buildList {
            // getJSONObject throws if an element is not an object. Missing string fields become ""
            // through optString.
            if (a != null) for (i in 0 until a.length()) { val o = a.getJSONObject(i); add(LfRegistryItem(o.optString("item_id"), o.optString("label"), o.optString("category"), o.optString("brand"), o.optString("model"), o.optString("color"), o.optString("status"))) }
        }
        fun reports(a: JSONArray?) = buildList {
            // optDouble gives NaN when reward_amount is absent or not numeric, and the currency
            // falls back to PHP.
            if (a != null) for (i in 0 until a.length()) { val o = a.getJSONObject(i); add(LfReport(o.optString("report_id"), o.optString("case_id"), o.optString("report_type"), o.optString("item_name"), o.optString("category"), o.optString("brand"), o.optString("model"), o.optString("color"), o.optString("public_description"), o.optString("event_location"), o.optString("event_at"), o.optString("custodian_label"), o.optString("pet_state"), o.optString("sensitive_type"), o.optString("return_requirement"), o.optDouble("reward_amount"), o.optString("reward_currency", "PHP"), o.optString("report_status"))) }
        }
        fun matches(a: JSONArray?) = buildList {
            // The reasons array is flattened into a list of strings. When it is absent, the list
            // is empty.
            if (a != null) for (i in 0 until a.length()) { val o = a.getJSONObject(i); val reasons = o.optJSONArray("reasons"); add(LfMatch(o.optString("match_id"), o.optString("lost_report_id"), o.optString("found_report_id"), o.optDouble("score"), o.optString("match_status"), o.optString("side"), o.optString("lost_item"), o.optString("lost_category"), o.optString("lost_location"), o.optString("lost_at"), o.optString("found_item"), o.optString("found_category"), o.optString("found_location"), o.optString("found_at"), o.optString("sensitive_type"), o.optString("return_requirement"), buildList { if (reasons != null) for (j in 0 until reasons.length()) add(reasons.optString(j)) })) }
        }
        fun claims(a: JSONArray?) = buildList {
            if (a != null) for (i in 0 until a.length()) { val o = a.getJSONObject(i); add(LfClaim(o.optString("claim_id"), o.optString("match_id"), o.optString("lost_report_id"), o.optString("found_report_id"), o.optString("verification_state"), o.optString("verification_reason"), o.optString("side"), o.optString("lost_item"), o.optString("found_item"), o.optString("return_requirement"))) }
        }
        fun handoffs(a: JSONArray?) = buildList {
            // cost_amount follows the same NaN and PHP fallback rules as the report reward.
            if (a != null) for (i in 0 until a.length()) { val o = a.getJSONObject(i); add(LfHandoff(o.optString("handoff_id"), o.optString("claim_id"), o.optString("return_method"), o.optDouble("cost_amount"), o.optString("cost_currency", "PHP"), o.optString("payer_type"), o.optString("return_code_last4"), o.optString("handoff_state"), o.optString("side"), o.optString("item_name"))) }
        }
        return LfSnapshot(registry(data.optJSONArray("registry")), reports(data.optJSONArray("reports")), matches(data.optJSONArray("matches")), claims(data.optJSONArray("claims")), handoffs(data.optJSONArray("handoffs")))
    }

    /**
     * Returns the server's itemId, or "" when the response has none.
     */
    suspend fun register(username: String, label: String, category: String, brand: String, model: String, color: String, serial: String, proof: String): String =
        request("citizen_lost_found_registry", username, "POST", JSONObject()
            .put("label", label).put("category", category).put("brand", brand).put("model", model)
            .put("color", color).put("serial", serial).put("private_proof", proof)).optString("itemId")

    /**
     * Reward text that does not parse, such as "abc" or "", is sent as 0.0. The full response
     * object is returned unparsed.
     */
    suspend fun report(username: String, type: String, registryId: String, name: String, category: String, brand: String, model: String, color: String, description: String, location: String, eventAt: String, custodian: String, petState: String, sensitive: String, privateProof: String, reward: String, currency: String): JSONObject =
        request("citizen_lost_found_report", username, "POST", JSONObject()
            .put("report_type", type).put("registry_item_id", registryId).put("item_name", name)
            .put("category", category).put("brand", brand).put("model", model).put("color", color)
            .put("description", description).put("event_location", location).put("event_at", eventAt)
            .put("custodian_label", custodian).put("pet_state", petState).put("sensitive_type", sensitive)
            .put("private_proof", privateProof).put("reward_amount", reward.toDoubleOrNull() ?: 0.0)
            .put("reward_currency", currency))

    suspend fun claim(username: String, matchId: String, proof: String): JSONObject =
        request("citizen_lost_found_claim", username, "POST", JSONObject().put("match_id", matchId).put("private_proof", proof))

    /**
     * Cost text that does not parse is sent as 0.0, the same way report handles the reward.
     */
    suspend fun arrange(username: String, claimId: String, method: String, cost: String, currency: String, payer: String): JSONObject =
        request("citizen_lost_found_handoff", username, "POST", JSONObject()
            .put("claim_id", claimId).put("return_method", method).put("cost_amount", cost.toDoubleOrNull() ?: 0.0)
            .put("cost_currency", currency).put("payer_type", payer))

    /**
     * Like claim and arrange, this returns the raw response object for the caller to read.
     */
    suspend fun confirm(username: String, handoffId: String, code: String): JSONObject =
        request("citizen_lost_found_confirm", username, "POST", JSONObject().put("handoff_id", handoffId).put("return_code", code))
}
