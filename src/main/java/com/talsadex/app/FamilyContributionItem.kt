/*
 * Lazy-list item that renders the contribution part of a family payload; the item scope parameter
 * is not used.
 */
package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class FamilyContributionItem(
    private val payload: FamilyPayload
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override operator fun invoke(`$this$item`: LazyItemScope) {
        FamilyContributionPanel(payload.contribution)
    }
}
