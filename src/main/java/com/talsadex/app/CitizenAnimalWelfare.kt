/*
 * Immutable welfare report tied to a case, animal and group, where immediate is the only
 * non-String field.
 */
package com.talsadex.app

data class CitizenAnimalWelfare(val id: String, val caseId: String, val animalId: String, val groupId: String, val report: String, val severity: String, val immediate: Boolean, val state: String, val finding: String)
