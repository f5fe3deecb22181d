/*
 * An age range with a nullable upper bound, a name and an ages label.
 */
package com.talsadex.app

private data class AgeBand(
    val min: Int,
    val max: Int?,
    val name: String,
    val ages: String
)
