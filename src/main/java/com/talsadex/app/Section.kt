/*
 * Pairs a section title with the list of Entry items it holds.
 */
package com.talsadex.app

data class Section(
    val title: String,
    val entries: List<Entry>
)
