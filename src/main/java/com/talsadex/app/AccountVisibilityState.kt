/*
 * Carries a parsed visibility reply; publicFigureType is null when none applies.
 */
package com.talsadex.app

data class AccountVisibilityState(
    val effective: String,
    val lockedPublic: Boolean,
    val lockReasons: List<String>,
    val publicFigureType: String?,
)
