/*
 * Renders one pet eligibility record as a card of labeled rows.
 */
package com.talsadex.app

import androidx.compose.runtime.Composable

/**
 * The entry at index is cast to CitizenPetEligibility, so a null or differently typed entry makes
 * the cast throw; the title joins species and decision.
 */
internal class EligibilityItemsContent(private val items: List<Any?>) { @Composable fun Item(index: Int) { val eligibility = items[index] as CitizenPetEligibility; AnimalCard("${eligibility.species} · ${eligibility.decision}") { AR("Eligibility ID", eligibility.id); AR("Case", eligibility.caseId); AR("Requested", eligibility.requestedCount.toString()); AR("Financial", eligibility.financial); AR("Residence", eligibility.residence); AR("Time / care", eligibility.timeCare); AR("Competence", eligibility.competence); AR("Responsibilities", eligibility.dependencies); AR("Welfare history", eligibility.welfareHistory); AR("Species rule", eligibility.restriction); AR("Valid until", eligibility.validUntil) } } }
