package com.talsadex.app

data class CitizenReparation(
    val beneficiaryId: String,
    val claimId: String,
    val caseId: String,
    val victimPersonId: String,
    val relationshipType: String,
    val entitlementBasis: String,
    val verificationState: String,
    val amountDue: Double,
    val amountPaid: Double,
    val currency: String,
    val paymentState: String,
    val damageCategory: String,
    val description: String,
    val valuationStatus: String,
    val settlementState: String,
)
