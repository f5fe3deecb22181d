/*
 * Groups four read-only string lists into a single value record.
 */
package com.talsadex.app

data class EvidenceLedger(
    val sources: List<String>,
    val attestations: List<String>,
    val challenges: List<String>,
    val history: List<String>
)
