// Stand-in for the state's servers: property and residence, residency ledger, family and dependants,
// pets, waste services, business check-in and automatic establishment presence, answered from
// stubs/seed/home.json and the writes kept for each user.
package com.talsadex.stubs

import java.time.Instant
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONObject

private val home get() = StubServer.seed("home")

/** The user's one record of [kind], made from [seed] on first use. */
private fun Call.document(kind: String, seed: () -> JSONObject): JSONObject =
    StubServer.records(me.username, kind).let { list -> synchronized(list) { list.firstOrNull() ?: seed().also { list.add(it) } } }

private fun JSONArray.objects() = (0 until length()).map(::getJSONObject)

private fun metres(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Int {
    val rad = Math.PI / 180
    val x = (lng2 - lng1) * rad * Math.cos((lat1 + lat2) / 2 * rad)
    val y = (lat2 - lat1) * rad
    return (Math.sqrt(x * x + y * y) * 6_371_000).toInt()
}

object HomeActions : Actions({
    // The caller's own property record (none: empty lists), with the services the domain opens.
    get("state.portal.example", "citizen_my_property") { call ->
        val property = home.getJSONObject("property")
        (property.getJSONObject("accounts").optJSONObject(call.me.username) ?: JSONObject()).put("services", property.getJSONObject("services"))
    }
    get("state.civic-portal.example", "citizen_property_profile") { call ->
        val (id) = call.need("property_id")
        home.getJSONObject("propertyProfiles").optJSONObject(id) ?: throw Fail(404, "No property $id")
    }

    // Residency: each recorded stay counts its months (30.4 days) against its locality's 120.
    get("api.citizen.example", "citizen_residency") { call ->
        val byLocality = call.list("residency_stay").objects().groupBy { it.optString("locality_name") }
        val rows = byLocality.map { (name, stays) ->
            fun months(status: String) = stays.filter { it.optString("status") == status }.sumOf { stay ->
                val end = stay.optString("end_date").ifBlank { LocalDate.now().toString() }
                ChronoUnit.DAYS.between(LocalDate.parse(stay.getString("start_date")), LocalDate.parse(end)) / 30.4
            }
            val consumed = months("confirmed")
            JSONObject().put("locality", name).put("consumedMonths", consumed).put("pendingMonths", months("pending"))
                .put("remainingMonths", (120 - consumed).coerceAtLeast(0.0))
        }
        JSONObject().put("residency", JSONObject().put("localities", JSONArray(rows)))
    }
    post("api.citizen.example", "citizen_residency") { call ->
        val (name, start) = call.need("locality_name", "start_date")
        val end = call.param("end_date")
        if (end.isNotBlank() && LocalDate.parse(end) < LocalDate.parse(start)) throw Fail(400, "The stay cannot end before it starts")
        call.store("residency_stay", "stay_id", status = call.param("status").ifBlank { "pending" }).put("locality_name", name)
        JSONObject().put("message", "Stay recorded")
    }
    get("state.civic-app.example", "citizen_residency_osm_search") { call ->
        val q = call.param("q").trim()
        JSONObject().put("places", JSONArray(home.getJSONArray("localities").objects().filter { it.optString("name").contains(q, true) }))
    }

    // Family: every write answers with the whole family record, which the app takes as it is.
    fun Call.family() = document("family") { home.getJSONObject("family") }
    fun Call.answer() = JSONObject().put("family", family())
    get("state.citizen-portal.example", "citizen_family") { it.answer() }
    post("state.citizen-portal.example", "citizen_family_biological") { call ->
        val (scope, name) = call.need("scope", "name")
        call.family().getJSONArray("dependants").put(
            JSONObject().put("id", StubServer.newId("dependant")).put("scope", scope).put("relationshipType", "BIOLOGICAL").put("name", name)
                .put("birthDate", call.param("birth_date").ifBlank { JSONObject.NULL }).put("state", "PENDING_VERIFICATION").put("caseId", StubServer.newId("case"))
                .put("supportAmount", call.body.optDouble("support_amount", 0.0)).put("currency", call.param("currency").ifBlank { "PHP" })
                .put("frequency", "MONTHLY").put("nextDueAt", JSONObject.NULL)
        )
        call.answer()
    }
    post("state.citizen-portal.example", "citizen_family_select") { call ->
        val (scope, type, id) = call.need("scope", "relationship_type", "candidate_id")
        val family = call.family()
        val candidates = family.getJSONArray("candidates")
        val index = candidates.objects().indexOfFirst { it.optString("id") == id && it.optString("scope") == scope }
        if (index < 0) throw Fail(404, "No candidate $id")
        val candidate = candidates.getJSONObject(index).also { candidates.remove(index) }
        family.getJSONArray("dependants").put(
            JSONObject().put("id", StubServer.newId("dependant")).put("scope", scope).put("relationshipType", type).put("name", candidate.optString("name"))
                .put("birthDate", JSONObject.NULL).put("state", if (type == "ADOPTIVE") "ADOPTION_REVIEW" else "SPONSORED").put("caseId", StubServer.newId("case"))
                .put("supportAmount", candidate.optDouble("supportAmount")).put("currency", candidate.optString("currency")).put("frequency", "MONTHLY").put("nextDueAt", JSONObject.NULL)
        )
        call.answer()
    }
    post("state.citizen-portal.example", "citizen_family_pay") { call ->
        val (id) = call.need("dependant_id")
        val dependant = call.family().getJSONArray("dependants").objects().firstOrNull { it.optString("id") == id } ?: throw Fail(404, "No dependant $id")
        val due = dependant.optString("nextDueAt").takeIf { it.isNotBlank() && it != "null" }?.let(LocalDate::parse) ?: LocalDate.now()
        dependant.put("nextDueAt", due.plusMonths(1).toString()).put("lastPaidAt", Instant.now().toString())
        call.answer()
    }

    // Pets: the caller's own seeded record (none: empty lists) plus the eligibility requests sent, with the domain's services and pet rights.
    get("state.example", "citizen_my_animals") { call ->
        val animals = home.getJSONObject("animals")
        (animals.getJSONObject("accounts").optJSONObject(call.me.username) ?: JSONObject()).put("petEligibility", call.list("pet_eligibility"))
            .put("services", animals.getJSONObject("services")).put("petRights", animals.getJSONArray("petRights")).put("rights", animals.getJSONObject("rights"))
    }
    post("state.example", "citizen_pet_eligibility_apply") { call ->
        val (species) = call.need("species")
        val income = call.body.optDouble("declared_monthly_income", 0.0)
        val costs = listOf("declared_monthly_human_obligations", "declared_monthly_existing_animal_cost", "expected_monthly_pet_cost").sumOf { call.body.optDouble(it, 0.0) }
        // Care must stay affordable after the higher-priority responsibilities.
        val financial = if (income - costs > 0) "SUFFICIENT" else "INSUFFICIENT"
        call.store("pet_eligibility", "eligibility_id", "PENDING").put("species", species).put("case_id", StubServer.newId("case"))
            .put("requested_count", call.body.optInt("requested_count", 1)).put("financial_state", financial).put("decision", "PENDING_REVIEW")
    }

    // Waste services.
    get("environment.civic-portal.example", "citizen_workspace") { call -> home.getJSONObject("waste").put("cases", call.list("waste_case")) }
    post("environment.civic-portal.example", "citizen_create") { call ->
        val (code, area, subject, address, description) = call.need("service_code", "jurisdiction_id", "subject", "address", "description")
        val service = home.getJSONObject("waste").getJSONArray("catalog").objects().firstOrNull { it.optString("code") == code } ?: throw Fail(400, "Unknown service $code")
        if (home.getJSONObject("waste").getJSONArray("jurisdictions").objects().none { it.optString("id") == area }) throw Fail(400, "Outside the service area")
        val case = call.store("waste_case", "reference", "SUBMITTED")
        case.put("title", subject).put("kind", service.optString("title")).put("statusLabel", "Submitted").put("createdAt", case.optString("created_at"))
            .put("address", address).put("description", description).put("timeline", JSONArray().put(JSONObject().put("status", "SUBMITTED").put("label", "Received")))
        JSONObject().put("message", "Request ${case.optString("reference")} submitted.")
    }

    // Business check-in by GPS.
    get("api.example", "citizen_places_nearby") { call ->
        val lat = call.param("lat").toDouble(); val lng = call.param("lng").toDouble()
        val radius = call.param("radius_m").toIntOrNull() ?: 400
        val all = home.getJSONArray("places").objects() + call.list("place").objects()
        JSONObject().put("places", JSONArray(all.map { JSONObject(it.toString()).put("distanceM", metres(lat, lng, it.getDouble("lat"), it.getDouble("lng"))) }
            .filter { it.getInt("distanceM") <= radius }.sortedBy { it.getInt("distanceM") }))
    }
    post("api.example", "citizen_places_add") { call ->
        val (name) = call.need("name")
        if (name.trim().length < 2) throw Fail(400, "Name the business")
        val place = call.store("place", "id", "UNVERIFIED").put("kind", "CITIZEN_ADDED").put("verification", "UNVERIFIED")
            .put("lat", call.body.getDouble("latitude")).put("lng", call.body.getDouble("longitude"))
        JSONObject().put("place", place)
    }
    post("api.example", "citizen_places_visit") { call ->
        when (call.param("operation")) {
            "CHECKIN" -> {
                val (id) = call.need("id")
                val place = (home.getJSONArray("places").objects() + call.list("place").objects()).firstOrNull { it.optString("id") == id } ?: throw Fail(404, "No place $id")
                // Kept in the Timeline's shape too: an open manual check-in is listed there until checked out.
                val visit = call.store("visit", "checkin_id", "CHECKED_IN")
                visit.put("sessionId", visit.getString("checkin_id")).put("name", place.getString("name")).put("businessName", place.getString("name"))
                    .put("address", place.optString("address")).put("category", place.optString("category")).put("role", "VISITOR")
                    .put("checkedInAt", visit.getString("created_at")).put("checkedOutAt", "").put("state", "OPEN").put("allowanceEnd", "").put("source", "CHECKIN")
                JSONObject().put("visit", visit)
            }
            "CHECKOUT" -> JSONObject().put("visit", call.record("visit", "checkin_id", call.need("checkin_id")[0]).put("status", "CHECKED_OUT")
                .put("state", "CLOSED").put("checkedOutAt", Instant.now().toString()))
            else -> throw Fail(400, "operation is required")
        }
    }

    // Automatic presence at registered establishments.
    get("state.service.example", "citizen_establishments_nearby") {
        JSONObject().put("establishments", JSONArray(home.getJSONArray("places").objects().map {
            JSONObject().put("locationId", it.getString("id")).put("name", it.getString("name")).put("businessName", it.getString("name"))
                .put("address", it.getString("address")).put("category", it.getString("category")).put("latitude", it.getDouble("lat")).put("longitude", it.getDouble("lng")).put("radiusM", 60)
        }))
    }
    post("state.service.example", "citizen_establishment_visit") { call ->
        val (op, locationId) = call.need("operation", "location_id")
        val place = home.getJSONArray("places").objects().firstOrNull { it.optString("id") == locationId } ?: throw Fail(404, "No establishment $locationId")
        val open = call.list("presence").objects().lastOrNull { it.optString("locationId") == locationId && it.optString("state") == "INSIDE" }
        val session = when (op) {
            "ENTER" -> open ?: Instant.now().let { now ->
                call.store("presence", "sessionId", "OPEN", JSONObject().put("locationId", locationId).put("establishmentName", place.getString("name"))
                    .put("businessName", place.getString("name")).put("role", "VISITOR").put("timerActive", true).put("state", "INSIDE")
                    .put("entryAt", now.toString()).put("allowanceEnd", now.plusSeconds(3600).toString()).put("warningAtMs", now.toEpochMilli() + 3_000_000)
                    .put("allowanceEndMs", now.toEpochMilli() + 3_600_000).put("graceEndMs", now.toEpochMilli() + 4_500_000).put("profile", JSONObject().put("warningMinutes", 10)))
            }
            "EXIT" -> open?.put("state", "LEFT")
            "CHECK" -> call.list("presence").objects().lastOrNull { it.optString("sessionId") == call.param("session_id") }
            else -> throw Fail(400, "Unknown operation $op")
        }
        JSONObject().put("session", session ?: JSONObject.NULL)
    }
})
