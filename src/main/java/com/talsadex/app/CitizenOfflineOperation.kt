package com.talsadex.app

import org.json.JSONObject

/**
 * copy() is shallow, so copies share one mutable payload JSONObject. workerAction and token are
 * null unless set: the request then picks the worker action itself and sends no write token.
 */
data class CitizenOfflineOperation(
    val operationId: String,
    val owner: String,
    val targetAction: String,
    val caseId: String,
    val payload: JSONObject,
    val createdAt: Long,
    val workerAction: String? = null,
    val token: String? = null
)
