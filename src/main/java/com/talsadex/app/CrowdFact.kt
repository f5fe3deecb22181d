/*
 * Holds one crowd-sourced value for a field, with source, confidence, status and contributor.
 */
package com.talsadex.app

data class CrowdFact(
    val field: String,
    val value: String,
    val relationship: String,
    val source: String,
    val confidence: String,
    val status: String,
    val contributor: String,
    val createdAt: String,
)
