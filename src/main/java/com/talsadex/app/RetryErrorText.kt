/*
 * Shows an error message in the theme's error colour, followed by a Retry button that increments a
 * shared counter.
 */
package com.talsadex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember

private class RetryErrorText(
    private val text: String,
    private val retry: MutableIntState,
) {
    @Composable
    fun LazyItemScope.Content() {
        Text(text, color = MaterialTheme.colorScheme.error)
        // Each tap adds one to the counter, so 2 becomes 3; the callback is remembered, so it
        // keeps the retry holder from the first composition.
        val onRetry: () -> Unit = remember { { retry.intValue = retry.intValue + 1 } }
        TextButton(onClick = onRetry) { Text("Retry") }
    }
}
