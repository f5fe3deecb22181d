/*
 * Holds one service's descriptive strings; equality and hashing compare all seven fields.
 */
package com.talsadex.app

public data class CitizenStateService(
    val id: String,
    val name: String,
    val domain: String,
    val surface: String,
    val caseType: String,
    val payment: String,
    val standard: String
)
