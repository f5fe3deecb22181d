/*
 * Immutable notice record pointing at an object by type and id; equality compares all nine fields.
 */
package com.talsadex.app

data class CitizenPropertyNotification(
    val id: String,
    val propertyId: String,
    val type: String,
    val objectType: String,
    val objectId: String,
    val title: String,
    val body: String,
    val due: String,
    val state: String,
)
