/*
 * Immutable referral record linked to a case by caseId; every field, including requestedAt, is a
 * String, compared field-wise by equals.
 */
package com.talsadex.app

data class CitizenHealthReferral(
    val id: String,
    val caseId: String,
    val from: String,
    val to: String,
    val capability: String,
    val type: String,
    val priority: String,
    val state: String,
    val transport: String,
    val reason: String,
    val requestedAt: String,
)
