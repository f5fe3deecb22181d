/*
 * Holds one eligibility assessment for keeping animals; each assessment area and the decision are
 * kept as plain strings.
 */
package com.talsadex.app

data class CitizenPetEligibility(val id: String, val caseId: String, val animalId: String, val species: String, val breed: String, val requestedCount: Int, val financial: String, val residence: String, val timeCare: String, val competence: String, val dependencies: String, val welfareHistory: String, val restriction: String, val decision: String, val validUntil: String)
