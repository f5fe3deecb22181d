package com.talsadex.app

import android.content.Context
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.talsadex.stubs.StubServer
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Issue 17: the "Business" tile of the Access tab opens the business record and directory. */
// Tall, so each tab's lists show whole; 320dp wide, so the expense dialog lets Compose go idle.
@Config(qualifiers = "w320dp-h2000dp")
class BusinessTest : AppTest() {
    private fun open() { signIn(); openTile("Business") }
    /** Waits for the first node showing [text] (a substring, or the whole text when [exact]), scrolled into view. */
    private fun see(text: String, exact: Boolean = false): SemanticsNodeInteraction {
        val matcher = hasText(text, substring = !exact)
        compose.waitUntil(20_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
        return compose.onAllNodes(matcher)[0].also { node -> runCatching { node.performScrollTo() } }
    }
    private fun press(text: String, exact: Boolean = false) { see(text, exact).performClick(); compose.waitForIdle() }
    private fun enter(label: String, value: String) { see(label); compose.onAllNodes(hasSetTextAction() and hasText(label, substring = true))[0].performTextInput(value) }

    @Test fun directoryOpensAPublicProfile() {
        open()
        press("Kape Ni Lola"); see("Public business profile"); see("Reputation: Good Standing")
        see("Verify Transaction")
    }

    @Test fun receiptIsVerifiedAndRated() {
        open()
        press("Kape Ni Lola"); press("Verify Transaction")
        enter("Transaction ID", "TX-9001"); enter("One-time Receipt Code", "483920"); press("Verify", exact = true)
        // The verified transaction waits for its rating.
        press("No comment."); enter("Feedback", "Great iced latte"); press("Submit Rating")
        see("Great iced latte")
        assertEquals("TX-9001", records("business_feedback", "_public").last().getString("transaction_id"))
    }

    @Test fun startABusinessFromAPlan() {
        open()
        press("Businesses"); press("Start a business")
        enter("Capital You Own", "300000"); see("· covered"); press("Continue with Neighbourhood cafe")
        see("Neighbourhood cafe"); enter("Legal business name", "Okafor Cafe Inc."); enter("Structure", "CORPORATION")
        press("Start 90-day formation")
        compose.waitUntil(20_000) { records("business").isNotEmpty() }
        records("business").last().let { assertEquals("FORMATION", it.getString("status")); assertEquals("PLAN-CAFE", it.getString("plan_template_id")) }
    }

    @Test fun fileAnApplication() {
        open()
        press("Applications"); press("New application")
        press("REGISTRATION"); press("PERMIT"); press("Submit draft queue")
        see("SUBMITTED"); see("Case CASE-")
        assertEquals("PERMIT", records("business_application").last().getString("application_type"))
    }

    @Test fun authoriseAProfessionalWithScopes() {
        open()
        press("Profile", exact = true); press("Authorize professional")
        enter("Professional subject ID", "PRO-7781"); enter("Scopes", ",FLY"); press("Authorize", exact = true)
        see("Unknown scope FLY")
        compose.onAllNodes(hasSetTextAction() and hasText("Scopes", substring = true))[0].apply { performTextClearance(); performTextInput("view, pay") }
        press("Authorize", exact = true)
        see("PRO-7781"); see("VIEW,PAY · ACTIVE")
    }

    @Test fun msmeBooksRevenueProfitAndAnExpenseAdded() {
        open()
        press("Businesses"); press("Open", exact = true)
        see("Counter sales")
        press("Profit", exact = true); see("17,000.00")
        press("Expenses", exact = true); see("Stock restock")
        press("Add expense"); enter("Label", "Shop rent ${System.nanoTime() % 100000}"); enter("Amount", "4000"); press("Save", exact = true)
        compose.waitUntil(20_000) { records("msme_expense").isNotEmpty() }
        val saved = records("msme_expense").last()
        see(saved.getString("label"))
        assertEquals(4000.0, saved.getDouble("amount"), 0.0)
    }

    @Test fun refusedSessionSignsOut() {
        open()
        press("Businesses"); press("Start a business")
        enter("Capital You Own", "300000"); press("Continue with Neighbourhood cafe")
        enter("Legal business name", "Okafor Cafe Inc."); enter("Structure", "CORPORATION")
        val context = RuntimeEnvironment.getApplication()
        context.getSharedPreferences("talsadex_account", Context.MODE_PRIVATE).edit().putString("token", "revoked").commit()
        CitizenAccountSession.init(context)
        press("Start 90-day formation")
        waitFor("Sign in")
        assertFalse(CitizenAccountSession.signedIn)
    }
}
