/*
 * Immutable bundle of term numbers, principle texts, an optional process, demos, a capacity
 * policy, slots and history.
 */
package com.talsadex.app

/**
 * Only process is nullable, and only history has a default.
 */
data class CitizenOfficialPayload(
    val singleMonths: Int,
    val optionCount: Int,
    val termMonths: Int,
    val contributionPrinciple: String,
    val equityPrinciple: String,
    val defaultRule: String,
    val process: CitizenOfficialProcess?,
    val demos: List<CitizenOfficialProcess>,
    val capacityPolicy: CitizenRelationshipCapacityPolicy,
    val slots: List<CitizenRelationshipSlot>,
    val history: List<CitizenRelationshipHistory> = emptyList()
)
