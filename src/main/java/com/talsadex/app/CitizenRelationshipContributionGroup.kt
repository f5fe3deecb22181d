/*
 * Bundles one process slot's partner label, status, viewer side, both people's exact commitments
 * and contribution items, with agreement left null unless supplied.
 */
package com.talsadex.app

data class CitizenRelationshipContributionGroup(
    val processId: String,
    val slotNo: Int,
    val partnerLabel: String,
    val status: String,
    val viewerSide: String,
    val personAExact: CitizenExactCommitment,
    val personBExact: CitizenExactCommitment,
    val items: List<CitizenContributionItem>,
    val agreement: CitizenOfficialAgreement? = null
)
