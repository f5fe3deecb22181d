/*
 * Immutable stage record pairing a numeric level with a name and punishment text.
 */
package com.talsadex.app

data class ReportOffenseStage(
    val level: Int,
    val name: String,
    val punishment: String
)
