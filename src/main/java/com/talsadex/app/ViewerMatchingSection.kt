/*
 * Chooses the matching section from the viewer mode: a minor summary, a lock until twelve, or
 * nothing for any other mode.
 */
package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
fun LazyItemScope.ViewerMatchingSection(p: CitizenOfficialPayload) {
    when (p.capacityPolicy.viewerMode) {
        "MINOR" -> MinorMatchingSummary(p.capacityPolicy)
        "UNDER_12" -> MatchingLockedUntilTwelve(p.capacityPolicy.matchingRequiredAge)
    }
}
