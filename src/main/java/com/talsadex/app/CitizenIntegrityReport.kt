/*
 * Holds one report's case link, subject, allegation, triage, status and protection states, and
 * timestamps, all as strings.
 */
package com.talsadex.app

data class CitizenIntegrityReport(
    val reportId: String,
    val caseId: String,
    val subjectType: String,
    val subjectId: String,
    val subjectLabel: String,
    val allegation: String,
    val triageState: String,
    val status: String,
    val protectionState: String,
    val createdAt: String,
    val updatedAt: String
)
