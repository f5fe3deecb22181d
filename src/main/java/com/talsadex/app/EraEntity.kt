/*
 * Holds an era entity's name, type, region and role as plain strings.
 */
package com.talsadex.app

internal data class EraEntity(
    val name: String,
    val type: String,
    val region: String,
    val role: String
)
