/*
 * Holds one entry's title, subtitle and icon, plus optional identifiers, a location and a label,
 * all of which default to null.
 */
package com.talsadex.app

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * As a data class, equals and hashCode cover every property, so entries with the same text and
 * icon still differ when any optional field differs.
 */
data class Entry(
    val title: String,
    val subtitle: String,
    val icon: ImageVector,
    val serviceId: String? = null,
    val serviceDomain: String? = null,
    val governmentArea: String? = null,
    val governmentSurface: String? = null,
    val milestoneId: String? = null,
    val milestoneInstanceId: String? = null,
    val foundationId: String? = null,
    val profileUsername: String? = null,
    val profileLocationLat: Double? = null,
    val profileLocationLng: Double? = null,
    val profileLocationLabel: String? = null,
    val businessId: String? = null
)
