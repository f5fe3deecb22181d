/*
 * Immutable property title record; all fields, dates included, are non-null strings.
 */
package com.talsadex.app

data class CitizenPropertyTitle(
    val id: String, val propertyId: String, val number: String, val type: String,
    val state: String, val issued: String, val effective: String,
)
