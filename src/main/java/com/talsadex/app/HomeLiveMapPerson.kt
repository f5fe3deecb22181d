/*
 * Holds one live-map marker as built by HomeLiveMapApi.markers, with precisionM null when the
 * server sends no value.
 */
package com.talsadex.app

data class HomeLiveMapPerson(
    val username: String,
    val name: String,
    val photoUrl: String,
    val reputation: String,
    val occupation: String,
    val city: String,
    val privateAccount: Boolean,
    val label: String,
    val latitude: Double,
    val longitude: Double,
    val precisionM: Double?,
    val updatedAt: String,
)
