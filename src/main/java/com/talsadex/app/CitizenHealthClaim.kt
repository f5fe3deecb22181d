/*
 * Holds one health claim: provider, service date, gross, insurer and patient amounts, currency and
 * status.
 */
package com.talsadex.app

data class CitizenHealthClaim(
    val id: String,
    val provider: String,
    val serviceDate: String,
    val gross: Double,
    val insurerAmount: Double,
    val patientAmount: Double,
    val currency: String,
    val status: String,
)
