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
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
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

    private fun profile() { open(); press("Kape Ni Lola"); see("Public business profile") }
    /** Opens the profile and writes the citizen's one comment there, any earlier one deleted first. */
    private fun comment(text: String) {
        profile()
        if (shows("Delete comment")) { tap("Delete comment"); waitFor("Comment") }
        tap("Comment"); field("Comment").performTextReplacement(text); tap("Post"); waitFor(text)
    }
    private fun myComment() = records("business_comment", "_public").firstOrNull { it.optString("username") == "amara.okafor" }
    private fun top(text: String) = compose.onNode(hasText(text)).fetchSemanticsNode().boundsInRoot.top

    @Test fun followTogglesOnTheProfile() {
        profile()
        val was = shows("Following")
        tap(if (was) "Following" else "Follow"); waitFor(if (was) "Follow" else "Following")
        assertEquals(!was, records("business_follow", "_public").any { it.optString("username") == "amara.okafor" })
    }

    @Test fun commentOnABusiness() {
        val text = "Cosy corner ${System.nanoTime() % 100000}"
        comment(text); see("Edit comment")
        assertEquals(text, myComment()?.getString("comment"))
    }

    @Test fun editTheComment() {
        val text = "Edited ${System.nanoTime() % 100000}"
        comment("Draft"); tap("Edit comment"); field("Comment").performTextReplacement(text); tap("Post")
        waitFor(text); assertEquals(text, myComment()?.getString("comment"))
    }

    @Test fun deleteTheComment() {
        val text = "Gone soon ${System.nanoTime() % 100000}"
        comment(text); tap("Delete comment")
        compose.waitUntil(20_000) { !shows(text) }; waitFor("Comment")
        assertEquals(null, myComment())
    }

    @Test fun reviewsFilteredByStarsAndSorted() {
        profile()
        assertTrue(top("Best kape in Colon") < top("Slow service at lunch"))
        press("Sort"); tap("LOWEST")
        compose.waitUntil(20_000) { top("Slow service at lunch") < top("Best kape in Colon") }
        press("Filter"); tap("5")
        compose.waitUntil(20_000) { !shows("Slow service at lunch") }; see("Best kape in Colon")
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

    @Test fun businessDetailsShowTaxesAndPayments() {
        open()
        press("Profile", exact = true); press("Taxes and payments")
        see("Business details"); see("RDO 081"); see("Percentage tax"); see("PAID", exact = true)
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
