/*
 * Pairs a subject identifier with the display label of one participant.
 */
package com.talsadex.app

data class CitizenRelationshipParticipant(
    val subjectId: String,
    val label: String
)
