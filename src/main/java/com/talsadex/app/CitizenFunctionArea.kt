/*
 * Holds a surface, label, function count and agency names as immutable values.
 */
package com.talsadex.app

data class CitizenFunctionArea(
    val surface: String,
    val label: String,
    val functionCount: Int,
    val agencies: List<String>,
)
