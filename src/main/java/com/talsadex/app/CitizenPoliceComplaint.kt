/*
 * Holds a complaint's related case and action, preservation, review, finding and appeal state.
 */
package com.talsadex.app

data class CitizenPoliceComplaint(val id: String, val caseId: String, val relatedCaseId: String, val relatedActionId: String, val preservation: String, val review: String, val finding: String, val appeal: String, val updatedAt: String)
