package com.talsadex.app

import android.os.Looper
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import com.talsadex.stubs.StubServer
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Signs [username] in against the stand-in server (PINs as in stubs/seed/accounts.json). */
internal fun signIn(username: String, pin: String) {
    StubServer.ensureStarted()
    CitizenAccountSession.init(RuntimeEnvironment.getApplication())
    check(runBlocking { CitizenAccountSession.signIn(username, pin) } == null)
    shadowOf(Looper.getMainLooper()).idle()
}

/** Waits for [text] to show (server answers arrive off the main thread). */
internal fun ComposeContentTestRule.awaitText(text: String, substring: Boolean = false) =
    runCatching { waitUntil(15_000) { onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() } }
        .onFailure { println(onRoot().printToString()); throw it }

/** A detail screen as the root shows it: one item of a scrolling list. */
@Composable
internal fun Routed(content: @Composable () -> Unit) = LazyColumn { item { content() } }
