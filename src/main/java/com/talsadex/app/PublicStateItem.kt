/*
 * Describes one public state entry: its identity, category, text, facts and effective time.
 */
package com.talsadex.app

data class PublicStateItem(val id: String, val category: String, val title: String, val summary: String, val facts: Map<String, String>, val effectiveAt: String)
