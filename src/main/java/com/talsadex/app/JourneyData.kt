/*
 * Immutable journey state in which every field has a default, so JourneyData() starts with an
 * UNVERIFIED identity, empty milestone lists and no priority milestone.
 */
package com.talsadex.app

data class JourneyData(
    val identity: JourneyIdentity = JourneyIdentity(null, "", "UNVERIFIED"),
    val catalog: List<JourneyMilestone> = emptyList(),
    val selected: List<JourneyMilestone> = emptyList(),
    val recommended: List<JourneyMilestone> = emptyList(),
    val priorityMilestone: JourneyMilestone? = null,
    val foundations: List<JourneyFoundation> = emptyList(),
    val principle: String = "",
)
