/*
 * Pairs a partner label with its official process and its list of contribution items.
 */
package com.talsadex.app

data class CitizenRelationshipHistory(
    val partnerLabel: String,
    val process: CitizenOfficialProcess,
    val contributions: List<CitizenContributionItem>
)
