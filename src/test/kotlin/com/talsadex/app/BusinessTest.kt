package com.talsadex.app

import android.content.Context
import android.os.Looper
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.talsadex.stubs.StubServer
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Signs amara.okafor in against the stand-in server and shows [screen] (for screens the root does not route to yet). */
internal fun ComposeContentTestRule.signedIn(screen: @Composable () -> Unit) {
    StubServer.ensureStarted()
    CitizenAccountSession.init(RuntimeEnvironment.getApplication())
    assertEquals(null, runBlocking { CitizenAccountSession.signIn("amara.okafor", "246810") })
    shadowOf(Looper.getMainLooper()).idle()
    setContent(screen)
}

/** Waits for the first node showing [text] (a substring, or the whole text when [exact]), scrolled into view. */
internal fun ComposeContentTestRule.see(text: String, exact: Boolean = false): SemanticsNodeInteraction {
    val matcher = hasText(text, substring = !exact)
    waitUntil(8_000) { onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
    return onAllNodes(matcher)[0].also { node -> runCatching { node.performScrollTo() } }
}
internal fun ComposeContentTestRule.tap(text: String, exact: Boolean = false) { see(text, exact).performClick() }
/** Types into the (first) text field labelled [label]. */
internal fun ComposeContentTestRule.type(label: String, value: String) { see(label); onAllNodes(hasSetTextAction() and hasText(label, substring = true))[0].performTextInput(value) }
internal fun records(kind: String, user: String = "amara.okafor") = StubServer.records(user, kind)

// The receipt's verification and feedback and the MSME expense form are AlertDialogs holding a text field:
// Compose never goes idle under Robolectric once one is open, so those steps are not driven here.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class BusinessTest {
    @get:Rule val compose = createComposeRule()
    private val actions = mutableListOf<String>()

    private fun open() = compose.signedIn { CitizenBusinessScreen { actions += it } }

    @Test fun directoryOpensAPublicProfile() {
        open()
        compose.tap("Kape Ni Lola"); compose.see("Public business profile"); compose.see("Reputation: Good Standing")
        compose.see("Verify Transaction")
    }

    @Test fun startABusinessFromAPlan() {
        open()
        compose.tap("Businesses"); compose.tap("Start a business")
        compose.type("Capital You Own", "300000"); compose.see("· covered"); compose.tap("Continue with Neighbourhood cafe")
        compose.see("Neighbourhood cafe"); compose.type("Legal business name", "Okafor Cafe Inc."); compose.type("Structure", "CORPORATION")
        compose.tap("Start 90-day formation")
        compose.waitUntil(8_000) { records("business").isNotEmpty() }
        records("business").last().let { assertEquals("FORMATION", it.getString("status")); assertEquals("PLAN-CAFE", it.getString("plan_template_id")) }
    }

    @Test fun fileAnApplication() {
        open()
        compose.tap("Applications"); compose.tap("New application")
        compose.tap("REGISTRATION"); compose.tap("PERMIT"); compose.tap("Submit draft queue")
        compose.see("SUBMITTED"); compose.see("Case CASE-")
        assertEquals("PERMIT", records("business_application").last().getString("application_type"))
    }

    @Test fun authoriseAProfessionalWithScopes() {
        open()
        compose.tap("Profile", exact = true); compose.tap("Authorize professional")
        compose.type("Professional subject ID", "PRO-7781"); compose.type("Scopes", ",FLY"); compose.tap("Authorize", exact = true)
        compose.see("Unknown scope FLY")
        compose.onAllNodes(hasSetTextAction() and hasText("Scopes", substring = true))[0].apply { performTextClearance(); performTextInput("view, pay") }
        compose.tap("Authorize", exact = true)
        compose.see("PRO-7781"); compose.see("VIEW,PAY · ACTIVE")
    }

    @Test fun msmeBooksRevenueExpensesAndProfit() {
        open()
        compose.tap("Businesses"); compose.tap("Open", exact = true)
        compose.see("Counter sales")
        compose.tap("Expenses", exact = true); compose.see("Stock restock")
        compose.tap("Profit", exact = true); compose.see("17,000.00")
    }

    @Test fun refusedSessionSignsOut() {
        open()
        compose.tap("Businesses"); compose.tap("Start a business")
        compose.type("Capital You Own", "300000"); compose.tap("Continue with Neighbourhood cafe")
        compose.type("Legal business name", "Okafor Cafe Inc."); compose.type("Structure", "CORPORATION")
        val context = RuntimeEnvironment.getApplication()
        context.getSharedPreferences("talsadex_account", Context.MODE_PRIVATE).edit().putString("token", "revoked").commit()
        CitizenAccountSession.init(context)
        compose.tap("Start 90-day formation")
        compose.waitUntil(8_000) { actions.contains(CitizenPauiRuntime.LOGOUT) }
        assertFalse(CitizenAccountSession.signedIn)
    }
}
