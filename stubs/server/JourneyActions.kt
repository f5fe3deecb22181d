// Stand-in for the state's servers: the journey service (citizen_journey and its operations, citizen_journey_credentials),
// Code & Charity (citizen_code_charity), reputation (reputation, reputation_details: both worked out from the account's
// own reputation record) and the living evidence summary, answered from stubs/seed/journey.json and what each user has stored.
package com.talsadex.stubs

import org.json.JSONArray
import org.json.JSONObject

private const val JOURNEY = "state.journey-service.example"
private val seed by lazy { StubServer.seed("journey") }
private fun JSONArray?.objects(): List<JSONObject> = if (this == null) emptyList() else (0 until length()).map(::getJSONObject)
private fun copy(o: JSONObject) = JSONObject(o.toString())
private fun catalogItem(id: String) = seed.getJSONArray("milestones").objects().firstOrNull { it.getString("milestone_id") == id } ?: throw Fail(404, "No milestone $id")

/** The user's milestone instances: milestone_id, citizen_milestone_id, instance_label, state, priority, phase, dates, progress, steps, choices, and their proof: status, review_state, evidence, timeline. */
private fun instances(call: Call) = StubServer.records(call.me.username, "journey_milestone")
private fun instance(call: Call): JSONObject {
    val id = call.param("citizen_milestone_id")
    val all = instances(call)
    return (if (id.isNotBlank()) all.firstOrNull { it.getString("citizen_milestone_id") == id } else all.firstOrNull { it.getString("milestone_id") == call.param("milestone_id") })
        ?: throw Fail(404, "This milestone is not in your journey")
}
private fun addInstance(call: Call, milestoneId: String): JSONObject {
    val item = catalogItem(milestoneId)
    val count = instances(call).count { it.getString("milestone_id") == milestoneId }
    return JSONObject().put("milestone_id", milestoneId).put("citizen_milestone_id", StubServer.newId("milestone"))
        .put("instance_label", if (count == 0) "" else "${item.getString("title")} ${count + 1}").put("citizen_state", "ACTIVE").put("priority", "NORMAL")
        .put("planned_phase", "").put("phase_order", instances(call).size).put("planned_start_date", "").put("planned_end_date", "").put("progress_percent", 0)
        .put("done_steps", JSONArray()).put("chosen", JSONObject()).also { instances(call).add(it) }
}

/** A catalog item as the user sees it, merged with one of their instances when given. */
private fun view(item: JSONObject, mine: JSONObject?, selected: Boolean): JSONObject {
    val v = copy(item).put("selected", selected)
    if (mine == null) return v
    listOf("citizen_milestone_id", "instance_label", "citizen_state", "priority", "planned_phase", "phase_order", "planned_start_date", "planned_end_date", "progress_percent").forEach { v.put(it, mine.get(it)) }
    val done = mine.getJSONArray("done_steps").let { a -> (0 until a.length()).map(a::getInt) }
    v.getJSONArray("steps").objects().forEach { it.put("is_complete", it.getInt("ordinal_no") in done) }
    v.getJSONArray("choices").objects().forEach { it.put("selected_option", mine.getJSONObject("chosen").optString(it.getString("group_key"))) }
    return v.put("status", status(mine)).put("review_state", mine.optString("review_state", "NONE")).put("timeline", mine.optJSONArray("timeline") ?: JSONArray())
}

/** A milestone marked done waits for its proof until evidence is sent; before that it is in progress. */
private fun status(mine: JSONObject) = mine.optString("status").ifBlank { if (mine.getString("citizen_state") == "COMPLETED") "PENDING_PROOF" else "IN_PROGRESS" }

private fun journey(call: Call): JSONObject {
    val mine = instances(call)
    val catalog = seed.getJSONArray("milestones").objects()
    val selectedIds = mine.map { it.getString("milestone_id") }.toSet()
    val selected = mine.map { view(catalogItem(it.getString("milestone_id")), it, true) }
    val foundations = seed.getJSONArray("foundations").objects().map { f ->
        val linked = selected.filter { m -> m.getJSONArray("foundations").objects().any { it.getString("foundation_id") == f.getString("foundation_id") } }
        copy(f).put("active_count", linked.count { it.getString("citizen_state") != "COMPLETED" }).put("completed_count", linked.count { it.getString("citizen_state") == "COMPLETED" })
    }
    return JSONObject()
        .put("identity", JSONObject().put("age", JSONObject.NULL).put("birth_date", "").put("birth_date_verification", "UNVERIFIED"))
        .put("catalog", JSONArray(catalog.map { view(it, null, it.getString("milestone_id") in selectedIds) }))
        .put("selected", JSONArray(selected))
        .put("recommended", JSONArray(catalog.filter { it.getString("milestone_id") !in selectedIds }.sortedByDescending { it.getJSONObject("window").getInt("rank") }.map { view(it, null, false) }))
        .put("priorityMilestone", selected.firstOrNull { it.getString("priority") == "FOCUS" } ?: JSONObject.NULL)
        .put("foundations", JSONArray(foundations))
        .put("principle", seed.getString("principle"))
}

private fun credentials(call: Call): JSONObject {
    val c = copy(seed.getJSONObject("credentials"))
    val name = call.me.displayName
    c.put("stateId", JSONObject().put("status", "VERIFIED").put("name", name).put("identifier", "SID-${call.me.accountNumber}").put("country", "Talsadex").put("issuer", "Civil Registry"))
    c.getJSONArray("companyIds").objects().forEach { it.put("name", name) }
    c.getJSONArray("transitPasses").objects().forEach { it.put("holder", name) }
    c.put("transitPass", c.getJSONArray("transitPasses").objects().firstOrNull() ?: JSONObject.NULL)
    return c.put("externalPasses", call.list("external_pass"))
}

private fun codeCharity(call: Call): JSONObject {
    val profile = StubServer.records(call.me.username, "code_charity").firstOrNull() ?: JSONObject()
    return JSONObject().put("catalog", seed.getJSONArray("codeCharity")).put("profile", profile)
}
private fun profileRecord(call: Call) = StubServer.records(call.me.username, "code_charity").let { list -> list.firstOrNull() ?: JSONObject().also { list.add(it) } }

/** The account's reputation record (components scored out of 1000 with weights summing to 100, history of verified adjustments); null when it has none. */
private fun reputationRecord(username: String): JSONObject? = seed.getJSONObject("reputation").optJSONObject(username)
/** A component's share of the score: its score weighted as the app's ReputationEngine weighs it. */
private fun weightedPoints(component: JSONObject) = component.getInt("score") * component.getInt("weight") / 100.0
/** The account's reputation score out of 1000, the sum of its components' weighted points; null without a record. Social profiles show it too. */
fun reputationScore(username: String): Double? =
    reputationRecord(username)?.let { record -> record.getJSONArray("components").objects().sumOf(::weightedPoints) }
private val gradeBands = listOf(970 to "A+", 930 to "A", 900 to "A-", 850 to "B+", 800 to "B", 750 to "B-", 700 to "C+", 650 to "C", 600 to "C-", 550 to "D+", 500 to "D", 400 to "D-")
/** The letter grade of [score], in the bands of the app's ReputationEngine.gradeFor. */
fun reputationGrade(score: Double): String = gradeBands.firstOrNull { score >= it.first }?.second ?: "F"

object JourneyActions : Actions({
    get(JOURNEY, "citizen_journey") { call -> journey(call) }
    post(JOURNEY, "citizen_journey") { call ->
        when (val op = call.param("operation")) {
            "SELECT" -> { val (id) = call.need("milestone_id"); if (instances(call).none { it.getString("milestone_id") == id }) addInstance(call, id) }
            "ADD_INSTANCE" -> { val (id) = call.need("milestone_id"); if (!catalogItem(id).getBoolean("repeatable")) throw Fail(400, "This milestone can only be added once"); addInstance(call, id) }
            "PRIORITIZE" -> {
                val target = if (call.param("citizen_milestone_id").isBlank() && instances(call).none { it.getString("milestone_id") == call.param("milestone_id") }) addInstance(call, call.need("milestone_id")[0]) else instance(call)
                instances(call).forEach { it.put("priority", if (it === target) "FOCUS" else "NORMAL") }
            }
            "CHOICE" -> { val (group, option) = call.need("group_key", "option_key"); instance(call).getJSONObject("chosen").put(group, option) }
            "MOVE_PHASE" -> { val (phase) = call.need("phase"); instance(call).put("planned_phase", phase).put("phase_order", call.param("index").toIntOrNull() ?: 0) }
            "SET_PERIOD" -> {
                val start = call.param("start_date"); val end = call.param("end_date")
                if (start.isNotBlank() && end.isNotBlank() && end < start) throw Fail(400, "The end date cannot be before the start date")
                instance(call).put("planned_start_date", start).put("planned_end_date", end)
            }
            "UPDATE" -> {
                val progress = call.param("progress_percent").toIntOrNull() ?: throw Fail(400, "progress_percent is required")
                if (progress !in 0..100) throw Fail(400, "Progress must be between 0 and 100")
                instance(call).put("citizen_state", call.need("state")[0]).put("progress_percent", progress)
            }
            "STEP" -> {
                val m = instance(call); val ordinal = call.need("ordinal_no")[0].toInt()
                val steps = catalogItem(m.getString("milestone_id")).getJSONArray("steps").length()
                val done = m.getJSONArray("done_steps").let { a -> (0 until a.length()).map(a::getInt) }.toMutableSet()
                if (call.body.optBoolean("is_complete")) done += ordinal else done -= ordinal
                m.put("done_steps", JSONArray(done.sorted())).put("progress_percent", if (steps == 0) 0 else done.size * 100 / steps)
            }
            "SUBMIT_EVIDENCE" -> {
                val m = instance(call)
                if (status(m) != "PENDING_PROOF") throw Fail(400, "This milestone is not waiting for evidence")
                if (call.param("note").isBlank() && (call.body.optJSONArray("uris")?.length() ?: 0) == 0) throw Fail(400, "Add a note or a link to the evidence")
                m.put("status", "PROOF_SUBMITTED").put("review_state", "NONE")
                    .put("evidence", JSONObject().put("note", call.param("note")).put("uris", call.body.optJSONArray("uris") ?: JSONArray()).put("reference", call.param("reference")).put("submitted_by", call.param("submitted_by")))
            }
            "REQUEST_REVISION" -> {
                val (reason) = call.need("reason"); val m = instance(call)
                if (status(m) != "PROOF_SUBMITTED") throw Fail(400, "No evidence has been submitted for this milestone")
                m.put("review_state", "REVISION_REQUESTED").put("revision_reason", reason)
            }
            "ADD_UPDATE" -> {
                val (title) = call.need("title"); val m = instance(call)
                val update = JSONObject().put("title", title).put("body", call.param("body")).put("icon", call.param("icon"))
                m.put("timeline", JSONArray(listOf(update) + m.optJSONArray("timeline").objects()))
            }
            "DELETE" -> instances(call).remove(instance(call))
            else -> throw Fail(400, "Unknown operation $op")
        }
        journey(call)
    }

    get(JOURNEY, "citizen_journey_credentials") { call -> credentials(call) }
    post(JOURNEY, "citizen_journey_credentials") { call ->
        when (call.param("operation")) {
            "ADD" -> {
                val (provider, lastFour) = call.need("provider", "lastFour")
                if (seed.getJSONObject("credentials").getJSONArray("providers").objects().none { it.getString("code") == provider }) throw Fail(400, "Unknown transport provider")
                if (!Regex("\\d{4}").matches(lastFour)) throw Fail(400, "Enter the last 4 digits of the card")
                call.store("external_pass", "linkId", "SAVED", JSONObject().put("provider", provider).put("maskedNumber", "•••• $lastFour").put("nickname", call.param("nickname")))
            }
            "REMOVE" -> { val (link) = call.need("linkId"); StubServer.records(call.me.username, "external_pass").remove(call.record("external_pass", "linkId", link)) }
            else -> throw Fail(400, "Unknown operation")
        }
        credentials(call)
    }

    get("state.citizen-portal.example", "citizen_code_charity") { call -> codeCharity(call) }
    post("state.citizen-portal.example", "citizen_code_charity") { call ->
        when (call.param("operation")) {
            "SET_CODE" -> {
                val (family, branch) = call.need("parent_family", "code_branch")
                val known = seed.getJSONArray("codeCharity").objects().firstOrNull { it.getString("parent_family") == family }?.getJSONArray("branches").objects().any { it.getString("code") == branch }
                if (!known) throw Fail(400, "Choose a branch of $family")
                profileRecord(call).put("code_parent_family", family).put("code_branch", branch)
            }
            "SET_CHARITY" -> profileRecord(call).put("charity_current", call.param("charity_current")).put("charity_goal", call.param("charity_goal"))
            else -> throw Fail(400, "Unknown operation")
        }
        codeCharity(call)
    }

    // The caller's inputs: each component's score, and the sum of their verified adjustments.
    get("citizen.example", "reputation") { call ->
        val record = reputationRecord(call.me.username) ?: throw Fail(404, "No reputation record for ${call.me.username}")
        fun score(name: String) = record.getJSONArray("components").objects().first { it.getString("name") == name }.getInt("score")
        JSONObject().put("reputation", JSONObject().put("foundation", score("Foundation")).put("lifePlan", score("Life Plan")).put("declaration", score("Declaration"))
            .put("foundationDelta", record.getJSONArray("history").objects().sumOf { it.getInt("points") }))
    }
    get("social.example", "reputation_details") { call ->
        val username = call.need("username")[0]
        val account = StubServer.accounts.firstOrNull { it.username == username } ?: throw Fail(404, "No reputation record for $username")
        val details = copy(reputationRecord(username) ?: throw Fail(404, "No reputation record for $username"))
        details.getJSONArray("components").objects().forEach { it.put("weightedPoints", weightedPoints(it)) }
        val score = reputationScore(username)!!
        JSONObject().put("reputation", details.put("score", score).put("grade", reputationGrade(score)).put("name", account.displayName)
            .put("historyVisibility", if (call.user?.username == username) "OWNER" else "PUBLIC"))
    }
    get("state.civic-hub.example", "", public = true) { JSONObject().put("summary", seed.getJSONObject("living")) }
})
