/*
 * Groups animal records, eligibility and rights, health, welfare, death and case lists, a summary,
 * a service map and a principle string into one read-only value.
 */
package com.talsadex.app

/**
 * As a data class, its equality, hashCode and copy() cover all eleven properties.
 */
data class CitizenAnimalsData(
    val animals: List<CitizenAnimal>,
    val groups: List<CitizenAnimalGroup>,
    val eligibility: List<CitizenPetEligibility>,
    val petRights: List<CitizenPetRight>,
    val health: List<CitizenAnimalHealth>,
    val welfare: List<CitizenAnimalWelfare>,
    val deaths: List<CitizenAnimalDeath>,
    val cases: List<CitizenAnimalCase>,
    val summary: CitizenAnimalSummary,
    val services: Map<String, String>,
    val principle: String
)
