/*
 * Immutable record of a legislative matter: its stage, status, hearing time, outcome, public-input
 * flag and the events it carries.
 */
package com.talsadex.app

data class CitizenLegislativeMatter(val id: String, val title: String, val type: String, val stage: String, val status: String, val summary: String, val why: String, val publicInputOpen: Boolean, val hearingAt: String, val outcome: String, val events: List<CitizenLegislativeEvent>)
