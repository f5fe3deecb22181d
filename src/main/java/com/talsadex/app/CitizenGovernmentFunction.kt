/*
 * Immutable record of one agency function, with its trigger, inputs, output, review and authority
 * details, and its nested subfunctions.
 */
package com.talsadex.app

/**
 * Data class equality compares every field, including the subfunctions list element by element.
 */
data class CitizenGovernmentFunction(
    val id: String,
    val agencyId: String,
    val agencyName: String,
    val name: String,
    val description: String,
    val surface: String,
    val area: String,
    val domainObject: String,
    val trigger: String,
    val inputs: String,
    val output: String,
    val humanCheckpoint: String,
    val reviewRoute: String,
    val publicVisibility: String,
    val authoritySource: String,
    val authorityStatus: String,
    val subfunctions: List<CitizenFunctionSubfunction>,
)
