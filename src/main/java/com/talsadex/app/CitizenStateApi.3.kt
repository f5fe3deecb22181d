package com.talsadex.app

import org.json.JSONArray
import org.json.JSONObject

class CitizenStateApi {

    suspend fun savePublicEvent(
        username: String,
        caseId: String?,
        eventType: String,
        themeClass: String,
        title: String,
        organizer: String,
        location: String,
        route: String,
        startsAt: String,
        endsAt: String,
        attendance: Int,
        noise: String,
        sanitation: String,
        emergency: String,
        safety: String,
        organizerDuties: String
    ): Pair<String, String> {
        val body = JSONObject()
            .put("event_type", eventType)
            .put("theme_class", themeClass)
            .put("title", title)
            .put("organizer_label", organizer)
            .put("location_text", location)
            .put("route_summary", route)
            .put("starts_at", startsAt)
            .put("ends_at", endsAt)
            .put("expected_attendance", attendance)
            .put("noise_plan", noise)
            .put("sanitation_plan", sanitation)
            .put("emergency_access_plan", emergency)
            .put("safety_plan", safety)
            .put("organizer_duties", organizerDuties)
        // case_id is only sent when it has text, so a blank id is never sent as an empty field.
        if (!caseId.isNullOrBlank()) body.put("case_id", caseId)
        val result = request("citizen_public_event", "POST", username, body)
        // optString yields an empty string for either id the response lacks, so callers must treat
        // "" as missing.
        return result.optString("case_id") to result.optString("event_id")
    }

    // Null values and the literal "null" both become an empty string.
    private fun clean(json: JSONObject, key: String): String {
        val value = if (json.isNull(key)) "" else json.optString(key, "")
        return if (value == "null") "" else value
    }

    private fun officialProcess(x: JSONObject): CitizenOfficialProcess {
        // A missing candidates array gives an empty candidate list.
        val candidateRows = x.optJSONArray("candidates") ?: JSONArray()
        val candidates = ArrayList<CitizenOfficialCandidate>()
        for (index in 0 until candidateRows.length()) {
            // getJSONObject throws if a candidates element is not an object, so one bad row fails
            // the whole parse.
            val item = candidateRows.getJSONObject(index)
            // isNull is checked first so that a missing or JSON-null rank becomes Kotlin null, not
            // the 0 that optInt would return.
            val citizenRank = if (item.isNull("citizen_rank")) null else item.optInt("citizen_rank")
            val reciprocalRank = if (item.isNull("reciprocal_rank")) null else item.optInt("reciprocal_rank")
            // A missing age or state_rank reads as 0, but a missing compatibility_score reads as
            // NaN, which optDouble returns by default.
            candidates.add(CitizenOfficialCandidate(clean(item,"candidate_id"), clean(item,"candidate_label"), clean(item,"profile_slug"), item.optInt("age"), clean(item,"location_label"), clean(item,"occupation_label"), clean(item,"contribution_mode"), clean(item,"contribution_summary"), item.optDouble("compatibility_score"), item.optInt("state_rank"), citizenRank, reciprocalRank, clean(item,"candidate_state"), clean(item,"profile_photo_url")))
        }
        val plan = x.optJSONObject("contributionPlan") ?: JSONObject()
        exactCommitment(plan.optJSONObject("personA"))
        exactCommitment(plan.optJSONObject("personB"))
        val summaryA = plan.optJSONObject("personA")?.let { clean(it, "summary") } ?: ""
        val summaryB = plan.optJSONObject("personB")?.let { clean(it, "summary") } ?: ""
        val agreementObj = x.optJSONObject("agreement")
        val agreement = if (agreementObj == null) null else {
            // If the agreement carries no plan of its own, its summaries come from the
            // process-level plan.
            val agreedPlan = agreementObj.optJSONObject("contributionPlan") ?: plan
            val equity = agreementObj.optJSONObject("equityLedger") ?: JSONObject()
            val terms = agreementObj.optJSONObject("terms") ?: JSONObject()
            val intimacyObj = terms.optJSONObject("intimacyExceptions") ?: JSONObject()
            val preapproved = ArrayList<CitizenIntimacyException>()
            val preapprovedJson = intimacyObj.optJSONArray("preapproved")
            if (preapprovedJson != null) {
                for (index in 0 until preapprovedJson.length()) preapproved.add(intimacyEntry(preapprovedJson.getJSONObject(index)))
            }
            val pendingObj = intimacyObj.optJSONObject("pending")
            val pending = pendingObj?.optJSONObject("entry")?.let(::intimacyEntry)
            val approvals = pendingObj?.optJSONObject("approvals")?.keys()
            var approvalCount = 0
            // Only the number of keys under approvals is counted, whatever their values are.
            if (approvals != null) while (approvals.hasNext()) { approvals.next(); approvalCount += 1 }
            CitizenOfficialAgreement(
                clean(agreementObj, "agreement_id"),
                clean(agreementObj, "status"),
                clean(agreementObj, "term_start"),
                clean(agreementObj, "term_end"),
                clean(agreementObj, "review_due"),
                agreedPlan.optJSONObject("personA")?.let { clean(it, "summary") } ?: "",
                agreedPlan.optJSONObject("personB")?.let { clean(it, "summary") } ?: "",
                clean(equity, "note").ifBlank { "Relationship equity tracks agreement-defined jointly created value." },
                terms.optString("agreementType"),
                terms.optString("agreementTitle"),
                CitizenIntimacyPolicy(
                    revision = intimacyObj.optInt("revision", 1),
                    preapproved = preapproved,
                    pending = pending,
                    approvalCount = approvalCount
                )
            )
        }
        return CitizenOfficialProcess(clean(x,"process_id"),
            clean(x,"case_id"),
            clean(x,"subject_label"),
            clean(x,"status"),
            clean(x,"single_since"),
            clean(x,"qualifying_date"),
            clean(x,"selection_deadline"),
            clean(x,"term_start"),
            clean(x,"term_end"),
            clean(x,"assigned_candidate_id"),
            summaryA, summaryB, candidates, agreement,
            relationshipMode = plan.optString("relationshipMode", "ADULT"),
            eligibilityStatus = x.optJSONObject("eligibility")?.optString("status", "NOT_VERIFIED") ?: "NOT_VERIFIED",
            employmentVerified = x.optJSONObject("eligibility")?.optBoolean("employmentSatisfied", false) ?: false,
            housingVerified = x.optJSONObject("eligibility")?.optBoolean("housingSatisfied", false) ?: false)
    }

    /**
     * A null person object gives a zero monthly amount in PHP with all window and task lists
     * empty.
     */
    private fun exactCommitment(json: JSONObject?): CitizenExactCommitment {
        val value = json ?: JSONObject()
        return CitizenExactCommitment(
            value.optDouble("moneyMonthly", 0.0),
            value.optString("currency", "PHP"),
            exactList(value, "timeWindows"),
            exactList(value, "residenceWindows"),
            exactList(value, "householdTasks"),
            exactList(value, "careWindows")
        )
    }

    /**
     * A missing array yields an empty list, and each element is stored as its string form.
     */
    private fun exactList(json: JSONObject, key: String): List<String> {
        val rows = ArrayList<String>()
        val array = json.optJSONArray(key) ?: return rows
        for (index in 0 until array.length()) rows.add(array.optString(index))
        return rows
    }

    private fun intimacyEntry(json: JSONObject): CitizenIntimacyException =
        CitizenIntimacyException(
            id = json.optString("id"),
            type = json.optString("type"),
            label = json.optString("label"),
            privateReason = json.optString(if (json.optString("type") == "CATEGORY") "objectiveRule" else "privateReason"),
            appliesTo = json.optString("appliesTo", "BOTH")
        )

    private fun officialSlotProcess(x: JSONObject): CitizenOfficialProcess {
        val process = officialProcess(x)
        val plan = x.optJSONObject("contributionPlan") ?: JSONObject()
        return process.copy(
            slotNo = x.optInt("slotNo", plan.optInt("slotA", 0)),
            agreementDeadline = x.optString("agreementDeadline", plan.optString("agreementDeadline")),
            commencementAt = x.optString("commencementAt", plan.optString("commencementAt")),
            cooldownUntil = x.optString("cooldownUntil", plan.optString("cooldownUntil")),
            personA = slotExactCommitment(plan, "personA"),
            personB = slotExactCommitment(plan, "personB")
        )
    }

    /**
     * This matches exactCommitment, except that it looks up the person object by key within the
     * plan.
     */
    private fun slotExactCommitment(plan: JSONObject, key: String): CitizenExactCommitment {
        val value = plan.optJSONObject(key) ?: JSONObject()
        return CitizenExactCommitment(
            value.optDouble("moneyMonthly", 0.0), value.optString("currency", "PHP"),
            slotExactList(value, "timeWindows"), slotExactList(value, "residenceWindows"),
            slotExactList(value, "householdTasks"), slotExactList(value, "careWindows")
        )
    }

    private fun slotExactList(json: JSONObject, key: String): List<String> {
        val rows = ArrayList<String>()
        val array = json.optJSONArray(key) ?: return rows
        for (index in 0 until array.length()) rows.add(array.optString(index))
        return rows
    }

}
