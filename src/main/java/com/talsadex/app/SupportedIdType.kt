/*
 * Immutable record of one supported ID document type, with every field a required non-null string.
 */
package com.talsadex.app

data class SupportedIdType(
    val documentTypeId: String,
    val countryCode: String,
    val countryName: String,
    val title: String,
    val subtitle: String,
    val documentClass: String,
    val issuer: String,
    val catalogStatus: String,
    val sourceKind: String,
    val sourceUrl: String
)
