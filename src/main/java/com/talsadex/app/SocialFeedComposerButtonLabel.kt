/*
 * Chooses the bold label for the composer's action button from the posting flag and the current
 * quote, so the text shows whether a click will review the draft or publish it.
 */
package com.talsadex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

internal class SocialFeedComposerButtonLabel(
    private val quote: PostQuote?,
    private val posting: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(
            when {
                posting.value -> if (quote == null) "Reviewing…" else "Publishing…"
                // A null quote, or one whose canPublish is false, falls through to Review.
                quote?.canPublish == true -> "Pay ${money(quote.amount, quote.currency)} & Publish"
                else -> "Review"
            },
            fontWeight = FontWeight.Bold,
        )
    }
}
