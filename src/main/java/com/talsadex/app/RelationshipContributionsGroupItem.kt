/*
 * Renders one contribution group of a lazy list as a ContributionGroupCard and gives the card two
 * callbacks. The first reports an agreement update and reloads the groups. The second stores a
 * failure message in the shared error state. The loading, groups and error holders are shared with
 * the rest of the list, so a reload started from any card works on the same state.
 */
package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

internal class RelationshipContributionsGroupItem(
    private val items: List<CitizenRelationshipContributionGroup>,
    private val username: String,
    private val onAction: (String) -> Unit,
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val groups: MutableState<List<CitizenRelationshipContributionGroup>>,
    private val error: MutableState<String?>,
) {
    @Composable
    operator fun invoke(
        item: LazyItemScope,
        index: Int,
    ) {
        with(item) {
            // The index must fall within items, so the list's item count has to equal items.size.
            val group = items[index]
            // Remembered with the captured inputs as keys, so the card keeps one callback across
            // recompositions until scope, username or onAction changes.
            val agreementUpdated =
                remember(
                    onAction,
                    scope,
                    username,
                ) {
                    RelationshipContributionsAgreementUpdated(
                        onAction = onAction,
                        scope = scope,
                        loading = loading,
                        username = username,
                        groups = groups,
                        error = error,
                    )
                }
            // This callback holds only the error holder, so one instance lasts for the item's
            // whole time in composition.
            val agreementFetchFailure = remember { RelationshipContributionsErrorSetter(error) }
            ContributionGroupCard(group, username, agreementUpdated, agreementFetchFailure)
        }
    }
}
