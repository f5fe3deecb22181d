package com.talsadex.app

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun ColumnScope.PostMenuContent(
    menuOpen: MutableState<Boolean>,
    context: Context,
    post: FeedPost,
    onAction: (String) -> Unit,
    scope: CoroutineScope
) {
    DropdownMenuItem(
        text = {
            Text("Copy post link")
        },
        onClick = {
            menuOpen.value = false
            context.copyPostLink(post)
            onAction("Post link copied")
        }
    )
    // Report is offered only for posts by other users that allow reporting.
    if (post.username != CitizenAccountSession.currentUsername() && post.reportAllowed) {
        DropdownMenuItem(
            text = {
                Text("Report")
            },
            onClick = {
                menuOpen.value = false
                scope.launch {
                    // The report call runs on the IO dispatcher; a failure shows its own message,
                    // or a fallback when that message is null.
                    runCatching { withContext(Dispatchers.IO) { SocialApi.report(post.id) } }
                        .onSuccess { onAction("Report submitted") }
                        .onFailure { onAction(it.message ?: "Unable to submit report") }
                }
            }
        )
    }
}
