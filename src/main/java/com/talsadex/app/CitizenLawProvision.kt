/*
 * Immutable record of one law provision: its citation, title, body, ordinal, scope and release.
 */
package com.talsadex.app

data class CitizenLawProvision(val id: String, val type: String, val ordinal: Int, val citation: String, val title: String, val body: String, val contentScope: String, val release: String)
