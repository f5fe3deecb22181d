/*
 * Picks the button text for a volunteer opportunity from its registration state and free slots.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class CivicPointsVolunteerLabel(
    private val verified: Boolean,
    private val opportunity: CitizenCivicVolunteerOpportunity,
    private val pending: Boolean,
    private val canCancel: Boolean
) {

    @Composable
    fun RowScope.Content() {
        // Checks run in the order verified, pending, canCancel, full. A null slot count never
        // reads as full, and a pointsValue of 5 with a non-FIXED mode gives "Join · 5
        // points/hour".
        val label = if (verified) "Verified \u00B7 +${opportunity.pointsAwarded ?: opportunity.expectedPoints} points" else if (pending) "Awaiting completion verification" else if (canCancel) "Cancel registration" else if (opportunity.availableSlots != null && opportunity.availableSlots <= 0) "Full" else "Join \u00B7 ${opportunity.pointsValue}${if (opportunity.pointsMode == "FIXED") " points" else " points/hour"}"
        Text(label)
    }
}
