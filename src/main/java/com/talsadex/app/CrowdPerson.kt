/*
 * Holds a crowd-sourced person record with its summary counts and its list of CrowdFact entries.
 */
package com.talsadex.app

data class CrowdPerson(
    val id: Int,
    val publicId: String,
    val name: String,
    val city: String,
    val occupation: String,
    val status: String,
    val factCount: Int,
    val contributorCount: Int,
    val conflictCount: Int,
    val facts: List<CrowdFact>,
)
