/*
 * Immutable record of one person's household membership; data-class equality compares all seven
 * fields.
 */
package com.talsadex.app

data class CitizenPropertyMember(
    val householdId: String,
    val personId: String,
    val role: String,
    val financiallyLiable: Boolean,
    val bedroom: String,
    val moveIn: String,
    val moveOut: String,
)
