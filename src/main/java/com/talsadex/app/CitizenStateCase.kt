package com.talsadex.app

/**
 * Equality and hashing compare all eleven string fields, including updatedAt.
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
