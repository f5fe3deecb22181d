/*
 * Describes one numbered relationship slot: its state, partner details, optional official process
 * and setup agreement.
 */
package com.talsadex.app

/**
 * Only slotNo, state, partnerLabel and process must be passed, and process may be null; the rest
 * fall back to zero, empty strings or a default agreement.
 */
data class CitizenRelationshipSlot(
    val slotNo: Int,
    val state: String,
    val partnerLabel: String,
    val process: CitizenOfficialProcess?,
    val partnerAge: Int = 0,
    val partnerOccupation: String = "",
    val partnerLocation: String = "",
    val partnerPhotoUrl: String = "",
    val setupAgreement: CitizenRelationshipSetupAgreement = CitizenRelationshipSetupAgreement()
)
