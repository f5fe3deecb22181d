/*
 * Groups items, submissions and responses in one value; civic points default to null when omitted.
 */
package com.talsadex.app

data class CitizenParticipationData(
    val items: List<CitizenParticipationItem>,
    val submissions: List<CitizenParticipationSubmission>,
    val responses: List<CitizenParticipationResponse>,
    val civicPoints: CitizenCivicPointsData? = null
)
