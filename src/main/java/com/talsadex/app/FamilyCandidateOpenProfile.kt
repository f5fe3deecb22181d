/*
 * Opens a profile entry for a family candidate when invoked, but only if the candidate has a
 * usable profile slug.
 */
package com.talsadex.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person

internal class FamilyCandidateOpenProfile(
    private val candidate: FamilyCandidate,
    private val open: (Entry) -> Unit
) : Function0<Unit> {
    public override operator fun invoke() {
        // A blank slug, empty or whitespace-only, opens nothing, so no profile entry is built
        // without a username.
        if (candidate.profileSlug.isNotBlank()) {
            open(
                Entry(
                    candidate.name,
                    "",
                    Icons.Default.Person,
                    serviceDomain = "profile",
                    profileUsername = candidate.profileSlug
                )
            )
        }
    }
}
