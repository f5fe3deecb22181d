package com.talsadex.app

import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.onAllNodesWithText
import com.talsadex.stubs.StubServer
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Signs [username] in through CitizenAccountSession against the stand-in server (until the root's form can be used). */
internal fun signInAs(username: String, pin: String) {
    StubServer.ensureStarted()
    StubServer.offline = false
    CitizenAccountSession.init(RuntimeEnvironment.getApplication())
    check(runBlocking { CitizenAccountSession.signIn(username, pin) } == null)
    shadowOf(Looper.getMainLooper()).idle()
}

internal fun ComposeContentTestRule.waitText(text: String, substring: Boolean = false) =
    waitUntil(15_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
