/*
 * Holds one country's supported ID document types plus catalog state, source details and reference
 * count.
 */
package com.talsadex.app

data class CountryIdCatalog(
    val countryCode: String,
    val countryName: String,
    val catalogState: String,
    val sourceKind: String,
    val sourceUrl: String,
    val referenceCount: Int,
    val documents: List<SupportedIdType>
)
