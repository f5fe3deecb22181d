/*
 * Builds a lazy-list item lambda that renders the comment at each index with CommentRow.
 */
package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

fun CommentsSheetItem(items: List<FeedComment>): @Composable LazyItemScope.(Int) -> Unit = { index: Int ->
    CommentRow(items.get(index))
    Unit
}
