/*
 * Loads a citizen's animal records from a remote JSON service and maps them into typed models, and
 * also submits pet-eligibility applications. Both public calls go through request, which builds
 * the URL from an action name, runs the blocking HTTP call on the IO dispatcher, and turns any
 * non-success status into an IOException. load reads each top-level array with opt getters, so
 * absent fields become empty strings, zero or false instead of failing. The object keeps no state
 * beyond its constants.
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

object CitizenAnimalsApi {
    private const val BASE = "https://state.example/api/v1/animals.php"
    /**
     * Content type attached to every POST body that request builds.
     */
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    /**
     * Returns the raw response object unparsed; an HTTP failure surfaces as the IOException thrown
     * by request.
     */
    suspend fun applyEligibility(body: JSONObject): JSONObject = request("citizen_pet_eligibility_apply", "POST", body)
    suspend fun load(): CitizenAnimalsData {
        // Issues a GET, and scopePets appends the pets scope parameter to the query.
        val json = request("citizen_my_animals", scopePets = true)
        // A missing or non-array key yields an empty list, while an element that is not an object
        // makes getJSONObject throw JSONException.
        fun list(key: String) = mutableListOf<JSONObject>().apply { json.optJSONArray(key)?.let { arr: JSONArray -> for (i in 0 until arr.length()) add(arr.getJSONObject(i)) } }
        // Falling back to an empty object makes every summary count read 0 when the key is absent.
        val summaryJson = json.optJSONObject("summary") ?: JSONObject()
        val services = mutableMapOf<String, String>()
        // Every entry is copied through optString, so non-string values are stored as their text
        // form.
        json.optJSONObject("services")?.let { so -> so.keys().forEach { key -> services[key] = so.optString(key) } }
        // Boolean fields such as baseline, immediate_danger and death_verified are true only when
        // optInt gives exactly 1, so 0, 2 or a missing field all give false.
        return CitizenAnimalsData(
            animals = list("animals").map { o -> CitizenAnimal(o.optString("animal_id"), o.optString("animal_name"), o.optString("animal_class"), o.optString("species"), o.optString("breed"), o.optString("sex"), o.optString("identifier_value"), o.optString("location_text"), o.optString("welfare_state"), o.optString("life_state")) },
            groups = list("groups").map { o -> CitizenAnimalGroup(o.optString("group_id"), o.optString("species"), o.optInt("animal_count"), o.optString("traceability_code"), o.optString("identification_reason"), o.optString("welfare_state")) },
            eligibility = list("petEligibility").map { o -> CitizenPetEligibility(o.optString("eligibility_id"), o.optString("case_id"), o.optString("animal_id"), o.optString("species"), o.optString("breed"), o.optInt("requested_count"), o.optString("financial_state"), o.optString("residence_state"), o.optString("time_care_state"), o.optString("competence_state"), o.optString("dependency_state"), o.optString("welfare_history_state"), o.optString("species_restriction_state"), o.optString("decision"), o.optString("valid_until")) },
            petRights = list("petRights").map { o -> CitizenPetRight(o.optString("right_code"), o.optString("right_name"), o.optInt("baseline") == 1, o.optString("description")) },
            health = list("healthEvents").map { o -> CitizenAnimalHealth(o.optString("health_event_id"), o.optString("animal_id"), o.optString("group_id"), o.optString("event_type"), o.optString("event_at"), o.optString("diagnosis"), o.optString("treatment"), o.optString("vaccine"), o.optString("next_due_at"), o.optString("health_state")) },
            welfare = list("welfare").map { o -> CitizenAnimalWelfare(o.optString("welfare_id"), o.optString("case_id"), o.optString("animal_id"), o.optString("group_id"), o.optString("report_summary"), o.optString("severity"), o.optInt("immediate_danger") == 1, o.optString("welfare_state"), o.optString("finding")) },
            deaths = list("deaths").map { o -> CitizenAnimalDeath(o.optString("death_id"), o.optString("case_id"), o.optString("animal_id"), o.optString("group_id"), o.optInt("quantity"), o.optString("death_purpose"), o.optString("death_state"), o.optInt("unconsciousness_verified") == 1, o.optInt("death_verified") == 1, o.optString("verified_at")) },
            cases = list("cases").map { o -> CitizenAnimalCase(o.optString("case_id"), o.optString("service_name"), o.optString("case_type"), o.optString("execution_stage"), o.optString("citizen_status"), o.optString("state"), o.optString("updated_at")) },
            summary = CitizenAnimalSummary(summaryJson.optInt("animalCount"), summaryJson.optInt("groupCount"), summaryJson.optInt("openWelfare"), summaryJson.optInt("upcomingCare"), summaryJson.optInt("humaneDeathRecords"), summaryJson.optInt("eligibilityPending")),
            services = services,
            principle = json.optJSONObject("rights")?.optString("principle") ?: ""
        )
    }

    private suspend fun request(action: String, method: String = "GET", body: JSONObject? = null, scopePets: Boolean = false): JSONObject = withContext(Dispatchers.IO) {
        // For example, action citizen_my_animals with scopePets true produces
        // BASE?action=citizen_my_animals&scope=pets.
        val url = "$BASE?action=$action" + if (scopePets) "&scope=pets" else ""
        val request = Request.Builder().url(url).header("Accept", "application/json").apply {
            // Only the exact string "POST" attaches a body, and a null body is sent as "{}". Any
            // other method value leaves the builder's default GET.
            if (method == "POST") post((body ?: JSONObject()).toString().toRequestBody(jsonType))
        }.build()
        // execute blocks the thread, which is why the call runs inside
        // withContext(Dispatchers.IO), and use closes the response on every path.
        CitizenHttp.client.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            // An empty body, or an unparseable body on a failed response, is treated as an empty object
            val json = runCatching { JSONObject(text.ifBlank { "{}" }) }.getOrElse { if (response.isSuccessful) throw IOException("Invalid Animals service response", it) else JSONObject() }
            // The message comes from the server's error field, falling back to "Unable to load
            // Pets" even when applyEligibility is the caller.
            if (!response.isSuccessful) throw IOException(json.optString("error", "Unable to load Pets"))
            // A successful response with an empty body returns an empty object, so load()
            // yields empty lists, zero counts and an empty principle.
            json
        }
    }
}
