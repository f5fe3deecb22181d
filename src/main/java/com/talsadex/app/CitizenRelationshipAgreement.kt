/*
 * Groups an agreement's identity, status and renewal details with its participant and review lists
 * in one immutable record.
 */
package com.talsadex.app

data class CitizenRelationshipAgreement(
    val agreementId: String,
    val caseId: String,
    val agreementType: String,
    val status: String,
    val renewalAction: String,
    val priorAgreementId: String,
    val reviewDue: String,
    val participants: List<CitizenRelationshipParticipant>,
    val reviews: List<CitizenRelationshipReview>
)
