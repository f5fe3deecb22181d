/*
 * Builds the entries of a post's overflow menu: copying the link is always offered, a reminder
 * only when the post has an event time, and reporting only on other users' posts that allow it.
 * Every entry first closes the menu through menuOpen and then reports its outcome as text through
 * onAction. The report call runs on the IO dispatcher inside the caller's scope.
 */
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
    // A post with an event time offers a reminder ten minutes before it starts.
    if (post.eventEpoch != null) {
        DropdownMenuItem(
            text = {
                Text("Remind me")
            },
            onClick = {
                menuOpen.value = false
                onAction(
                    when (PostReminderScheduler.schedule(context, post)) {
                        ReminderResult.SCHEDULED -> "Reminder set for 10 minutes before"
                        ReminderResult.TOO_LATE -> "This event starts in less than 10 minutes"
                        ReminderResult.NO_TIME -> "This post has no event time"
                    }
                )
            }
        )
    }
    // Both conditions must hold: the signed-in user's own posts never show Report, and neither do
    // posts whose reportAllowed is false.
    if (post.username != CitizenAccountSession.currentUsername() && post.reportAllowed) {
        DropdownMenuItem(
            text = {
                Text("Report")
            },
            onClick = {
                menuOpen.value = false
                scope.launch {
                    // The menu is already closed when this runs; a failure shows the exception's
                    // own message when it has one, otherwise the fallback text.
                    runCatching { withContext(Dispatchers.IO) { SocialApi.report(post.id) } }
                        .onSuccess { onAction("Report submitted") }
                        .onFailure { onAction(it.message ?: "Unable to submit report") }
                }
            }
        )
    }
}
