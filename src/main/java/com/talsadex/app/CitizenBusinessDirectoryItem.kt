/*
 * Immutable directory row for one business, with counts of permits and verified transactions. Only
 * reputationScore may be null, while reputationGrade and the other text fields never are.
 */
package com.talsadex.app

data class CitizenBusinessDirectoryItem(
    val id: String,
    val legalName: String,
    val tradeName: String,
    val registrationNo: String,
    val industry: String,
    val address: String,
    val status: String,
    val permits: Int,
    val reputationScore: Double?,
    val reputationGrade: String,
    val verifiedTransactions: Int
)
