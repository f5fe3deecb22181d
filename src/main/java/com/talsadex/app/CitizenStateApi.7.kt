package com.talsadex.app

import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

data class CitizenOfflineOperation(
    val clientOperationId: String,
    val resourceKey: String,
    val baseVersion: Int,
    val method: String,
    val payload: JSONObject?,
)

data class CitizenGrowthDimension(
    val dimension: String,
    val currentScore: Double,
    val targetScore: Double,
    val attentionLevel: Int,
    val summary: String,
)

data class CitizenDevelopmentRiskControl(
    val stage: String,
    val spiritualState: String,
    val riskDimension: String,
    val riskLevel: String,
    val controlState: String,
    val alignmentScore: Double,
    val riskTerm: String,
    val statement: String,
)

data class CitizenRelationshipSummary(
    val id: String,
    val supplierLabel: String,
    val purchaserLabel: String,
    val stage: String,
    val riskState: String,
    val openLoads: Int,
    val fulfillmentRate: Double,
    val contentionRate: Double,
)

data class CitizenRelationshipParticipant(
    val subjectId: String,
    val label: String,
)

data class CitizenRelationshipReview(
    val participantLabel: String,
    val result: String,
    val finding: String,
    val baselineEquity: Double,
    val currentEquity: Double,
)

data class CitizenRelationshipAgreement(
    val agreementId: String,
    val caseId: String,
    val agreementType: String,
    val status: String,
    val renewalAction: String,
    val priorAgreementId: String,
    val reviewDue: String,
    val participants: List<CitizenRelationshipParticipant>,
    val reviews: List<CitizenRelationshipReview>,
)

data class CitizenCallingFit(
    val familyName: String,
    val callingLabel: String,
    val passionScore: Double,
    val talentScore: Double,
    val purposeScore: Double,
    val livelihoodScore: Double,
    val fitScore: Double,
    val fitState: String,
    val evidenceSummary: String,
)

data class CitizenCallingProfile(
    val stage: String,
    val callingState: String,
    val primaryFamilyName: String,
    val primaryCallingLabel: String,
    val confirmationAge: Int,
    val fits: List<CitizenCallingFit>,
)

data class CitizenDevelopmentStage(
    val stage: String,
    val activeCase: Boolean,
    val escalationState: String,
    val summary: String,
)

/**
 * engineState and gateCode have defaults so that a case can be built without engine fields.
 * gateCode is empty when no gate applies.
 */
data class CitizenStateCase(
    val caseId: String,
    val serviceId: String,
    val serviceName: String,
    val domain: String,
    val leadAgency: String,
    val executionStage: String,
    val status: String,
    val state: String,
    val updatedAt: String,
    val engineState: String = "RUNNING",
    val gateCode: String = "",
)

/**
 * Every method goes through request(), so the transport, cache and base URL injected here govern
 * all calls. The defaults build the HTTP transport and a fresh cache.
 */
class CitizenStateApi(
    private val baseUrl: String = CITIZEN_STATE_BASE_URL,
    private val transport: CitizenInteropTransport = HttpCitizenInteropTransport(),
    private val cache: CitizenLocalCache = CitizenLocalCache(),
) {

    suspend fun relationships(username: String): List<CitizenRelationshipAgreement> {
        // A missing "agreements" array yields an empty list rather than an error. Missing
        // participants or reviews likewise become empty lists.
        val arr = request("citizen_relationship", username = username).optJSONArray("agreements") ?: JSONArray()
        return (0 until arr.length()).map { index ->
            val item = arr.getJSONObject(index)
            CitizenRelationshipAgreement(
                agreementId = item.optString("agreement_id"),
                caseId = item.optString("case_id"),
                agreementType = item.optString("agreement_type"),
                status = item.optString("status"),
                renewalAction = item.optString("renewal_action"),
                priorAgreementId = item.optString("prior_agreement_id"),
                reviewDue = item.optString("review_due"),
                participants = item.optJSONArray("participants")?.let { participants ->
                    (0 until participants.length()).map { participantIndex ->
                        val participant = participants.getJSONObject(participantIndex)
                        CitizenRelationshipParticipant(
                            subjectId = participant.optString("subject_id"),
                            label = participant.optString("label"),
                        )
                    }
                }.orEmpty(),
                reviews = item.optJSONArray("reviews")?.let { reviews ->
                    (0 until reviews.length()).map { reviewIndex ->
                        val review = reviews.getJSONObject(reviewIndex)
                        CitizenRelationshipReview(
                            participantLabel = review.optString("participant_label"),
                            result = review.optString("result"),
                            finding = review.optString("finding"),
                            baselineEquity = review.optDouble("baseline_equity"),
                            currentEquity = review.optDouble("current_equity"),
                        )
                    }
                }.orEmpty(),
            )
        }
    }

    suspend fun createRelationshipAgreement(
        username: String,
        type: String,
        participantUsernames: String,
        termStart: String,
        termEnd: String,
        reviewDue: String,
        priorAgreementId: String,
        terms: String,
    ): Pair<String, String> {
        val payload =
            JSONObject()
                .put("agreement_type", type)
                .put("participant_usernames", participantUsernames)
                .put("term_start", termStart)
                .put("term_end", termEnd)
                .put("review_due", reviewDue)
                .put("prior_agreement_id", priorAgreementId)
                .put("terms_summary", terms)
        // participantUsernames goes out as a single string, unsplit.
        val response = request("citizen_relationship", method = "POST", username = username, body = payload)
        // The response keys are camelCase while the request keys are snake_case. A missing key
        // yields an empty string in that slot of the pair, never null.
        return response.optString("agreementId") to response.optString("caseId")
    }

    suspend fun relationshipAction(
        username: String,
        agreementId: String,
        action: String,
        terms: String = "",
    ) {
        // The response is discarded. With the default terms, "terms_summary" is still sent as an
        // empty string rather than omitted.
        request(
            route = "citizen_relationship_action",
            method = "POST",
            username = username,
            body =
                JSONObject()
                    .put("agreement_id", agreementId)
                    .put("renewal_action", action)
                    .put("terms_summary", terms),
        )
    }

    suspend fun calling(username: String): CitizenCallingProfile {
        val root = request("citizen_nature", username = username)
        // "profile" is required and throws JSONException when absent. "policy" is optional, and
        // confirmationAge then defaults to 16.
        val profile = root.getJSONObject("profile")
        val policy = root.optJSONObject("policy") ?: JSONObject()
        val fits =
            root.optJSONArray("fits")?.let { array ->
                (0 until array.length()).map { index ->
                    val fit = array.getJSONObject(index)
                    CitizenCallingFit(
                        familyName = fit.optString("family_name"),
                        callingLabel = fit.optString("calling_label"),
                        passionScore = fit.optDouble("passion_score", 0.0),
                        talentScore = fit.optDouble("talent_score", 0.0),
                        purposeScore = fit.optDouble("purpose_score", 0.0),
                        livelihoodScore = fit.optDouble("livelihood_score", 0.0),
                        fitScore = fit.optDouble("fit_score", 0.0),
                        fitState = fit.optString("fit_state"),
                        evidenceSummary = fit.optString("evidence_summary"),
                    )
                }
            }.orEmpty()
        return CitizenCallingProfile(
            stage = profile.optString("stage", "EXPLORATION"),
            callingState = profile.optString("calling_state", "DISCOVERING"),
            primaryFamilyName = profile.optString("primary_family_name"),
            primaryCallingLabel = profile.optString("primary_calling"),
            confirmationAge = policy.optInt("confirmationAge", 16),
            fits = fits,
        )
    }

    suspend fun caseDetail(caseId: String): JSONObject {
        // The case id is URL-encoded because it is concatenated after "&case_id=" in the route. A
        // raw '&' or '=' in the id would otherwise split into extra or altered query parameters.
        val route = "citizen_case_detail&case_id=" + URLEncoder.encode(caseId, "UTF-8")
        return request(route = route).getJSONObject("detail")
    }

    suspend fun caseAction(
        caseId: String,
        type: String,
        text: String = "",
        label: String = "",
        offerId: String = "",
    ): JSONObject =
        request(
            route = "citizen_case_action",
            method = "POST",
            username = CitizenAccountSession.currentUsername(),
            body =
                JSONObject()
                    .put("case_id", caseId)
                    .put("type", type)
                    .put("text", text)
                    .put("label", label)
                    .put("offer_id", offerId),
        )

    suspend fun cases(username: String): List<CitizenStateCase> {
        // getJSONArray and the two getString calls below throw if "cases", "case_id" or
        // "service_id" is missing. One malformed entry fails the whole call instead of being
        // skipped. relationships() instead falls back to an empty list.
        val array = request("citizen_cases", username = username).getJSONArray("cases")
        val out = mutableListOf<CitizenStateCase>()
        for (index in 0 until array.length()) {
            val item = array.getJSONObject(index)
            out +=
                CitizenStateCase(
                    caseId = item.getString("case_id"),
                    serviceId = item.getString("service_id"),
                    serviceName = item.optString("service_name"),
                    domain = item.optString("domain"),
                    leadAgency = item.optString("lead_agency"),
                    executionStage = item.optString("execution_stage"),
                    status = item.optString("citizen_status"),
                    state = item.optString("state"),
                    updatedAt = item.optString("updated_at"),
                    engineState = item.optString("engine_state", "RUNNING"),
                    gateCode = item.optString("gate_code"),
                )
        }
        return out
    }

    suspend fun law(): List<CitizenLawProvision> {
        val array = request("citizen_law").getJSONArray("provisions")
        val out = mutableListOf<CitizenLawProvision>()
        for (index in 0 until array.length()) {
            val item = array.getJSONObject(index)
            out +=
                CitizenLawProvision(
                    provisionId = item.optString("provision_id"),
                    provisionType = item.optString("provision_type"),
                    ordinalNo = item.optInt("ordinal_no"),
                    citation = item.optString("citation"),
                    title = item.optString("title"),
                    body = item.optString("body"),
                    contentScope = item.optString("content_scope"),
                    sourceRelease = item.optString("source_release"),
                )
        }
        return out
    }

}
