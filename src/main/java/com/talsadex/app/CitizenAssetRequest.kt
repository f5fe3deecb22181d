/*
 * Holds one asset request's id, type, label, status, review reason and creation time, all as
 * strings.
 */
package com.talsadex.app

data class CitizenAssetRequest(
    val id: String,
    val type: String,
    val label: String,
    val status: String,
    val reviewReason: String,
    val createdAt: String
)
