/*
 * Records one subject's coverage state, auto-enrollment time and gap case identifier.
 */
package com.talsadex.app

data class CitizenHealthCoverage(
    val subjectId: String,
    val state: String,
    val autoEnrollAt: String,
    val gapCaseId: String,
)
