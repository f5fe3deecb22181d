/*
 * Immutable prescription record linked to a case by caseId; every field, timestamps included, is a
 * String.
 */
package com.talsadex.app

data class CitizenHealthPrescription(
    val id: String,
    val caseId: String,
    val medication: String,
    val dose: String,
    val route: String,
    val frequency: String,
    val duration: String,
    val state: String,
    val prescribedAt: String,
    val dispensedAt: String,
)
