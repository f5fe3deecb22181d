// Stand-in for the state's servers: official relationships (citizen_official_relationship): slots, the single-period
// setup agreement, matching (by the user's village, town or region), ranking, start confirmation, agreements, exact terms and review, contributions, intimacy exceptions and history; and
// relationship-equity agreements (citizen_relationship, citizen_relationship_action); answered from
// stubs/seed/relationship.json and what each user has stored.
package com.talsadex.stubs

import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

private val seed by lazy { StubServer.seed("relationship") }

/** The user's four slots, created vacant on first use. */
private fun slots(call: Call): MutableList<JSONObject> = StubServer.records(call.me.username, "relationship_slot").also { list ->
    if (list.isEmpty()) (1..4).forEach { list.add(JSONObject().put("slotNo", it).put("state", "VACANT").put("process", JSONObject.NULL).put("setupAgreement", JSONObject().put("exists", false))) }
}
private fun slot(call: Call): JSONObject {
    val no = call.need("slot_no")[0].toInt()
    return slots(call).firstOrNull { it.getInt("slotNo") == no } ?: throw Fail(404, "No slot $no")
}
private fun withProcess(call: Call): Pair<JSONObject, JSONObject> {
    val id = call.need("process_id")[0]
    val s = slots(call).firstOrNull { it.optJSONObject("process")?.optString("process_id") == id } ?: throw Fail(404, "No relationship process $id")
    return s to s.getJSONObject("process")
}
private fun agreementTerms(process: JSONObject): JSONObject =
    process.optJSONObject("agreement")?.getJSONObject("terms") ?: throw Fail(400, "Create the relationship agreement first")
private fun intimacy(process: JSONObject): JSONObject = agreementTerms(process).let { t ->
    t.optJSONObject("intimacyExceptions") ?: JSONObject().put("revision", 1).put("preapproved", JSONArray()).also { t.put("intimacyExceptions", it) }
}

/**
 * A slot's matches: the seeded pool's people who live in the user's [scope] (village, town or region; the app opens
 * village-scoped matching), less the user and anyone already assigned to a slot, the most compatible first.
 */
private fun matches(call: Call, scope: String): JSONArray {
    val place = scope.lowercase().takeIf { it in setOf("village", "town", "region") } ?: throw Fail(400, "Unknown matching scope $scope")
    val home = seed.getJSONObject("homes").optJSONObject(call.me.username) ?: throw Fail(400, "No home $place on record for matching")
    val assigned = StubServer.accounts.flatMap { StubServer.records(it.username, "relationship_slot") }.mapNotNull { it.optJSONObject("process")?.optString("assigned_candidate_id") }.toSet()
    val pool = seed.getJSONArray("candidates").let { c -> (0 until c.length()).map { JSONObject(c.getJSONObject(it).toString()) } }
        .filter { (if (place == "village") it.getString("location_label") else it.getString(place)) == home.getString(place) }
        .filter { it.getString("profile_slug") != call.me.username && it.getString("candidate_id") !in assigned }
        .sortedByDescending { it.getDouble("compatibility_score") }.take(seed.getJSONObject("policy").getInt("optionCount"))
    if (pool.isEmpty()) throw Fail(409, "No one in your ${home.getString(place)} $place is free to match")
    return JSONArray(pool.mapIndexed { index, candidate -> candidate.put("state_rank", index + 1) })
}

private fun payload(call: Call) = JSONObject().put("policy", seed.getJSONObject("policy")).put("process", JSONObject.NULL).put("demos", JSONArray())
    .put("capacityPolicy", seed.getJSONObject("capacityPolicy")).put("slots", JSONArray(slots(call))).put("history", seed.getJSONArray("history"))

/** The user's relationship-equity agreements (citizen_relationship), seeded on first use. */
private fun agreements(call: Call): MutableList<JSONObject> = StubServer.records(call.me.username, "relationship_agreement").also { list ->
    if (list.isEmpty()) seed.getJSONArray("agreements").let { a -> (0 until a.length()).forEach { list.add(JSONObject(a.getJSONObject(it).toString())) } }
}

object RelationshipActions : Actions({
    get("state.citizen-portal.example", "citizen_relationship") { call -> JSONObject().put("agreements", JSONArray(agreements(call))) }
    post("state.citizen-portal.example", "citizen_relationship") { call ->
        val (type) = call.need("agreement_type")
        if (call.param("terms_summary").isBlank()) throw Fail(400, "Describe the meaningful commitment")
        val id = StubServer.newId("agreement")
        agreements(call).add(JSONObject().put("agreement_id", id).put("case_id", StubServer.newId("case")).put("agreement_type", type).put("status", "PENDING_REVIEW")
            .put("renewal_action", "").put("terms_summary", call.param("terms_summary")).put("participants", JSONArray().put(JSONObject().put("label", call.me.displayName))))
        JSONObject().put("agreementId", id)
    }
    post("state.citizen-portal.example", "citizen_relationship_action") { call ->
        val (id, action) = call.need("agreement_id", "renewal_action")
        val agreement = agreements(call).firstOrNull { it.getString("agreement_id") == id } ?: throw Fail(404, "No agreement $id")
        if (action == "REVISED_RENEWAL" && call.param("terms_summary").isBlank()) throw Fail(400, "A revised agreement hash is required")
        val status = when (action) { "REVISED_RENEWAL" -> "RENEWED"; "INSTANT_DIVISION" -> "DIVIDED"; "END" -> "ENDED"; else -> throw Fail(400, "Unknown renewal action") }
        agreement.put("status", status).put("renewal_action", action)
        JSONObject().put("renewalStatus", status)
    }

    get("state.citizen-portal.example", "citizen_official_relationship") { call -> payload(call) }
    post("state.citizen-portal.example", "citizen_official_relationship") { call ->
        val today = LocalDate.now().toString()
        when (val op = call.param("operation")) {
            "SAVE_SETUP_AGREEMENT" -> {
                val offer = call.body.optJSONObject("offer") ?: throw Fail(400, "offer is required")
                if (offer.optDouble("moneyMonthly", 0.0) <= 0) throw Fail(400, "Monthly payment is required.")
                // The stand-in's single period is already served, so the slot is eligible at once.
                slot(call).put("setupAgreement", JSONObject().put("exists", true).put("status", "SINGLE").put("singleSince", today)
                    .put("eligibleAt", today).put("eligible", true).put("singleDays", 0).put("offer", offer))
                return@post JSONObject()
            }
            "OPEN_SLOT" -> {
                val s = slot(call)
                if (!s.getJSONObject("setupAgreement").optBoolean("eligible")) throw Fail(400, "Set up the single period agreement first")
                s.put("state", "MATCHING").put("process", JSONObject().put("process_id", StubServer.newId("process")).put("status", "OPTIONS_OPEN")
                    .put("selection_deadline", LocalDate.now().plusDays(3).toString()).put("candidates", matches(call, call.param("scope").ifBlank { "VILLAGE" })).put("viewerSide", "A").put("requester_id", call.me.username))
                return@post JSONObject()
            }
            "RANK" -> {
                val p = withProcess(call).second
                val ranking = call.body.optJSONArray("ranking") ?: throw Fail(400, "ranking is required")
                val ranks = (0 until ranking.length()).map(ranking::getJSONObject).associate { it.optString("candidate_id") to it.optInt("rank") }
                val candidates = p.getJSONArray("candidates").let { c -> (0 until c.length()).map { JSONObject(c.getJSONObject(it).toString()) } }
                if (ranks.keys != candidates.map { it.getString("candidate_id") }.toSet()) throw Fail(400, "Rank each of the three matches")
                // The matches are kept in the citizen's order, each with its rank.
                p.put("status", "RANKED").put("candidates", JSONArray(candidates.onEach { it.put("citizen_rank", ranks[it.getString("candidate_id")]) }.sortedBy { it.getInt("citizen_rank") }))
            }
            "SELECT" -> {
                val (s, p) = withProcess(call)
                val id = call.need("candidate_id")[0]
                val c = (0 until p.getJSONArray("candidates").length()).map { p.getJSONArray("candidates").getJSONObject(it) }.firstOrNull { it.getString("candidate_id") == id } ?: throw Fail(400, "Choose one of the three matches")
                p.put("status", "ASSIGNED").put("assigned_candidate_id", id)
                s.put("state", "ASSIGNED").put("partnerLabel", c.getString("candidate_label"))
                    .put("partnerProfile", JSONObject().put("age", c.optInt("age")).put("occupation", c.optString("occupation_label")).put("location", c.optString("location_label")))
            }
            "COMMENCE_CONFIRM" -> withProcess(call).second.put("status", "PENDING_AGREEMENT").put("agreementDeadline", LocalDate.now().plusDays(7).toString())
            "CREATE_AGREEMENT" -> {
                val type = call.need("agreement_type")[0]
                val title = if (type == "PRENUP") "Prenuptial agreement" else "Cohabitation agreement"
                withProcess(call).second.put("agreement", JSONObject().put("agreement_id", StubServer.newId("agreement")).put("status", "DRAFT")
                    .put("terms", JSONObject().put("agreementType", type).put("agreementTitle", title)))
            }
            "EXACT_PLAN" -> {
                // The sent parts (both exact terms, a contribution list) replace those stored; the rest stays.
                val plan = call.body.optJSONObject("plan") ?: throw Fail(400, "plan is required")
                val p = withProcess(call).second
                val stored = p.optJSONObject("contributionPlan") ?: JSONObject().also { p.put("contributionPlan", it) }
                plan.keys().forEach { stored.put(it, plan.get(it)) }
            }
            "SUBMIT_AGREEMENT" -> {
                val p = withProcess(call).second
                if (p.optString("status") != "PENDING_AGREEMENT") throw Fail(400, "Nothing is waiting for review")
                agreementTerms(p)
                p.getJSONObject("agreement").put("status", "PENDING_REVIEW")
            }
            "ACCEPT_AGREEMENT" -> {
                val (s, p) = withProcess(call)
                if (p.optString("status") != "PENDING_AGREEMENT") throw Fail(400, "Nothing is waiting for acceptance")
                agreementTerms(p)
                p.put("status", "ACTIVE").getJSONObject("agreement").put("status", "ACCEPTED").put("term_start", today)
                s.put("state", "ACTIVE")
            }
            "PROPOSE_INTIMACY_EXCEPTION" -> {
                val entry = call.body.optJSONObject("entry") ?: throw Fail(400, "entry is required")
                if (entry.optString("label").isBlank()) throw Fail(400, "Name the person or category")
                val i = intimacy(withProcess(call).second)
                if (i.has("pending")) throw Fail(400, "Another request is waiting for approval")
                val detailKey = if (entry.optString("type") == "CATEGORY") "objectiveRule" else "privateReason"
                i.put("pending", JSONObject().put("entry", JSONObject().put("id", StubServer.newId("intimacy")).put("type", entry.optString("type")).put("label", entry.optString("label"))
                    .put(detailKey, entry.optString("detail")).put("appliesTo", entry.optString("appliesTo", "BOTH"))).put("approvals", JSONObject().put(call.me.username, true)))
            }
            "APPROVE_INTIMACY_EXCEPTION" -> {
                val i = intimacy(withProcess(call).second)
                val pending = i.optJSONObject("pending") ?: throw Fail(400, "No request is waiting for approval")
                i.getJSONArray("preapproved").put(pending.getJSONObject("entry"))
                i.remove("pending")
            }
            "REVOKE_INTIMACY_EXCEPTION" -> {
                val i = intimacy(withProcess(call).second)
                val id = call.need("exception_id")[0]
                val list = i.getJSONArray("preapproved")
                val kept = (0 until list.length()).map(list::getJSONObject).filter { it.optString("id") != id }
                if (kept.size == list.length()) throw Fail(404, "No exception $id")
                i.put("preapproved", JSONArray(kept))
            }
            else -> throw Fail(400, "Unknown operation $op")
        }
        JSONObject().put("process", withProcess(call).second)
    }
})
