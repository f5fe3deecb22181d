/*
 * Fetches one user's reparation records from the defense service and turns each JSON entry into a
 * CitizenReparation, with the blocking network call moved onto the IO dispatcher. The body is read
 * once and parsed before the status is checked, so the server's own error text can go into the
 * exception. A failed status takes precedence over a parse failure, and a successful response that
 * is not a JSON object is also rejected with CitizenApiException.
 */
package com.talsadex.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

object CitizenReparationsApi {
    private const val URL =
        "https://defense.agency.example/api/citizen/v1/?action=my_reparations"

    /**
     * The username is sent as a request header rather than in the URL, so the same endpoint serves
     * every user.
     */
    suspend fun mine(username: String): List<CitizenReparation> =
        withContext(Dispatchers.IO) {
            val request = Request.Builder()
                .url(URL)
                .header("X-TALSADEX-USER", username)
                .build()

            // use closes the response on every path, including the throws below.
            CitizenHttp.client.newCall(request).execute().use { response ->
                val text = response.body?.string()

                // A parse failure is kept rather than thrown here, so the status check can still
                // report the HTTP code; a null body is parsed as an empty string and therefore
                // fails too.
                val parsed = runCatching {
                    JSONObject(text ?: "")
                }
                val json = parsed.getOrDefault(JSONObject())

                // For example, a 502 whose body is HTML fails to parse, json is empty, and the
                // message becomes "Defense service error 502".
                if (!response.isSuccessful) {
                    throw CitizenApiException(
                        json.optString(
                            "error",
                            "Defense service error ${response.code}"
                        ),
                        response.code
                    )
                }

                // Only reached on a successful status, so a 200 carrying non-JSON is reported as
                // invalid rather than as an empty list.
                if (parsed.isFailure) {
                    throw CitizenApiException(
                        "Invalid defense service response",
                        response.code
                    )
                }

                // A missing or non-array "reparations" field yields an empty list instead of an
                // error.
                val array = json.optJSONArray("reparations")
                val items = buildList {
                    if (array != null) {
                        for (index in 0 until array.length()) {
                            // getJSONObject throws a JSONException if an element is not an object,
                            // and nothing here catches it.
                            val item = array.getJSONObject(index)

                            // Absent string fields take optString's default, and absent or
                            // non-numeric amounts become 0.0, so one incomplete record does not
                            // fail the whole list.
                            add(
                                CitizenReparation(
                                    beneficiaryId = item.optString("beneficiary_id"),
                                    claimId = item.optString("claim_id"),
                                    caseId = item.optString("case_id"),
                                    victimPersonId = item.optString("victim_person_id"),
                                    relationshipType = item.optString("relationship_type"),
                                    entitlementBasis = item.optString("entitlement_basis"),
                                    verificationState = item.optString("verification_state"),
                                    amountDue = item.optDouble("amount_due", 0.0),
                                    amountPaid = item.optDouble("amount_paid", 0.0),
                                    currency = item.optString("currency"),
                                    paymentState = item.optString("payment_state"),
                                    damageCategory = item.optString("damage_category"),
                                    description = item.optString("description"),
                                    valuationStatus = item.optString("valuation_status"),
                                    settlementState = item.optString("settlement_state"),
                                    caseNumber = item.optString("case_number"),
                                    caseType = item.optString("case_type"),
                                    victimType = item.optString("victim_type"),
                                    amountApproved = item.optDouble("amount_approved", 0.0),
                                    fundingStatus = item.optString("funding_status"),
                                    fundingConfirmedAt = item.optString("funding_confirmed_at"),
                                    remittanceStage = item.optString("remittance_stage"),
                                    assignedFinancialInstitution = item.optString("assigned_financial_institution"),
                                    paymentInitiatedAt = item.optString("payment_initiated_at"),
                                    paymentCompletedAt = item.optString("payment_completed_at"),
                                )
                            )
                        }
                    }
                }

                items
            }
        }
}
