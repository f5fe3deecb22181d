package com.talsadex.app

import org.json.JSONObject

/**
 * copy() is shallow, so copies share one mutable payload JSONObject.
 */
data class CitizenOfflineOperation(
    val operationId: String,
    val owner: String,
    val targetAction: String,
    val caseId: String,
    val payload: JSONObject,
    val createdAt: Long
)
