/*
 * Describes one exception entry; detail defaults empty, appliesTo defaults to BOTH.
 */
package com.talsadex.app

data class CitizenIntimacyException(
    val id: String,
    val type: String,
    val label: String,
    val detail: String = "",
    val appliesTo: String = "BOTH"
)
