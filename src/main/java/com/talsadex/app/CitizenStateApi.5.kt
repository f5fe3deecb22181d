package com.talsadex.app

import org.json.JSONArray
import org.json.JSONObject

object CitizenStateApi {
    // Splits a plan field on semicolons and newlines, trimming entries and dropping blank ones.
    private fun splitPlanEntries(s: String): JSONArray =
        JSONArray(s.split(';', '\n').map { it.trim() }.filter { it.isNotBlank() })

    /**
     * Each window field is split by splitPlanEntries, so "Mon 9-12; ;Tue 1-3\n" becomes ["Mon
     * 9-12", "Tue 1-3"].
     */
    private fun buildExactRelationshipPerson(
        currency: String,
        moneyMonthly: Double,
        timeWindows: String,
        residenceWindows: String,
        householdTasks: String,
        careWindows: String
    ): JSONObject =
        JSONObject()
            .put("moneyMonthly", moneyMonthly)
            .put("currency", currency)
            .put("timeWindows", splitPlanEntries(timeWindows))
            .put("residenceWindows", splitPlanEntries(residenceWindows))
            .put("householdTasks", splitPlanEntries(householdTasks))
            .put("careWindows", splitPlanEntries(careWindows))

    suspend fun acceptRelationshipAgreement(username: String, processId: String): CitizenOfficialProcess {
        val body = JSONObject().put("operation", "ACCEPT_AGREEMENT").put("process_id", processId)
        // The cast throws if the response is not a JSON object, and getJSONObject throws if
        // "process" is absent.
        val payload = request("citizen_official_relationship", method = "POST", username = username, body = body) as JSONObject
        return officialProcess(payload.getJSONObject("process"))
    }

    suspend fun updateOfficialContributionPlan(
        username: String,
        processId: String,
        personA: String,
        personB: String
    ): CitizenOfficialProcess {
        // Both sides are always sent as REGISTERED with free-text summaries, along with the same
        // fixed balance sentence.
        val plan = JSONObject()
            .put("personA", JSONObject().put("mode", "REGISTERED").put("summary", personA))
            .put("personB", JSONObject().put("mode", "REGISTERED").put("summary", personB))
            .put("balance", "Both parties carry meaningful recurring responsibilities; financial and household work are recognized as contributions.")
        val body = JSONObject().put("operation", "CONTRIBUTION_PLAN").put("process_id", processId).put("plan", plan)
        val payload = request("citizen_official_relationship", method = "POST", username = username, body = body) as JSONObject
        return officialProcess(payload.getJSONObject("process"))
    }

    /**
     * Missing fields default to empty text, zero amount and hours, and PHP currency.
     */
    private fun contributionItem(x: JSONObject): CitizenContributionItem =
        CitizenContributionItem(
            id = x.optString("id"),
            type = x.optString("type"),
            label = x.optString("label"),
            detail = x.optString("detail"),
            amount = x.optDouble("amount", 0.0),
            currency = x.optString("currency", "PHP"),
            hoursPerWeek = x.optDouble("hoursPerWeek", 0.0)
        )

    /**
     * A missing side becomes a zero commitment: 0.0 per month in PHP with all four lists empty.
     */
    private fun exactContribution(o: JSONObject?): CitizenExactCommitment {
        val j = o ?: JSONObject()
        fun arr(key: String): List<String> = buildList {
            val a = j.optJSONArray(key)
            // optString turns a non-string element into its text form, so the lists keep their
            // length and order.
            if (a != null) for (i in 0 until a.length()) add(a.optString(i))
        }
        return CitizenExactCommitment(
            moneyMonthly = j.optDouble("moneyMonthly", 0.0),
            currency = j.optString("currency", "PHP"),
            timeWindows = arr("timeWindows"),
            residenceWindows = arr("residenceWindows"),
            householdTasks = arr("householdTasks"),
            careWindows = arr("careWindows")
        )
    }

    suspend fun relationshipContributionGroups(username: String): List<CitizenRelationshipContributionGroup> {
        val payload = request("citizen_official_relationship", username = username) as JSONObject
        // A response without slots yields an empty list.
        val slots = payload.optJSONArray("slots") ?: JSONArray()
        return buildList {
            for (idx in 0 until slots.length()) {
                val slot = slots.getJSONObject(idx)
                // isNull is true both for a JSON null and for a missing key, so either way the
                // slot is skipped and the result can be shorter than the slots array.
                if (slot.isNull("process")) continue
                val process = slot.getJSONObject("process")
                val plan = process.optJSONObject("contributionPlan") ?: JSONObject()
                // Any viewerSide other than "B", including a missing one, reads the contributionsA
                // list.
                val viewerSide = process.optString("viewerSide", "A")
                // Legacy contributions are read from the viewer's own side of the plan.
                val key = if (viewerSide == "B") "contributionsB" else "contributionsA"
                val nums = buildList {
                    val arr = plan.optJSONArray(key)
                    if (arr != null) {
                        for (i in 0 until arr.length()) add(contributionItem(arr.getJSONObject(i)))
                    }
                }
                // The slotNo fallback is the 1-based position in the slots array, counting skipped
                // slots, so the third slot defaults to 3 even if the first was empty.
                add(
                    CitizenRelationshipContributionGroup(
                        processId = process.optString("process_id"),
                        slotNo = slot.optInt("slotNo", idx + 1),
                        partnerLabel = slot.optString("partnerLabel"),
                        status = process.optString("status"),
                        viewerSide = viewerSide,
                        personA = exactContribution(plan.optJSONObject("personA")),
                        personB = exactContribution(plan.optJSONObject("personB")),
                        legacyContributions = nums,
                        agreement = officialSlotProcess(process).agreement
                    )
                )
            }
        }
    }

    suspend fun createRelationshipAgreement(
        username: String,
        processId: String,
        type: String
    ): CitizenOfficialProcess {
        val body = JSONObject()
            .put("operation", "CREATE_AGREEMENT")
            .put("process_id", processId)
            .put("agreement_type", type)
        val payload = request("citizen_official_relationship", method = "POST", username = username, body = body) as JSONObject
        return officialSlotProcess(payload.getJSONObject("process"))
    }

    suspend fun proposeRelationshipIntimacyException(
        username: String,
        processId: String,
        type: String,
        label: String,
        detail: String,
        appliesTo: String
    ): CitizenOfficialProcess {
        val entry = JSONObject()
            .put("type", type)
            .put("label", label)
            .put("detail", detail)
            .put("appliesTo", appliesTo)
        // Only a PERSON entry whose label is "@" plus at least one character gets a target
        // username. "@ana" sends "ana", while a bare "@" or a non-PERSON label sends the label
        // alone.
        if (type == "PERSON" && label.startsWith("@") && label.length > 1) {
            entry.put("targetUsername", label.drop(1))
        }
        val body = JSONObject()
            .put("operation", "PROPOSE_INTIMACY_EXCEPTION")
            .put("process_id", processId)
            .put("entry", entry)
        val payload = request("citizen_official_relationship", method = "POST", username = username, body = body) as JSONObject
        return officialSlotProcess(payload.getJSONObject("process"))
    }

    suspend fun approveRelationshipIntimacyException(username: String, processId: String): CitizenOfficialProcess {
        val body = JSONObject().put("operation", "APPROVE_INTIMACY_EXCEPTION").put("process_id", processId)
        val payload = request("citizen_official_relationship", method = "POST", username = username, body = body) as JSONObject
        return officialSlotProcess(payload.getJSONObject("process"))
    }
}
