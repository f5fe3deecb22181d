/*
 * Immutable record describing one registered item and its status string.
 */
package com.talsadex.app

data class LfRegistryItem(
    val id: String,
    val label: String,
    val category: String,
    val brand: String,
    val model: String,
    val color: String,
    val status: String
)
