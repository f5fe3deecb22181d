/*
 * Describes one era with its sort order, descriptive text fields and its list of phases.
 */
package com.talsadex.app

internal data class HumanEra(
    val id: String,
    val order: Int,
    val name: String,
    val period: String,
    val status: String,
    val definingShift: String,
    val scales: String,
    val system: String,
    val information: String,
    val phases: List<EraPhase>,
)
