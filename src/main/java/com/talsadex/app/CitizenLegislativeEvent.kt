/*
 * Immutable record of one event, with its effective time held as text rather than a parsed date.
 */
package com.talsadex.app

data class CitizenLegislativeEvent(val type: String, val title: String, val detail: String, val effectiveAt: String)
