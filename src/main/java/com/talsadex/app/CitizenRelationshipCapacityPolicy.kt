/*
 * Holds relationship capacity and timing settings as an immutable value with generated equality
 * and copy. The ten leading fields have no defaults, while the age, slot and viewer fields after
 * them do, so callers may pass only the first ten.
 */
package com.talsadex.app

/**
 * No field is derived from another here: effectiveSlotCount defaults to 4 whatever slotCount
 * holds, and the age bounds default to 12, 17 and 18.
 */
data class CitizenRelationshipCapacityPolicy(
    val slotCount: Int,
    val optionCount: Int,
    val agreementDays: Int,
    val termMonths: Int,
    val pairCooldownMonths: Int,
    val marriageMonths: Int,
    val capacityPrinciple: String,
    val contributionPrinciple: String,
    val householdPrinciple: String,
    val settlementPrinciple: String,
    val matchingRequiredAge: Int = 12,
    val minorMaxAge: Int = 17,
    val adultAge: Int = 18,
    val minorSlotCount: Int = 1,
    val minorToMinorOnly: Boolean = true,
    val viewerAge: Int = 0,
    val viewerMode: String = "LEGACY_ADULT",
    val matchingRequired: Boolean = false,
    val effectiveSlotCount: Int = 4,
    val viewerMinorAgeBand: String = "",
    val minorParticipationRule: String = "",
    val minorLegalRule: String = ""
)
