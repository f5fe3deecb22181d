/*
 * Holds one case document's fields as plain strings, linked to its case through caseId.
 */
package com.talsadex.app

data class CitizenPropertyDocument(val id: String, val caseId: String, val label: String, val type: String, val reference: String, val uri: String, val verification: String, val created: String)
