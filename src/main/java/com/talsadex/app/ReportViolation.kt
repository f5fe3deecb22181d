package com.talsadex.app

/**
 * No field is checked.
 */
internal data class ReportViolation(
    val id: String,
    val enforcementId: String,
    val domain: String,
    val title: String,
    val explanation: String,
    val conduct: String,
    val severity: String,
    val basePoints: Int,
    val evidence: String,
    val feeAmount: Double,
    val feeCurrency: String,
    val countryCurrency: String,
    val countryPayment: Double,
    val countryPenalty: Double,
    val moneyActive: Boolean,
    val reportContext: String,
    val intakeKind: String,
    val offenseStageApplicable: Boolean,
)
