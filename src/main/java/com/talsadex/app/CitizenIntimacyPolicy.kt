/*
 * Holds a revision, preapproved exceptions and at most one pending exception.
 */
package com.talsadex.app

data class CitizenIntimacyPolicy(
    val revision: Int = 1,
    val preapproved: List<CitizenIntimacyException> = emptyList(),
    val pending: CitizenIntimacyException? = null,
    val pendingApprovalCount: Int = 0
)
