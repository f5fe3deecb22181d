/*
 * Immutable snapshot pairing release identifiers with service, function and function-area lists
 * and JSON config keyed by string.
 */
package com.talsadex.app

import org.json.JSONObject

/**
 * Every field defaults to empty, so CitizenCatalog() is an empty catalog.
 */
data class CitizenCatalog(
  val releaseVersion: String = "",
  val releaseId: String = "",
  val services: List<CitizenStateService> = emptyList(),
  val functions: List<CitizenGovernmentFunction> = emptyList(),
  val functionAreas: List<CitizenFunctionArea> = emptyList(),
  val config: Map<String, JSONObject> = emptyMap(),
)
