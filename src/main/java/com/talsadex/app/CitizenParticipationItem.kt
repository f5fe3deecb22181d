/*
 * Describes one participation item; status, opensAt and closesAt are kept as unparsed strings.
 */
package com.talsadex.app

data class CitizenParticipationItem(
    val id: String,
    val type: String,
    val dutyType: String,
    val civicCatalogId: String,
    val title: String,
    val summary: String,
    val status: String,
    val opensAt: String,
    val closesAt: String
)
