/*
 * Text fields for one code: its category, meaning, practices, allowed and not-allowed items.
 */
package com.talsadex.app

data class JourneyCodeBranch(
    val code: String,
    val category: String,
    val meaning: String,
    val practices: String,
    val allowed: String,
    val notAllowed: String,
)
