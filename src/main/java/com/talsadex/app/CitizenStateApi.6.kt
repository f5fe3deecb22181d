package com.talsadex.app

import org.json.JSONArray
import org.json.JSONObject

object CitizenStateApi {

    /**
     * Throws JSONException if the reply has no process object.
     */
    suspend fun revokeRelationshipIntimacyException(username: String, processId: String, exceptionId: String): CitizenOfficialProcess = officialSlotProcess(
        request(
            "citizen_official_relationship",
            "POST",
            username,
            JSONObject().put("operation", "REVOKE_INTIMACY_EXCEPTION").put("process_id", processId).put("exception_id", exceptionId)
        ).getJSONObject("process")
    )

    // Monthly money is the sum of all PAYMENT items; currency comes from the first payment.
    private fun List<CitizenContributionItem>.exactFrom(): JSONObject = JSONObject()
        .put("moneyMonthly", filter { it.type == "PAYMENT" }.sumOf { it.amount })
        .put("currency", firstOrNull { it.type == "PAYMENT" }?.currency ?: "PHP")
        .put("timeWindows", exactFromValues("TIME"))
        .put("residenceWindows", exactFromValues("RESIDENCE"))
        .put("householdTasks", exactFromValues("DUTY"))
        .put("careWindows", exactFromValues("CARE"))

    /**
     * Only DUTY entries get their weekly hours appended after a middle dot; other types send the
     * detail text alone.
     */
    private fun List<CitizenContributionItem>.exactFromValues(type: String): JSONArray = JSONArray(filter { it.type == type }.map { if (type == "DUTY") "${it.detail} · ${it.hoursPerWeek} hours/week" else it.detail })
    private fun CitizenExactCommitment.toJson(): JSONObject = JSONObject()
        .put("moneyMonthly", moneyMonthly)
        .put("currency", currency)
        .put("timeWindows", JSONArray(timeWindows))
        .put("residenceWindows", JSONArray(residenceWindows))
        .put("householdTasks", JSONArray(householdTasks))
        .put("careWindows", JSONArray(careWindows))

    private fun CitizenContributionItem.toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("type", type)
        .put("label", label)
        .put("detail", detail)
        .put("amount", amount)
        .put("currency", currency)
        .put("hoursPerWeek", hoursPerWeek)

    suspend fun saveRelationshipContributions(username: String, group: CitizenRelationshipContributionGroup, items: List<CitizenContributionItem>) {
        // With no PAYMENT items this yields moneyMonthly 0 and currency "PHP".
        val controlled = items.exactFrom()
        val plan = JSONObject()
        // Any viewerSide other than "B" is treated as side A. Only the viewer's side is rebuilt
        // from items; the other side is resent unchanged from the group's stored commitment, and
        // only the viewer's contributions list is sent.
        if (group.viewerSide == "B") plan.put("personA", group.personAExact.toJson()).put("personB", controlled).put("contributionsB", JSONArray(items.map { it.toJson() }))
        else plan.put("personA", controlled).put("personB", group.personBExact.toJson()).put("contributionsA", JSONArray(items.map { it.toJson() }))
        request("citizen_official_relationship", "POST", username, JSONObject().put("operation", "EXACT_PLAN").put("process_id", group.processId).put("plan", plan))
    }

    suspend fun relationshipHistory(username: String): List<CitizenRelationshipHistory> {
        // A reply without history gives an empty list, and a process without contributions gets an
        // empty contribution list.
        val array = request("citizen_official_relationship", username = username)
            .optJSONArray("history") ?: return emptyList()
        return (0 until array.length()).map { index ->
            val process = array.getJSONObject(index)
            CitizenRelationshipHistory(
                process.optString("partnerLabel"),
                officialSlotProcess(process),
                process.optJSONArray("contributions")?.let { items ->
                    (0 until items.length()).map { itemIndex -> contributionItem(items.getJSONObject(itemIndex)) }
                }.orEmpty()
            )
        }
    }

    // Household assets and the asset requests.

    suspend fun householdAssetWorkspace(username: String): Pair<List<CitizenHouseholdAsset>, List<CitizenAssetRequest>> {
        val response = request("citizen_household_assets", username = username)
        val assets = response.optJSONArray("assets")?.let { array ->
            (0 until array.length()).map { index ->
                val item = array.getJSONObject(index)
                // optDouble yields NaN when beneficial_percent is absent, and missing text fields
                // become empty strings.
                CitizenHouseholdAsset(item.optString("equity_asset_id"), item.optString("title"), item.optString("asset_class"), item.optDouble("beneficial_percent"), item.optString("currency"))
            }
        }.orEmpty()
        val requests = response.optJSONArray("requests")?.let { array ->
            (0 until array.length()).map { index ->
                val item = array.getJSONObject(index)
                CitizenAssetRequest(
                    item.optString("request_id"),
                    item.optString("request_type"),
                    item.optString("asset_label"),
                    item.optString("status"),
                    item.optString("review_reason"),
                    item.optString("created_at")
                )
            }
        }.orEmpty()
        return assets to requests
    }

    /**
     * A null evidence leaves evidence_reference out of the body, because org.json removes a key
     * put with null. A reply without result.request_id throws JSONException.
     */
    suspend fun requestHouseholdAsset(username: String, type: String, assetLabel: String, jurisdiction: String, mode: String, terms: String, agreement: String, evidence: String?, outcome: String): String =
        request("citizen_household_assets", "POST", username, JSONObject()
            .put("request_type", type)
            .put("asset_label", assetLabel)
            .put("jurisdiction_id", jurisdiction)
            .put("contribution_mode", mode)
            .put("household_terms", terms)
            .put("agreement_reference", agreement)
            .put("evidence_reference", evidence)
            .put("requested_outcome", outcome)
        ).getJSONObject("result").getString("request_id")

    /**
     * Reads the same endpoint as householdAssetWorkspace but ignores the requests array.
     */
    suspend fun householdAssets(username: String): List<CitizenHouseholdAsset> {
        val array = request("citizen_household_assets", username = username).optJSONArray("assets") ?: return emptyList()
        return (0 until array.length()).map { index ->
            val item = array.getJSONObject(index)
            CitizenHouseholdAsset(item.optString("equity_asset_id"), item.optString("title"), item.optString("asset_class"), item.optDouble("beneficial_percent"), item.optString("currency"))
        }
    }

}
