/*
 * Immutable record of a dependant and the support payment attached to it; dates stay as unparsed
 * strings.
 */
package com.talsadex.app

data class FamilyDependant(
    val id: String,
    val scope: String,
    val relationshipType: String,
    val name: String,
    val birthDate: String,
    val state: String,
    val caseId: String,
    val supportAmount: Double,
    val currency: String,
    val frequency: String,
    val nextDueAt: String
)
