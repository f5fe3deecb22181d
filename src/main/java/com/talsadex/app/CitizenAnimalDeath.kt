/*
 * Records a death entry that links a case, an animal and a group by string ids.
 */
package com.talsadex.app

/**
 * The two verification flags are independent booleans, and verifiedAt stays text.
 */
data class CitizenAnimalDeath(
    val id: String,
    val caseId: String,
    val animalId: String,
    val groupId: String,
    val quantity: Int,
    val purpose: String,
    val state: String,
    val unconsciousnessVerified: Boolean,
    val deathVerified: Boolean,
    val verifiedAt: String,
)
