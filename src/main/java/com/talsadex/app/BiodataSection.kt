/*
 * Groups biodata fields under a title, with a flag named public that defaults to true.
 */
package com.talsadex.app

data class BiodataSection(
    val title: String,
    val fields: List<BiodataField>,
    val `public`: Boolean = true
)
