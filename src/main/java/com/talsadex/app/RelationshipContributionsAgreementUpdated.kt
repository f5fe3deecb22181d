/*
 * Reacts to a finished agreement update. It reports the update through onAction, then starts
 * reloading the contribution groups in the given coroutine scope.
 */
package com.talsadex.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class RelationshipContributionsAgreementUpdated(
    private val onAction: (String) -> Unit,
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val username: String,
    private val groups: MutableState<List<CitizenRelationshipContributionGroup>>,
    private val error: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        onAction("Agreement updated")
        // The shared loading, groups and error holders are passed in so the reload works on the
        // same state the list reads.
        reloadRelationshipContributions(scope, loading, username, groups, error)
    }
}
