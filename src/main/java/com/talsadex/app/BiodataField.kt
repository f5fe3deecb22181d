/*
 * Holds one biodata entry: a lookup key, a display label and a default value.
 */
package com.talsadex.app

data class BiodataField(
    val key: String,
    val label: String,
    val default: String = ""
)
