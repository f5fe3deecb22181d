/*
 * Holds one person placed near home, with coordinates, optional precision, a map relation and a
 * demo flag that defaults to false.
 */
package com.talsadex.app

data class HomeAroundPerson(
    val username: String,
    val name: String,
    val photoUrl: String,
    val city: String,
    val label: String,
    val latitude: Double,
    val longitude: Double,
    val precisionM: Double?,
    val updatedAt: String,
    val mapRelation: String,
    val isDemo: Boolean = false,
)
