package com.talsadex.app

import org.json.JSONObject

object CitizenStateApi {

    suspend fun publicPortal(section: String): PublicStatePage {
        val payload = request("public_portal&section=$section")
        val items = payload.getJSONArray("items")
        // The returned section falls back to the requested one, and the version is empty when
        // there is no "release" object. A missing "items" array throws, because getJSONArray is
        // used.
        return PublicStatePage(payload.optString("section", section), payload.optJSONObject("release")?.optString("version").orEmpty(), (0 until items.length()).map { index ->
            val item = items.getJSONObject(index)
            // Facts become a map of key to string form of the value, e.g. {"rate": 5} gives "rate"
            // -> "5". A missing facts object gives an empty map.
            PublicStateItem(item.optString("id"), item.optString("category"), item.optString("title"), item.optString("summary"), (item.optJSONObject("facts") ?: JSONObject()).keys().asSequence().associateWith { key -> (item.optJSONObject("facts") ?: JSONObject()).opt(key)?.toString().orEmpty() }, item.optString("effectiveAt"))
        })
    }

    suspend fun credit(username: String): CitizenCreditData {
        val payload = request("citizen_credit", username = username)
        // The profile is null when the response has no "profile" object; the lists below still
        // parse.
        val profile = payload.optJSONObject("profile")?.let { item ->
            CitizenCreditProfile(
                currency = item.optString("currency", "PHP"),
                usableIncome = item.optDouble("usable_income"),
                essentialExpenses = item.optDouble("essential_expenses"),
                mandatoryObligations = item.optDouble("mandatory_obligations"),
                dependantCosts = item.optDouble("dependant_costs"),
                resilienceReserve = item.optDouble("resilience_reserve"),
                verifiedAt = item.optString("verified_at")
            )
        }
        val assessments = mutableListOf<CitizenCreditAssessment>()
        // A missing list leaves the result empty instead of failing; the same holds for every
        // optJSONArray section in this file.
        payload.optJSONArray("assessments")?.let { items ->
            for (index in 0 until items.length()) {
                val item = items.getJSONObject(index)
                assessments += CitizenCreditAssessment(
                    item.optString("assessment_id"),
                    item.optString("case_id"),
                    item.optString("purpose"),
                    item.optString("currency", "PHP"),
                    item.optDouble("requested_amount"),
                    item.optDouble("max_repayable_principal"),
                    item.optDouble("approved_amount"),
                    item.optDouble("gap_amount"),
                    item.optString("gap_resolution_state"),
                    item.optString("status"),
                    item.optInt("term_months"),
                    item.optString("detail")
                )
            }
        }
        val obligations = mutableListOf<CitizenCreditObligation>()
        payload.optJSONArray("obligations")?.let { items ->
            for (index in 0 until items.length()) {
                val item = items.getJSONObject(index)
                obligations += CitizenCreditObligation(
                    item.optString("credit_id"),
                    item.optString("purpose"),
                    item.optString("currency", "PHP"),
                    item.optDouble("principal"),
                    item.optDouble("monthly_payment"),
                    item.optDouble("balance"),
                    item.optString("status"),
                    item.optString("next_due_at")
                )
            }
        }
        // Also NaN when "availableMonthlyCapacity" is absent; callers comparing or summing it must
        // allow for that.
        return CitizenCreditData(profile, payload.optDouble("availableMonthlyCapacity"), assessments, obligations)
    }

    suspend fun healthInsurance(username: String): CitizenHealthData {
        val payload = request("citizen_health_insurance", username = username)
        // Unlike the list sections, "coverage" is required: getJSONObject throws a JSONException
        // when it is absent or not an object, so the whole call fails.
        val coverage = payload.getJSONObject("coverage").let { item ->
            CitizenHealthCoverage(
                subjectId = item.optString("subject_id"),
                coverageState = item.optString("coverage_state"),
                autoEnrollAt = item.optString("auto_enroll_at"),
                gapCaseId = item.optString("gap_case_id")
            )
        }
        val plans = mutableListOf<CitizenHealthPlan>()
        payload.optJSONArray("plans")?.let { items ->
            for (index in 0 until items.length()) {
                val item = items.getJSONObject(index)
                plans += CitizenHealthPlan(
                    item.optString("plan_id"),
                    item.optString("plan_name"),
                    item.optString("insurer_name"),
                    item.optString("insurer_type"),
                    if (item.isNull("monthly_premium")) null else item.optDouble("monthly_premium"),
                    item.optString("currency", "PHP"),
                    if (item.isNull("deductible_amount")) null else item.optDouble("deductible_amount"),
                    if (item.isNull("coinsurance_percent")) null else item.optDouble("coinsurance_percent")
                )
            }
        }
        val policies = mutableListOf<CitizenHealthPolicy>()
        payload.optJSONArray("policies")?.let { items ->
            for (index in 0 until items.length()) {
                val item = items.getJSONObject(index)
                policies += CitizenHealthPolicy(
                    item.optString("policy_id"),
                    item.optString("plan_name"),
                    item.optString("insurer_name"),
                    item.optString("insurer_type"),
                    item.optString("policy_number"),
                    item.optString("coverage_start"),
                    item.optString("coverage_end"),
                    item.optString("policy_status"),
                    item.optString("verification_state"),
                    item.optInt("auto_enrolled", 0) == 1
                )
            }
        }
        val claims = mutableListOf<CitizenHealthClaim>()
        payload.optJSONArray("claims")?.let { items ->
            for (index in 0 until items.length()) {
                val item = items.getJSONObject(index)
                claims += CitizenHealthClaim(
                    item.optString("claim_id"),
                    item.optString("provider_label"),
                    item.optString("service_date"),
                    item.optDouble("gross_amount"),
                    item.optDouble("insurer_amount"),
                    item.optDouble("patient_amount"),
                    item.optString("currency", "PHP"),
                    item.optString("claim_status")
                )
            }
        }
        val installments = mutableListOf<CitizenHealthInstallment>()
        payload.optJSONArray("installments")?.let { items ->
            for (index in 0 until items.length()) {
                val item = items.getJSONObject(index)
                installments += CitizenHealthInstallment(
                    item.optString("installment_id"),
                    item.optString("claim_id"),
                    item.optDouble("principal_amount"),
                    item.optDouble("balance_amount"),
                    item.optInt("term_months"),
                    item.optDouble("monthly_amount"),
                    item.optString("currency", "PHP"),
                    item.optString("next_due_at"),
                    item.optString("installment_status")
                )
            }
        }
        val premiums = mutableListOf<CitizenHealthPremium>()
        payload.optJSONArray("premiums")?.let { items ->
            for (index in 0 until items.length()) {
                val item = items.getJSONObject(index)
                premiums += CitizenHealthPremium(
                    item.optString("premium_id"),
                    item.optString("period_start"),
                    item.optString("period_end"),
                    if (item.isNull("amount")) null else item.optDouble("amount"),
                    item.optString("currency", "PHP"),
                    item.optString("premium_status"),
                    item.optString("due_at")
                )
            }
        }
        // An empty object stands in for a missing "policy" block so the default below applies.
        val policy = payload.optJSONObject("policy") ?: JSONObject()
        return CitizenHealthData(
            coverage = coverage,
            plans = plans,
            policies = policies,
            claims = claims,
            installments = installments,
            premiums = premiums,
            correctionMonths = policy.optInt("correctionMonths", 3)
        )
    }

    suspend fun submitPrivateHealthPolicy(username: String, planId: String, policyNumber: String, start: String, end: String) {
        request("citizen_health_insurance", method = "POST", username = username, body = JSONObject()
            .put("plan_id", planId)
            .put("policy_number", policyNumber)
            .put("coverage_start", start)
            .put("coverage_end", end))
    }

    suspend fun enrollStateHealthPlan(username: String) {
        // The endpoint takes no fields; an empty JSON object is still sent as the body.
        request("citizen_health_state_plan", method = "POST", username = username, body = JSONObject())
    }

    suspend fun createHealthInstallment(username: String, claimId: String, months: Int) {
        request("citizen_health_installment", method = "POST", username = username, body = JSONObject()
            .put("claim_id", claimId)
            .put("term_months", months))
    }

    /**
     * The response is returned as raw JSON, with no parsing into model types.
     */
    suspend fun hospitalChoices(username: String): JSONObject =
        request("citizen_hospital_prices", username = username)

}
