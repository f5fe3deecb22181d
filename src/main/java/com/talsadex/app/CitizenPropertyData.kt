/*
 * Gathers a citizen's property records into one value: a list for each record kind, plus one
 * summary and a map of services from string to string, so callers can pass them around together.
 */
package com.talsadex.app

/**
 * As a data class, equals, hashCode and copy use all twenty val fields; lists compare element by
 * element in order, so the same records in a different order make two instances unequal.
 */
data class CitizenPropertyData(val residences: List<CitizenPropertyResidence>, val householdMembers: List<CitizenPropertyMember>, val owned: List<CitizenPropertyProperty>, val tenancies: List<CitizenPropertyTenancy>, val applications: List<CitizenPropertyApplication>, val inspections: List<CitizenPropertyInspection>, val repairs: List<CitizenPropertyRepair>, val compliance: List<CitizenPropertyCompliance>, val cases: List<CitizenPropertyCase>, val history: List<CitizenPropertyHistory>, val documents: List<CitizenPropertyDocument>, val titles: List<CitizenPropertyTitle>, val ownershipInterests: List<CitizenPropertyOwnershipInterest>, val encumbrances: List<CitizenPropertyEncumbrance>, val permits: List<CitizenPropertyPermit>, val propertyDocuments: List<CitizenPropertyRegistryDocument>, val propertyHistory: List<CitizenPropertyEvent>, val notifications: List<CitizenPropertyNotification>, val summary: CitizenPropertySummary, val services: Map<String, String>)
