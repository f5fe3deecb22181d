/*
 * Registry document record, linked to a property through propertyId.
 */
package com.talsadex.app

data class CitizenPropertyRegistryDocument(
    val id: String, val propertyId: String, val type: String, val reference: String,
    val verification: String, val issued: String,
)
