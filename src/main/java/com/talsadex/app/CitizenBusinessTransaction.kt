/*
 * Immutable record of one transaction: a Double amount, with currency, status and due date kept as
 * plain strings.
 */
package com.talsadex.app

data class CitizenBusinessTransaction(
    val id: String,
    val type: String,
    val label: String,
    val amount: Double,
    val currency: String,
    val status: String,
    val dueAt: String,
)
