/*
 * Shows a status message as a full-width, centred, white lazy list item with a retry button below
 * it. Pressing the button starts loadFeedAction with the same loading, error and posts states that
 * the caller passed in. The reload reports back only by writing those shared states, so this item
 * never handles the result itself.
 */
package com.talsadex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun LazyItemScope.MessageItem(
    message: String,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    posts: SnapshotStateList<FeedPost>
) {
    Column(
        modifier = Modifier.fillMaxWidth().background(Color.White).padding(18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The message is shown exactly as passed, in grey.
        Text(message, color = Color(0xFF6B7280))
        // Reloads the feed
        TextButton(
            onClick = {
                scope.launch {
                    loadFeedAction(loading, error, posts)
                }
            },
            content = { Text("Retry") }
        )
    }
}
