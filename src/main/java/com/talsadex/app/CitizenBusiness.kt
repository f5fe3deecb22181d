package com.talsadex.app

/**
 * Equality and hashCode compare every field, not just id; reputationScore is the only field that
 * may be null.
 */
data class CitizenBusiness(
    val id: String,
    val legalName: String,
    val tradeName: String,
    val structure: String,
    val registrationNo: String,
    val industryCode: String,
    val industryLabel: String,
    val address: String,
    val jurisdiction: String,
    val status: String,
    val capitalStatus: String,
    val requiredCapital: Double,
    val verifiedCapital: Double,
    val runwayMonths: Double,
    val publicState: String,
    val planTemplateId: String,
    val planName: String,
    val availableCapital: Double,
    val planProfile: String,
    val reputationScore: Double?,
    val reputationGrade: String,
    /** The permit state shown on the owned-business row. */
    val permitStatus: String = "",
) {
    /** Whether the owner lists the business publicly; the owned-business row's list button reads it. */
    val publicListed: Boolean get() = publicState == "LISTED"
}
