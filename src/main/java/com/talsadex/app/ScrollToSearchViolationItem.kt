/*
 * Waits 100 milliseconds, then animates the given list to item index 5.
 */
package com.talsadex.app

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.delay

suspend fun scrollToSearchViolationItem(
    reportListState: LazyListState
) {
    delay(100)

    reportListState.animateScrollToItem(5)
}
