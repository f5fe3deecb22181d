// Stand-in for the state's servers: reporting, disputes, lost and found, crowdsourcing (report
// activity search, person lookup, filing fee and the report creates; punctuality; integrity reports;
// formal disputes, a named filer's opening their case; lost & found; crowdsourced people), from stubs/seed/reporting.json and what users
// store. Records several users see (punctuality, lost & found, crowd people) are kept under "*".
package com.talsadex.stubs

import java.time.Duration
import java.time.LocalDateTime
import org.json.JSONArray
import org.json.JSONObject

/**
 * Serves each action by host and name, reading catalogue data (countries, offences, fees, dispute
 * categories) once, lazily, from the reporting seed. Filed records go either to the caller's own
 * lists through call.store and call.list, or to the shared lists under "*" that several users
 * read. The violation, police and cost report creates first pass checkReport: a non-blank face
 * token, some evidence and, where a fee applies, a fee intent already quoted and then paid. Lost
 * and found runs through a set order: a report, automatic matching of a found report against other
 * owners' lost reports of its category, a claim checked by private proof, a handoff that issues a
 * six-digit return code, and a confirmation with that code.
 */
private val seed by lazy { StubServer.seed("reporting") }
private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map(::getJSONObject)
private fun JSONArray.strings(): List<String> = (0 until length()).map(::getString)
private fun shared(kind: String) = StubServer.records("*", kind)
private fun violations(country: String): List<JSONObject> {
    if (seed.getJSONArray("countries").objects().none { it.getString("code") == country }) throw Fail(404, "Choose a supported country")
    return seed.getJSONArray("violations").objects()
}

// The person's reputation as their social profile shows it (grade, score out of 100); none without a record.
private fun person(account: Account) = JSONObject().put("personId", "PER-" + account.accountNumber).put("username", account.username)
    .put("name", account.displayName).put("accountId", account.accountNumber).put("alive", true).put("kind", "CITIZEN").also { p ->
        reputationScore(account.username)?.let { p.put("reputationGrade", reputationGrade(it)).put("reputationScore", Math.round(it / 10)) }
    }

// The evidence, face token and filing fee a report activity needs before it is accepted.
private fun checkReport(call: Call, needsFee: Boolean) {
    if (call.body.optString("reporter_face_token").isBlank()) throw Fail(403, "A fresh Face ID verification is required")
    if ((call.body.optJSONArray("evidence")?.length() ?: 0) == 0 && call.body.optString("evidence_description").isBlank() && call.body.optString("narrative").isBlank()) throw Fail(400, "Evidence is required")
    if (needsFee) {
        val intent = call.list("fee_intent").objects().firstOrNull { it.getString("intentId") == call.body.optString("fee_intent_id") }
        if (intent?.getString("status") != "PAID") throw Fail(402, "Pay the filing fee before submitting")
    }
}

// The five statement fields a report of a statement offence must fill (SubmitReportRequest.kt); MICD- reports
// send theirs inside "recognition".
private fun checkStatement(from: JSONObject?, fields: List<String>, message: String) {
    if (fields.any { from?.optString(it).isNullOrBlank() }) throw Fail(400, message)
}

/** Files a report of the seeded offence it names as the user's violation_report: evidence, face token and fee checked first; answers its case and dispute ids. */
private fun fileReport(call: Call, accepts: (String) -> Boolean): JSONObject {
    val violation = seed.getJSONArray("violations").objects().firstOrNull { it.getString("violationId") == call.body.optString("violation_id") } ?: throw Fail(404, "Unknown offense")
    val id = violation.getString("violationId")
    if (!accepts(id)) throw Fail(400, "Offense $id is not filed through ${call.action}")
    when {
        id == "P-MG0001" -> checkStatement(call.body, listOf("false_statement", "circulated_where", "falsity_basis", "affected_person", "harm_basis"), "Complete the false statement, recipients, falsity, affected person, and harm")
        id.startsWith("P-PC000") -> checkStatement(call.body, listOf("ppc_statement", "ppc_circulation", "ppc_standing", "ppc_subject", "ppc_exception_review"), "Provide statement, circulation, private subject, acquaintance and exception context")
        id.startsWith("MICD-") -> checkStatement(call.body.optJSONObject("recognition"), listOf("micd_actual_state", "micd_presented_state", "micd_material_decision", "micd_knowledge_and_duty", "micd_reliance_correction_exception"),
            "Complete actual state, presented state, material decision, knowledge and correction, reliance and exception context")
    }
    checkReport(call, needsFee = !id.startsWith("P-MUS"))
    val report = call.store("violation_report", "caseId")
    val affected = call.body.optJSONObject("affected")
    if (affected?.optString("mode") == "NEW") shared("affected_record").add(JSONObject().put("recordId", "RAFP-" + report.getString("caseId").substringAfter('-') + "0000").put("name", affected.optString("name")))
    return JSONObject().put("caseId", report.getString("caseId")).put("disputeId", "DSP-" + report.getString("caseId").substringAfter('-'))
        .put("affected", if (affected?.optString("mode") == "NEW") JSONObject().put("recordId", shared("affected_record").last().getString("recordId")) else JSONObject.NULL)
}

/** Opens the filer's case for [dispute], kept with the cases of the services they started. */
private fun fileDisputeCase(call: Call, dispute: JSONObject) {
    val category = seed.getJSONArray("dispute_categories").objects().first { it.getString("code") == dispute.getString("category") }
    val agency = seed.getString("dispute_agency")
    val now = java.time.Instant.now().toString()
    StubServer.records(call.me.username, "case").add(JSONObject().put("case_id", dispute.getString("caseId")).put("service_id", "DISPUTE-" + category.getString("code"))
        .put("service_name", "Dispute · " + category.getString("label")).put("domain", "Justice & Safety").put("lead_agency", agency)
        .put("execution_stage", "INTAKE").put("citizen_status", dispute.getString("status")).put("state", "OPEN").put("origin_channel", "APP").put("updated_at", now)
        .put("dispute_id", dispute.getString("disputeId")).put("events", JSONArray().put(JSONObject().put("at", now).put("title", "Dispute ${dispute.getString("disputeId")} filed with $agency")))
        .put("offers", JSONArray()).put("citizen_actions", JSONArray().put("respond").put("provide_information")))
}

// ── Lost & Found ─────────────────────────────────────────────────────────────
private fun lfView(call: Call): JSONObject {
    val me = call.me.username
    val reports = shared("lf_report").filter { it.getString("owner") == me }
    val mine = reports.map { it.getString("report_id") }.toSet()
    fun side(lost: String) = if (lost in mine) "OWNER" else "FINDER"
    val matches = shared("lf_match").filter { it.getString("lost_report_id") in mine || it.getString("found_report_id") in mine }
        .map { JSONObject(it.toString()).put("side", side(it.getString("lost_report_id"))) }
    val matchIds = matches.map { it.getString("match_id") }.toSet()
    val claims = shared("lf_claim").filter { it.getString("match_id") in matchIds }
        .map { JSONObject(it.toString()).put("side", if (it.getString("claimant") == me) "CLAIMANT" else "HOLDER") }
    val claimIds = claims.map { it.getString("claim_id") }.toSet()
    val handoffs = shared("lf_handoff").filter { it.getString("claim_id") in claimIds }
        .map { JSONObject(it.toString()).apply { remove("return_code") }.put("side", if (it.getString("claimant") == me) "CLAIMANT" else "HOLDER") }
    return JSONObject().put("registry", call.list("lf_item")).put("reports", JSONArray(reports)).put("matches", JSONArray(matches))
        .put("claims", JSONArray(claims)).put("handoffs", JSONArray(handoffs))
}

// A found report is compared with every open lost report of the same category.
private fun lfMatch(found: JSONObject) {
    shared("lf_report").filter { it.getString("report_type") == "LOST" && it.getString("category") == found.getString("category") && it.getString("owner") != found.getString("owner") }
        .forEach { lost ->
            val reasons = listOf("category", "brand", "model", "color").filter { lost.optString(it).isNotBlank() && lost.optString(it).equals(found.optString(it), true) }
            shared("lf_match").add(JSONObject().put("match_id", StubServer.newId("match")).put("lost_report_id", lost.getString("report_id"))
                .put("found_report_id", found.getString("report_id")).put("score", 40.0 + 15 * reasons.size).put("match_status", "OPEN")
                .put("lost_item", lost.getString("item_name")).put("lost_category", lost.getString("category")).put("lost_location", lost.optString("event_location"))
                .put("found_item", found.getString("item_name")).put("found_category", found.getString("category")).put("found_location", found.optString("event_location"))
                .put("sensitive_type", found.optString("sensitive_type")).put("return_requirement", found.getString("return_requirement"))
                .put("reasons", JSONArray(reasons.map { "Same $it" })))
        }
}

// ── Crowdsource ──────────────────────────────────────────────────────────────
private fun crowdView(p: JSONObject): JSONObject {
    val facts = p.getJSONArray("facts").objects()
    return JSONObject(p.toString()).put("factCount", facts.size).put("contributorCount", facts.map { it.getString("contributor") }.distinct().size)
        .put("conflictCount", facts.count { it.getString("fact_status") == "CONFLICTED" })
}

object ReportingActions : Actions({
    get("state.service.example", "offense_countries") { JSONObject().put("countries", seed.getJSONArray("countries")) }
    get("state.service.example", "violation_report_categories") { call ->
        val rows = violations(call.need("country")[0])
        JSONObject().put("categories", JSONArray(seed.getJSONArray("categories").objects().map { c -> JSONObject(c.toString()).put("total", rows.count { it.getString("domain") == c.getString("domain") }) }))
    }
    get("state.example", "violation_search") { call ->
        val q = call.param("q").trim()
        val domain = call.param("domain").trim()
        JSONObject().put("results", JSONArray(violations(call.need("country")[0]).filter {
            (domain.isBlank() || it.getString("domain") == domain) && (q.isBlank() || it.getString("title").contains(q, true) || it.optString("conduct").contains(q, true))
        }))
    }
    get("state.example", "violation_report_suggestions") { call -> JSONObject().put("results", JSONArray(violations(call.need("country")[0]).take(3))) }
    get("state.reportsvc.example", "violation_report_directory") { call -> violations(call.need("country")[0]); JSONObject().put("groups", seed.getJSONArray("directory")) }
    get("state.reportsvc.example", "violation_lookup") { call ->
        val (id, country) = call.need("id", "country")
        JSONObject().put("violation", violations(country).firstOrNull { it.getString("violationId") == id } ?: throw Fail(404, "This offense is not available in the selected country"))
    }
    get("state.reportsvc.example", "person_lookup") { call ->
        val q = call.need("q")[0]
        val account = StubServer.accounts.firstOrNull { q.equals(it.username, true) || q.equals(it.displayName, true) || q == it.accountNumber || q == "PER-" + it.accountNumber }
            ?: throw Fail(404, "No person matches \"$q\"")
        JSONObject().put("person", person(account))
    }
    get("state.reportsvc.example", "report_activity_fee_preview") { seed.getJSONObject("fee") }
    post("state.reportsvc.example", "report_activity_fee_quote") { call ->
        val fee = seed.getJSONObject("fee")
        val paid = call.list("fee_intent").objects().filter { it.getString("status") == "PAID" }.sumOf { it.getDouble("amount") }
        val accounts = JSONArray(seed.getJSONArray("finance_accounts").objects().map { JSONObject(it.toString()).put("available_balance", it.getDouble("available_balance") - paid) })
        call.store("fee_intent", "intentId", "QUOTED", JSONObject().put("amount", fee.getDouble("amount")).put("currency", fee.getString("currency")).put("accounts", accounts))
    }
    post("state.reportsvc.example", "report_activity_fee_pay") { call ->
        val (intentId, account) = call.need("intent_id", "from_account_id")
        val intent = call.record("fee_intent", "intentId", intentId)
        val from = intent.getJSONArray("accounts").objects().firstOrNull { it.getString("account_id") == account } ?: throw Fail(400, "Not an eligible Finance account")
        if (from.getDouble("available_balance") < intent.getDouble("amount")) throw Fail(402, "Insufficient balance in $account")
        intent.put("status", "PAID")
        JSONObject().put("paymentState", "PAID")
    }
    get("reports.example", "offense_stages") { JSONObject().put("stages", seed.getJSONArray("stages")) }
    get("reports.example", "police_citizen_offenses") { call ->
        val q = call.param("q").trim()
        JSONObject().put("offenses", JSONArray(seed.getJSONArray("police_offenses").objects().filter { it.getString("title").contains(q, true) }))
    }
    // Gossip and private-person commentary have their own actions; every other offence, MICD- too, the generic one.
    on("POST", "reports.example", "violation_report_create") { call -> fileReport(call) { it != "P-MG0001" && !it.startsWith("P-PC000") } }
    post("reports.example", "malicious_gossip_report_create") { call -> fileReport(call) { it == "P-MG0001" } }
    post("reports.example", "private_person_commentary_report_create") { call -> fileReport(call) { it.startsWith("P-PC000") } }
    post("state.example", "police_citizen_report_create") { call ->
        call.need("offense_id", "incident_country", "incident_date", "incident_location", "narrative")
        checkReport(call, needsFee = false)
        val report = call.store("police_report", "reportId")
        JSONObject().put("caseId", "CASE-" + report.getString("reportId").substringAfter('-')).put("reportId", report.getString("reportId"))
    }
    post("state.example", "cost_report_create") { call ->
        call.need("provider_name", "incident_country", "evidence_description")
        checkReport(call, needsFee = false)
        JSONObject().put("state_case_id", call.store("cost_allegation", "state_case_id").getString("state_case_id"))
    }
    post("state.service.example", "report_affected_claim_request") { call ->
        val id = call.need("record_id")[0]
        shared("affected_record").firstOrNull { it.getString("recordId") == id } ?: throw Fail(404, "No unclaimed person record $id")
        JSONObject().put("claim", call.store("affected_claim", "claim_id", "IDENTITY_REVIEW"))
    }

    get("state.service.example", "punctuality_mine") { call ->
        val me = call.me.username
        JSONObject().put("reports", JSONArray(shared("punctuality").filter { it.getString("reporter_username") == me || it.getString("respondent_username") == me }))
    }
    post("state.service.example", "punctuality_file") { call ->
        val (respondent, reference, scheduled) = call.need("username", "commitment_reference", "scheduled_at")
        val other = StubServer.accounts.firstOrNull { respondent.removePrefix("@").equals(it.username, true) } ?: throw Fail(404, "No account @$respondent")
        if (other.username == call.me.username) throw Fail(400, "You cannot report yourself")
        val noShow = call.body.optBoolean("no_show")
        val late = runCatching { Duration.between(LocalDateTime.parse(scheduled.replace(' ', 'T')), LocalDateTime.parse(call.body.optString("arrived_at").replace(' ', 'T'))).toMinutes() }.getOrNull()
        if (!noShow && late == null) throw Fail(400, "Enter the agreed and arrival times as YYYY-MM-DD HH:MM")
        val report = JSONObject(call.body.toString()).put("report_id", StubServer.newId("punctuality")).put("reporter_username", call.me.username)
            .put("respondent_username", other.username).put("commitment_reference", reference).put("late_minutes", if (noShow) 0 else late)
            .put("proposed_deduction", if (noShow) 5 else minOf(5L, (late ?: 0) / 15)).put("status", "FILED")
        shared("punctuality").add(report)
        JSONObject().put("reportId", report.getString("report_id"))
    }
    post("state.service.example", "punctuality_respond") { call ->
        val (id, note) = call.need("report_id", "response_note")
        val report = shared("punctuality").firstOrNull { it.getString("report_id") == id && it.getString("respondent_username") == call.me.username } ?: throw Fail(404, "No report $id against you")
        report.put("response_note", note).put("status", "RESPONDED")
        JSONObject().put("report", report)
    }

    get("state.citizen-portal.example", "citizen_integrity") { call -> JSONObject().put("reports", call.list("integrity_report")) }
    post("state.citizen-portal.example", "citizen_integrity_report") { call ->
        call.need("subject_type", "subject_id", "allegation")
        val protection = if (call.body.optBoolean("anonymous")) "IDENTITY_PROTECTED" else if (call.body.optBoolean("confidential")) "CONFIDENTIAL" else "STANDARD"
        val report = call.store("integrity_report", "report_id").put("triage_state", "TRIAGE").put("protection_state", protection)
        report.put("case_id", "CASE-" + report.getString("report_id").substringAfter('-'))
        JSONObject().put("caseId", report.getString("case_id"))
    }
    get("state.citizen-portal.example", "dispute_catalog") { JSONObject().put("disputes", JSONObject().put("categories", seed.getJSONArray("dispute_categories"))) }
    listOf("anonymous_dispute_create", "confidential_dispute_create").forEach { action ->
        post("state.citizen-portal.example", action, public = true) { call ->
            val category = call.param("category").ifBlank { throw Fail(400, "category is required") }
            if (call.param("summary").isBlank() && call.param("description").isBlank()) throw Fail(400, "summary is required")
            if (seed.getJSONArray("dispute_categories").objects().none { it.getString("code") == category }) throw Fail(400, "Unknown dispute type $category")
            val dispute = JSONObject(call.body.toString()).put("disputeId", StubServer.newId("dispute")).put("status", "FILED").put("receiptToken", StubServer.newId("receipt"))
            dispute.put("caseId", "CASE-" + dispute.getString("disputeId").substringAfter('-'))
            shared("dispute").add(dispute)
            // A dispute that names its signed-in filer is linked to the filer's account: its case is one of theirs (citizen_cases).
            if (call.user != null && call.param("filerUid") == call.me.username) fileDisputeCase(call, dispute)
            JSONObject().put("caseId", dispute.getString("caseId")).put("disputeId", dispute.getString("disputeId")).put("receiptToken", dispute.getString("receiptToken"))
        }
    }
    post("state.citizen-portal.example", "anonymous_dispute_status", public = true) { call ->
        val token = call.need("receipt_token")[0]
        JSONObject().put("dispute", shared("dispute").firstOrNull { it.getString("receiptToken") == token }?.let { JSONObject().put("status", it.getString("status")).put("caseId", it.getString("caseId")) }
            ?: throw Fail(404, "No dispute for this receipt"))
    }

    get("state.citizen-portal.example", "citizen_lost_found") { call -> lfView(call) }
    post("state.citizen-portal.example", "citizen_lost_found_registry") { call ->
        call.need("label", "category")
        JSONObject().put("itemId", call.store("lf_item", "item_id", "REGISTERED").getString("item_id"))
    }
    post("state.citizen-portal.example", "citizen_lost_found_report") { call ->
        val (type, _, category, location) = call.need("report_type", "item_name", "category", "event_location")
        val sensitive = call.body.optString("sensitive_type", "NONE")
        val report = JSONObject(call.body.toString()).put("report_id", StubServer.newId("lfreport")).put("owner", call.me.username)
            .put("category", category.uppercase()).put("event_location", location).put("report_status", "ACTIVE")
            .put("return_requirement", if (sensitive == "NONE" || sensitive.isBlank()) "DIRECT_ALLOWED" else "OFFICIAL_HANDOFF")
        report.put("case_id", "LF-" + report.getString("report_id").substringAfter('-'))
        shared("lf_report").add(report)
        if (type == "FOUND") lfMatch(report)
        JSONObject().put("status", "ACTIVE").put("caseId", report.getString("case_id"))
    }
    post("state.citizen-portal.example", "citizen_lost_found_claim") { call ->
        val match = shared("lf_match").firstOrNull { it.getString("match_id") == call.need("match_id")[0] } ?: throw Fail(404, "No such match")
        val found = shared("lf_report").first { it.getString("report_id") == match.getString("found_report_id") }
        val proof = call.body.optString("private_proof").trim()
        val secret = found.optString("private_proof").trim()
        val verified = proof.length >= 3 && secret.isNotBlank() && secret.contains(proof, true)
        val claim = JSONObject().put("claim_id", StubServer.newId("claim")).put("match_id", match.getString("match_id")).put("claimant", call.me.username)
            .put("holder", found.getString("owner")).put("lost_report_id", match.getString("lost_report_id")).put("found_report_id", found.getString("report_id"))
            .put("verification_state", if (verified) "VERIFIED_SYSTEM" else "REJECTED").put("verification_reason", if (verified) "Private proof matches" else "Private proof does not match")
            .put("lost_item", match.getString("lost_item")).put("found_item", match.getString("found_item")).put("return_requirement", match.getString("return_requirement"))
        shared("lf_claim").add(claim)
        JSONObject().put("verificationState", claim.getString("verification_state"))
    }
    post("state.citizen-portal.example", "citizen_lost_found_handoff") { call ->
        val claim = shared("lf_claim").firstOrNull { it.getString("claim_id") == call.need("claim_id")[0] && it.getString("claimant") == call.me.username } ?: throw Fail(404, "No such claim")
        if (!claim.getString("verification_state").startsWith("VERIFIED")) throw Fail(409, "The claim is not verified")
        val method = call.need("return_method")[0]
        if (claim.getString("return_requirement") == "OFFICIAL_HANDOFF" && method !in listOf("OFFICIAL_DESK", "AUTHORITY_TRANSFER")) throw Fail(400, "Sensitive property needs OFFICIAL_DESK or AUTHORITY_TRANSFER")
        val code = (100000..999999).random().toString()
        shared("lf_handoff").add(JSONObject(call.body.toString()).put("handoff_id", StubServer.newId("handoff")).put("claimant", claim.getString("claimant"))
            .put("return_code", code).put("return_code_last4", code.takeLast(4)).put("handoff_state", "ARRANGED").put("item_name", claim.getString("found_item")))
        JSONObject().put("returnCode", code)
    }
    post("state.citizen-portal.example", "citizen_lost_found_confirm") { call ->
        val (id, code) = call.need("handoff_id", "return_code")
        val handoff = shared("lf_handoff").firstOrNull { it.getString("handoff_id") == id } ?: throw Fail(404, "No such handoff")
        if (handoff.getString("return_code") != code.trim()) throw Fail(400, "The return code does not match")
        handoff.put("handoff_state", "COMPLETED")
        JSONObject().put("handoff_state", "COMPLETED")
    }

    get("crowd-app.example", "crowdsource_list") { call ->
        JSONObject().put("people", JSONArray(shared("crowd_person").filter { call.me.username in it.getJSONArray("contributors").strings() }.map(::crowdView)))
    }
    post("crowd-app.example", "crowdsource_add") { call ->
        val name = call.need("name")[0].trim()
        val existing = shared("crowd_person").firstOrNull { it.getString("name").equals(name, true) }
        val person = existing ?: JSONObject().put("id", shared("crowd_person").size + 1).put("publicId", StubServer.newId("crowd")).put("name", name)
            .put("city", call.body.optString("city")).put("occupation", call.body.optString("occupation")).put("status", "CROWDSOURCED")
            .put("facts", JSONArray()).put("contributors", JSONArray()).also { shared("crowd_person").add(it) }
        if (call.me.username !in person.getJSONArray("contributors").strings()) person.getJSONArray("contributors").put(call.me.username)
        JSONObject().put("matchedExisting", existing != null).put("person", crowdView(person))
    }
    post("crowd-app.example", "crowdsource_contribute") { call ->
        val (id, field, value) = call.need("person_id", "field_name", "field_value")
        val person = shared("crowd_person").firstOrNull { it.getInt("id").toString() == id } ?: throw Fail(404, "No crowdsourced person $id")
        val facts = person.getJSONArray("facts")
        val clash = facts.objects().filter { it.getString("field_name") == field && !it.getString("field_value").equals(value, true) }
        clash.forEach { it.put("fact_status", "CONFLICTED") }
        facts.put(JSONObject().put("field_name", field).put("field_value", value).put("relationship_context", call.body.optString("relationship_context"))
            .put("source_label", call.body.optString("source_kind")).put("confidence", call.body.optString("source_kind")).put("contributor", call.me.username)
            .put("display_name", call.me.displayName).put("fact_status", if (clash.isEmpty()) "ACCEPTED" else "CONFLICTED").put("created_at", java.time.Instant.now().toString()))
        if (call.me.username !in person.getJSONArray("contributors").strings()) person.getJSONArray("contributors").put(call.me.username)
        JSONObject().put("person", crowdView(person))
    }
})
