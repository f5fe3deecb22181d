/*
 * Holds one process record as an immutable value: ids, status and dates kept as plain strings, two
 * parties' contributions, a candidate list and an optional agreement.
 */
package com.talsadex.app

/**
 * Parameters from slotNo onward have defaults, so callers may omit them. Data-class equality
 * compares every field, including the candidates list element by element.
 */
data class CitizenOfficialProcess(
    val id: String,
    val caseId: String,
    val subjectLabel: String,
    val status: String,
    val singleSince: String,
    val qualifyingDate: String,
    val selectionDeadline: String,
    val termStart: String,
    val termEnd: String,
    val assignedCandidateId: String,
    val personAContribution: String,
    val personBContribution: String,
    val candidates: List<CitizenOfficialCandidate>,
    val agreement: CitizenOfficialAgreement?,
    val slotNo: Int = 0,
    val agreementDeadline: String = "",
    val commencementAt: String = "",
    val cooldownUntil: String = "",
    val personAExact: CitizenExactCommitment = CitizenExactCommitment(),
    val personBExact: CitizenExactCommitment = CitizenExactCommitment(),
    val relationshipMode: String = "ADULT",
    val eligibilityStatus: String = "NOT_VERIFIED",
    val employmentSatisfied: Boolean = false,
    val housingSatisfied: Boolean = false,
    val requesterId: String = ""
)
