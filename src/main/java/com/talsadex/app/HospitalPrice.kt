/*
 * Holds one facility's price for a service: a required minimum price, plus a maximum, upfront
 * amount and confirmed total that may be null.
 */
package com.talsadex.app

internal data class HospitalPrice(
    val facilityId: String,
    val facilityName: String,
    val address: String,
    val serviceCode: String,
    val serviceName: String,
    val currency: String,
    val priceMin: Double,
    val priceMax: Double?,
    val verifiedIncomeBurden: String,
    val acceptanceConfirmed: Boolean,
    val intakeExpires: String,
    val requiredUpfront: Double?,
    val confirmedTotal: Double?,
    val confirmedPayment: String,
)
