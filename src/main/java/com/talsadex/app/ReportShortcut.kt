/*
 * Immutable shortcut entry holding an id, a title and a domain string.
 */
package com.talsadex.app

data class ReportShortcut(
    val id: String,
    val title: String,
    val domain: String
)
