/*
 * Shows the capacity principle followed by a fixed eligibility note in small gray text, but only
 * to viewers who are neither in minor mode nor under twelve.
 */
package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

@Composable
fun LazyItemScope.CapacityPrincipleText(
    minorMode: Boolean,
    under12: Boolean,
    p: CitizenOfficialPayload
) {
    // Both flags must be false; if either one is true, nothing is shown.
    if (!(minorMode || under12)) {
        Text(
            p.capacityPolicy.capacityPrinciple +
                "\nEligibility: one verified job + one lawful residence across the relationship, held by either or both participants. A signed agreement and substantive equity are mandatory; sex-only relationships are prohibited.",
            color = Color(0xFF475467),
            fontSize = 11.sp
        )
    }
}
