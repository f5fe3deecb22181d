package com.talsadex.app

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.delay

suspend fun scrollToExactReportItem(
    reportListState: LazyListState
) {
    // Suspends 100 ms without blocking the thread; cancelling the caller here skips the scroll.
    delay(100)

    // Scroll to list item 5 after the short pause.
    reportListState.animateScrollToItem(5)
}
