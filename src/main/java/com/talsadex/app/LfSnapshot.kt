/*
 * Immutable bundle of five lists, each defaulting to empty so callers can supply only some of
 * them.
 */
package com.talsadex.app

data class LfSnapshot(
    val registry: List<LfRegistryItem> = emptyList(),
    val reports: List<LfReport> = emptyList(),
    val matches: List<LfMatch> = emptyList(),
    val claims: List<LfClaim> = emptyList(),
    val handoffs: List<LfHandoff> = emptyList()
)
