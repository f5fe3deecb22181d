package com.talsadex.app

/**
 * Equality and hashing compare all eleven string fields, including updatedAt.
 */
public data class CitizenStateCase(
    val caseId: String,
    val serviceId: String,
    val serviceName: String,
    val domain: String,
    val leadAgency: String,
    val stage: String,
    val citizenStatus: String,
    val state: String,
    val updatedAt: String,
    val engineState: String,
    val engineGate: String
)
