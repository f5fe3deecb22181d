// Stand-in for the state's servers: the Participate tab (issue 15) on state.citizen-portal.example —
// Civic Points (balance, redemption, volunteering), petitions, proposals and responses to
// selections, decisions and duties, legislation and public input, public-event permits. Answered
// from stubs/seed/participate.json and what each user stored here.
package com.talsadex.stubs

import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

private const val HOST = "state.citizen-portal.example"

private fun seed() = StubServer.seed("participate")
private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }

/** The seeded ledger of the user, then what they earned or spent here. */
private fun Call.ledger(): List<JSONObject> =
    (seed().getJSONObject("civicPoints").getJSONObject("ledger").optJSONArray(me.username)?.objects().orEmpty()) + StubServer.records(me.username, "civic_ledger")

private fun Call.registration(opportunityId: String) =
    StubServer.records(me.username, "civic_registration").lastOrNull { it.optString("opportunity_id") == opportunityId }

private fun Call.civicPoints(): JSONObject {
    val points = seed().getJSONObject("civicPoints")
    val ledger = ledger()
    val earned = ledger.sumOf { maxOf(0, it.optInt("amount_signed")) }
    val spent = ledger.sumOf { maxOf(0, -it.optInt("amount_signed")) }
    val target = points.getInt("targetPoints")
    val opportunities = points.getJSONArray("volunteerOpportunities").objects().map { o ->
        val mine = registration(o.getString("opportunity_id"))
        val joined = o.optInt("joined_count") + if (mine?.optString("status") == "JOINED") 1 else 0
        o.put("joined_count", joined).put("available_slots", o.optInt("capacity") - joined)
            .put("registration", mine?.let { JSONObject().put("registration_id", it.getString("registration_id")).put("status", it.getString("status")) } ?: JSONObject.NULL)
    }
    return JSONObject()
        .put("wallet", JSONObject().put("balance", earned - spent).put("lifetime_earned", earned).put("lifetime_spent", spent))
        .put("duty", JSONObject().put("duty_year", points.getInt("dutyYear")).put("target_points", target)
            .put("credited_points", minOf(target, earned)).put("shortfall_points", maxOf(0, target - earned)))
        .put("ledger", JSONArray(ledger)).put("earnCatalog", points.getJSONArray("earnCatalog"))
        .put("spendCatalog", points.getJSONArray("spendCatalog")).put("volunteerOpportunities", JSONArray(opportunities))
}

private fun Call.participation() = JSONObject()
    .put("items", seed().getJSONArray("participationItems"))
    .put("submissions", list("participation_submission"))
    .put("responses", list("participation_response"))

private fun Call.event(caseId: String) = StubServer.records(me.username, "public_event").firstOrNull { it.optString("case_id") == caseId } ?: throw Fail(404, "No public-event case $caseId")

object ParticipateActions : Actions({
    get(HOST, "citizen_civic_points") { JSONObject().put("civicPoints", it.civicPoints()) }
    post(HOST, "citizen_civic_points_spend") { call ->
        val (rewardId) = call.need("reward_id")
        val reward = seed().getJSONObject("civicPoints").getJSONArray("spendCatalog").objects().firstOrNull { it.getString("reward_id") == rewardId }
            ?: throw Fail(404, "No reward $rewardId")
        val price = reward.getInt("price_points")
        if (call.civicPoints().getJSONObject("wallet").getInt("balance") < price) throw Fail(409, "Not enough Civic Points")
        call.store("civic_ledger", "entry_id", "POSTED", JSONObject().put("entry_type", "SPEND").put("amount_signed", -price)
            .put("category", reward.optString("domain")).put("note", "Redeemed: ${reward.getString("name")}").put("occurred_at", LocalDate.now().toString())
            .put("source_type", "REWARD").put("source_id", rewardId))
        JSONObject()
    }
    post(HOST, "citizen_civic_volunteer_action") { call ->
        val (opportunityId, operation) = call.need("opportunity_id", "operation")
        val opportunity = call.civicPoints().getJSONArray("volunteerOpportunities").objects().firstOrNull { it.getString("opportunity_id") == opportunityId }
            ?: throw Fail(404, "No opportunity $opportunityId")
        val mine = call.registration(opportunityId)
        when (operation) {
            "JOIN" -> {
                if (mine?.optString("status") == "JOINED") throw Fail(409, "You have already joined")
                if (opportunity.getInt("available_slots") <= 0) throw Fail(409, "This opportunity is full")
                call.store("civic_registration", "registration_id", "JOINED", JSONObject().put("opportunity_id", opportunityId))
            }
            "CANCEL" -> (mine?.takeIf { it.optString("status") == "JOINED" } ?: throw Fail(409, "No registration to cancel")).put("status", "CANCELLED")
            else -> throw Fail(400, "Unknown operation")
        }
        JSONObject()
    }

    get(HOST, "citizen_participation") { it.participation() }
    post(HOST, "citizen_participation_submit") { call ->
        val (type, text) = call.need("submission_type", "body")
        val stored = call.store("participation_submission", "submission_id", "SUBMITTED", JSONObject().put("submission_type", type).put("body", text))
        JSONObject().put("submission", stored.put("updated_at", stored.getString("created_at")))
    }
    post(HOST, "citizen_participation_response") { call ->
        val (itemId, value) = call.need("item_id", "response_value")
        if (seed().getJSONArray("participationItems").objects().none { it.getString("item_id") == itemId }) throw Fail(404, "No item $itemId")
        if (StubServer.records(call.me.username, "participation_response").any { it.optString("item_id") == itemId }) throw Fail(409, "You have already responded")
        val stored = call.store("participation_response", "response_id", "RECORDED", JSONObject().put("item_id", itemId).put("response_value", value).put("note", call.body.optString("note")))
        JSONObject().put("response", stored.put("updated_at", stored.getString("created_at")))
    }

    get(HOST, "citizen_legislation") { JSONObject().put("matters", seed().getJSONArray("matters")) }
    post(HOST, "citizen_legislation_submission") { call ->
        val (matterId) = call.need("matter_id", "submission_type", "body")
        val matter = seed().getJSONArray("matters").objects().firstOrNull { it.getString("matter_id") == matterId } ?: throw Fail(404, "No matter $matterId")
        if (matter.optInt("public_input_open") != 1) throw Fail(409, "Public input on this matter is closed")
        JSONObject().put("submissionId", call.store("legislation_submission", "submission_id", "RECEIVED").getString("submission_id"))
    }

    get(HOST, "citizen_public_event") { JSONObject().put("events", it.list("public_event")) }
    post(HOST, "citizen_public_event") { call ->
        call.need("event_type", "title", "organizer_label", "location_text", "starts_at", "ends_at")
        val attendance = call.body.optInt("expected_attendance")
        if (attendance <= 0) throw Fail(400, "expected_attendance is required")
        // Decided on the event's facts: a large crowd needs safety and emergency-access plans.
        val missingPlans = attendance > 1000 && (call.body.optString("safety_plan").isBlank() || call.body.optString("emergency_access_plan").isBlank())
        val decision = if (missingPlans) "REVISE" else "APPROVED"
        val reason = if (missingPlans) "Events over 1,000 people need a safety plan and an emergency access plan" else "Route, timing and plans meet the objective criteria"
        val caseId = call.body.optString("case_id")
        val event = if (caseId.isBlank()) call.store("public_event", "event_id", decision).also { it.put("case_id", StubServer.newId("case")) }
            else call.event(caseId).also { old -> call.body.keys().forEach { old.put(it, call.body.get(it)) } }
        event.put("permit_state", decision).put("decision_reason", reason).put("neutrality_state", "THEME_NEUTRAL")
        JSONObject().put("decision", decision).put("case_id", event.getString("case_id"))
    }
})
