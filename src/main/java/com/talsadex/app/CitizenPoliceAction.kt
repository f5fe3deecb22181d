/*
 * Holds one police action on a case as plain string fields.
 */
package com.talsadex.app

data class CitizenPoliceAction(val id: String, val caseId: String, val type: String, val reason: String, val officer: String, val location: String, val occurredAt: String, val visibility: String)
