// Stand-in for the state's servers: the health record and appointments, hospital prices and intake,
// insurance coverage, policies and installments (CitizenStateApi on state.citizen-portal.example),
// answered from stubs/seed/health.json and the writes kept for each user.
package com.talsadex.stubs

import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps one care record and one insurance record per user, each built from the health seed by
 * own() under a lock the first time it is asked for; the care and insurance handlers reach them
 * through care() or insurance() and edit them in place. Only a PENDING request can be withdrawn,
 * and request_submit needs a SCHEDULED appointment, which it either checks in for ARRIVAL or
 * follows with a new PENDING request. An installment plan splits the claim's patient amount
 * evenly, so 1200 over 12 months is 100 a month, and each claim takes one plan.
 */
private const val STATE = "state.citizen-portal.example"
private val health get() = StubServer.seed("health")

private fun JSONArray.objects() = (0 until length()).map(::getJSONObject)

/** The user's one record of [kind], made from [seed] on first use. */
private fun Call.own(kind: String, seed: () -> JSONObject): JSONObject =
    StubServer.records(me.username, kind).let { list -> synchronized(list) { list.firstOrNull() ?: seed().also { list.add(it) } } }

private fun Call.care() = own("health_care") { health.getJSONObject("care").put("requests", JSONArray()) }
private fun Call.insurance() = own("health_insurance") { health.getJSONObject("insurance").put("policies", JSONArray()).put("installments", JSONArray()) }
private fun Call.appointment(id: String) =
    care().getJSONArray("appointments").objects().firstOrNull { it.optString("appointment_id") == id } ?: throw Fail(404, "No appointment $id")

object HealthActions : Actions({
    get(STATE, "citizen_health") { it.care() }
    post(STATE, "citizen_health_appointment") { call ->
        val (facility, at, reason) = call.need("facility_id", "scheduled_at", "reason")
        if (call.care().getJSONArray("facilities").objects().none { it.optString("facility_id") == facility }) throw Fail(400, "Choose a facility")
        call.care().getJSONArray("requests").put(
            JSONObject().put("request_id", StubServer.newId("request")).put("request_type", call.param("appointment_type").ifBlank { "CONSULTATION" })
                .put("facility_id", facility).put("clinic_label", call.param("clinic_label")).put("preferred_at", at).put("request_state", "PENDING").put("reason", reason)
        )
        JSONObject()
    }
    post(STATE, "citizen_health_request_withdraw") { call ->
        val (id) = call.need("request_id")
        val request = call.care().getJSONArray("requests").objects().firstOrNull { it.optString("request_id") == id } ?: throw Fail(404, "No request $id")
        if (request.optString("request_state") != "PENDING") throw Fail(409, "Only a pending request can be withdrawn")
        request.put("request_state", "WITHDRAWN"); JSONObject()
    }
    post(STATE, "citizen_health_request_submit") { call ->
        val (type, id) = call.need("request_type", "appointment_id")
        val appointment = call.appointment(id)
        if (appointment.optString("appointment_state") != "SCHEDULED") throw Fail(409, "The appointment is not scheduled")
        if (type == "ARRIVAL") appointment.put("appointment_state", "CHECKED_IN")
        else call.care().getJSONArray("requests").put(
            JSONObject().put("request_id", StubServer.newId("request")).put("request_type", type).put("facility_id", appointment.optString("facility_id"))
                .put("clinic_label", appointment.optString("clinic_label")).put("preferred_at", call.param("preferred_at")).put("request_state", "PENDING").put("reason", call.param("reason"))
        )
        JSONObject()
    }
    post(STATE, "citizen_health_appointment_cancel") { call ->
        call.appointment(call.need("appointment_id")[0]).put("appointment_state", "CANCELLED"); JSONObject()
    }

    // Hospitals: published prices, with the acceptance requests the user sent.
    get(STATE, "citizen_hospital_prices") { JSONObject().put("results", health.getJSONArray("prices")) }
    get(STATE, "citizen_hospital_intake_status") { call -> JSONObject().put("requests", call.list("hospital_intake")) }
    post(STATE, "citizen_hospital_intake_create") { call ->
        val (facility, service) = call.need("facilityId", "serviceCode")
        if (health.getJSONArray("prices").objects().none { it.optString("facility_id") == facility && it.optString("service_code") == service }) throw Fail(404, "No published price")
        call.store("hospital_intake", "request_id", "REQUESTED", JSONObject().put("facility_id", facility).put("service_code", service))
    }

    // Insurance: coverage turns qualifying once the State plan is joined.
    get(STATE, "citizen_health_insurance") { it.insurance() }
    post(STATE, "citizen_health_insurance") { call ->
        val (plan, number, start) = call.need("plan_id", "policy_number", "coverage_start")
        val chosen = call.insurance().getJSONArray("plans").objects().firstOrNull { it.optString("plan_id") == plan } ?: throw Fail(404, "No plan $plan")
        if (chosen.optString("insurer_type") != "PRIVATE") throw Fail(400, "Only a private plan can be submitted")
        call.insurance().getJSONArray("policies").put(
            JSONObject().put("policy_id", StubServer.newId("policy")).put("plan_name", chosen.optString("plan_name")).put("insurer_type", "PRIVATE")
                .put("policy_number", number).put("coverage_start", start).put("coverage_end", call.param("coverage_end")).put("policy_status", "SUBMITTED").put("verification_state", "PENDING")
        )
        JSONObject()
    }
    post(STATE, "citizen_health_state_plan") { call ->
        val coverage = call.insurance().getJSONObject("coverage")
        if (coverage.optString("coverage_state") == "STATE_INSURED") throw Fail(409, "Already enrolled in the State plan")
        coverage.put("coverage_state", "STATE_INSURED"); JSONObject()
    }
    post(STATE, "citizen_health_card") { call -> call.store("health_card", "card_id", "PENDING_VERIFICATION") }
    post(STATE, "citizen_health_installment") { call ->
        val (claimId) = call.need("claim_id")
        val months = call.body.optInt("term_months")
        if (months !in 2..36) throw Fail(400, "An installment plan runs 2 to 36 months")
        val insurance = call.insurance()
        val claim = insurance.getJSONArray("claims").objects().firstOrNull { it.optString("claim_id") == claimId } ?: throw Fail(404, "No claim $claimId")
        if (insurance.getJSONArray("installments").objects().any { it.optString("claim_id") == claimId }) throw Fail(409, "This bill already has an installment plan")
        val principal = claim.getDouble("patient_amount")
        insurance.getJSONArray("installments").put(
            JSONObject().put("installment_id", StubServer.newId("installment")).put("claim_id", claimId).put("principal_amount", principal).put("balance_amount", principal)
                .put("term_months", months).put("monthly_amount", principal / months).put("currency", claim.optString("currency")).put("next_due_at", LocalDate.now().plusMonths(1).toString())
                .put("installment_status", "ACTIVE")
        )
        JSONObject()
    }
})
