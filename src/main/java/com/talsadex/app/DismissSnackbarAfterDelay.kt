/*
 * Suspends for 1600 milliseconds, then clears the snackbar message by nulling its state.
 */
package com.talsadex.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun dismissSnackbarAfterDelay(snackbarState: MutableState<String?>) {
    delay(1600)
    snackbarState.value = null
}
