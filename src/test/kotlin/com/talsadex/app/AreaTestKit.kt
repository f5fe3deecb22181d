package com.talsadex.app

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import org.robolectric.RuntimeEnvironment

// Payments and reporting tests: screens found, typed and tapped by visible text, scrolling lazy
// lists to it. A screen the root does not route to yet is shown alone (show), signed in through
// AreaTestSupport's signIn with the QR wallet started as MainActivity starts it.
internal val AMARA = "amara.okafor" to "246810"
internal val JONAS = "jonas.berg" to "135790"

internal fun signInAs(account: Pair<String, String>) {
    // The session and the wallet keep the first context they get; each test hands them its own.
    listOf(CitizenAccountSession to "appContext", PayQrStore to "preferences").forEach { (holder, field) ->
        holder.javaClass.getDeclaredField(field).apply { isAccessible = true }.set(holder, null)
    }
    PayQrStore.init(RuntimeEnvironment.getApplication())
    signIn(account.first, account.second)
}

/** Shows [content] alone in an activity, for a screen the root does not route to yet. */
internal fun AppTest.show(content: @Composable () -> Unit): ActivityScenario<ComponentActivity> =
    ActivityScenario.launch(ComponentActivity::class.java).apply { onActivity { it.setContent { content() } } }.also { compose.waitForIdle() }

/** Waits for [text] to show (server answers arrive off the main thread), scrolling lazy lists to it. */
internal fun ComposeTestRule.waitFor(text: String) {
    val end = System.currentTimeMillis() + 15_000
    while (onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty()) {
        if (System.currentTimeMillis() > end) {
            val shown = onAllNodes(SemanticsMatcher("any") { true }).fetchSemanticsNodes().mapNotNull { it.config.getOrNull(SemanticsProperties.Text)?.joinToString() }
            throw AssertionError("\"$text\" never showed; the screen shows: $shown")
        }
        scrollTo(hasText(text, substring = true))
        waitForIdle()
        Thread.sleep(100)
    }
}

private fun ComposeTestRule.scrollTo(matcher: SemanticsMatcher) {
    val lists = onAllNodes(hasScrollToIndexAction())
    repeat(lists.fetchSemanticsNodes().size) { runCatching { lists[it].performScrollToNode(matcher) } }
}

internal fun ComposeTestRule.node(text: String, clickable: Boolean = false): SemanticsNodeInteraction {
    val matcher = if (clickable) hasText(text, substring = true) and hasClickAction() else hasText(text, substring = true)
    scrollTo(matcher)
    return onAllNodes(matcher).onFirst().also { runCatching { it.performScrollTo() } }
}

internal fun ComposeTestRule.tap(text: String) { waitFor(text); node(text, clickable = true).performClick(); waitForIdle() }
internal fun ComposeTestRule.type(label: String, value: String) { waitFor(label); node(label).performTextReplacement(value); waitForIdle() }

/** Starts the app, signs [account] in through the form and the Face ID gate and taps [path] (a tab, then an entry), as a user opens a screen. */
internal fun AppTest.openApp(account: Pair<String, String>, vararg path: String): ActivityScenario<MainActivity> {
    PayQrStore.javaClass.getDeclaredField("preferences").apply { isAccessible = true }.set(PayQrStore, null)
    signIn(account.first, account.second)
    path.forEach { tap(it) }
    return scenario
}
