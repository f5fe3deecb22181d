/*
 * Drives the Business tile end to end through the shared AppTest helpers: the directory and a
 * public profile, comments and follows, receipt ratings, formation from a plan, tax details,
 * applications, professional authorisations and MSME books. After the taps, each test reads the
 * stored rows back through records() to confirm what the screens saved. Tests that meet state left
 * by earlier runs (an old comment, the follow flag, rated receipts, expense totals) read that
 * state first, so they pass on a rerun. Texts carry a System.nanoTime suffix so that each run
 * finds its own row among older ones. The last test replaces the stored token partway through a
 * flow and expects a sign-out.
 */
package com.talsadex.app

import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.performSemanticsAction
import com.talsadex.stubs.StubServer
import androidx.compose.ui.test.hasText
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
    /**
     * Each test calls this first, so every test begins from a fresh sign-in on the Business tile.
     */
    private fun open() { signIn(); openTile("Business") }

    @Test fun directoryOpensAPublicProfile() {
        open()
        press("Kape Ni Lola"); reveal("Public business profile"); reveal("Reputation: Good Standing")
        reveal("Verify Transaction")
    }

    private fun profile() { open(); press("Kape Ni Lola"); reveal("Public business profile") }
    /** Opens the profile and writes the citizen's one comment there with [stars], any earlier one deleted first. */
    private fun comment(text: String, stars: Int = 5) {
        profile()
        // The citizen holds at most one comment, so an earlier one is deleted and the test waits
        // for the plain Comment button to come back before writing.
        if (shows("Delete comment")) { tap("Delete comment"); waitFor("Comment") }
        tap("Comment"); field("Comment").performTextReplacement(text)
        // onNode demands exactly one match, so the rating control must be the only node with
        // SetProgress; it receives stars as a float, so 4 sets 4.0.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performSemanticsAction(SemanticsActions.SetProgress) { it(stars.toFloat()) }
        // Returns only once the posted text renders, so callers can assert on the saved comment
        // straight away.
        tap("Post"); waitFor(text)
    }
    /**
     * Picks the citizen's own row from all public comments by username; it is null when none is
     * left, which deleteTheComment checks.
     */
    private fun myComment() = records("business_comment", "_public").firstOrNull { it.optString("username") == "amara.okafor" }
    /**
     * The top edge in root coordinates: a smaller value means the node sits higher, so comparing
     * two of them checks list order.
     */
    private fun top(text: String) = compose.onNode(hasText(text)).fetchSemanticsNode().boundsInRoot.top

    @Test fun followTogglesOnTheProfile() {
        profile()
        // The current state is read first, so the tap goes whichever way and the expected record
        // flips with it.
        val was = shows("Following")
        tap(if (was) "Following" else "Follow"); waitFor(if (was) "Follow" else "Following")
        // Following before the tap means the follow row must be gone afterwards, and not following
        // means it must now exist.
        assertEquals(!was, records("business_follow", "_public").any { it.optString("username") == "amara.okafor" })
    }

    @Test fun commentOnABusiness() {
        val text = "Cosy corner ${System.nanoTime() % 100000}"
        // exact = true keeps the match off longer texts that merely contain "4/5 ★".
        comment(text, stars = 4); reveal("Edit comment"); reveal("4/5 ★", exact = true)
        assertEquals(4, myComment()?.getInt("rating"))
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
        // The text must first vanish; then the Comment button returns and the stored row is null.
        compose.waitUntil(20_000) { !shows(text) }; waitFor("Comment")
        assertEquals(null, myComment())
    }

    @Test fun reviewsFilteredByStarsAndSorted() {
        profile()
        // The default order puts "Best kape in Colon" above "Slow service at lunch"; the LOWEST
        // sort must swap them.
        assertTrue(top("Best kape in Colon") < top("Slow service at lunch"))
        press("Sort"); tap("LOWEST")
        compose.waitUntil(20_000) { top("Slow service at lunch") < top("Best kape in Colon") }
        // Filtering to 5 stars hides the slow-service review, and filtering to 3 leaves no review
        // at all.
        press("Filter"); tap("5")
        compose.waitUntil(20_000) { !shows("Slow service at lunch") }; reveal("Best kape in Colon")
        press("Filter"); tap("3"); reveal("No reviews match.")
    }

    @Test fun receiptIsVerifiedAndRated() {
        // A receipt is rated once: a rerun takes the next receipt not yet rated.
        val rated = records("business_feedback", "_public").map { it.optString("transaction_id") }
        // If TX-9001 is already rated, the pair TX-9002/571204 is used. Once both are rated,
        // first() throws and the test stops here.
        val (tx, code) = listOf("TX-9001" to "483920", "TX-9002" to "571204").first { it.first !in rated }
        val note = "Great iced latte ${System.nanoTime() % 100000}"
        open()
        press("Kape Ni Lola"); press("Verify Transaction")
        // exact = true so that "Verify" does not also match "Verify Transaction".
        put("Transaction ID", tx); put("One-time Receipt Code", code); press("Verify", exact = true)
        // The verified transaction waits for its rating.
        press("No comment."); put("Feedback", note); press("Submit Rating")
        reveal(note)
        // Expects the new feedback to be the last public feedback row.
        assertEquals(note, records("business_feedback", "_public").last().getString("feedback"))
    }

    @Test fun startABusinessFromAPlan() {
        open()
        press("Businesses"); press("Start a business")
        val name = "Okafor Cafe ${System.nanoTime() % 100000} Inc."
        // Waits for the covered marker after the capital is typed, and only then takes the plan.
        put("Capital You Own", "300000"); reveal("· covered"); press("Continue with Neighbourhood cafe")
        reveal("Neighbourhood cafe"); put("Legal business name", name); put("Structure", "CORPORATION")
        press("Start 90-day formation")
        // The editor (holding the typed name) closes on the server's answer; the new row shows it.
        compose.waitUntil(20_000) { !shows("Start 90-day formation") }; reveal(name)
        // The new business row holds the typed name, the FORMATION status and the template of the
        // chosen plan.
        records("business").last().let { assertEquals(name, it.getString("legal_name")); assertEquals("FORMATION", it.getString("status")); assertEquals("PLAN-CAFE", it.getString("plan_template_id")) }
    }

    @Test fun businessDetailsShowTaxesAndPayments() {
        open()
        press("Profile", exact = true); press("Taxes and payments")
        reveal("Business details"); reveal("RDO 081"); reveal("Percentage tax"); reveal("PAID", exact = true)
    }

    @Test fun businessDetailsUnreachableOfferRetry() {
        open()
        press("Profile", exact = true); reveal("Taxes and payments")
        StubServer.offline = true
        // The finally block restores the server even if the failure text never shows, so Retry and
        // later tests reach it.
        try { press("Taxes and payments"); reveal("Unable to load Business details.") } finally { StubServer.offline = false }
        tap("Retry"); reveal("Percentage tax")
    }

    @Test fun fileAnApplication() {
        open()
        val before = records("business_application").size
        press("Applications"); press("New application")
        press("REGISTRATION"); press("PERMIT"); press("Submit draft queue")
        // The count is taken before submitting, so the wait ends only when more "Case CASE-" rows
        // show than there were stored applications.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("Case CASE-", substring = true)).fetchSemanticsNodes().size > before }
        assertEquals("PERMIT", records("business_application").last().getString("application_type"))
    }

    @Test fun authoriseAProfessionalWithScopes() {
        open()
        press("Profile", exact = true); press("Authorize professional")
        val pro = "PRO-${System.nanoTime() % 100000}"
        put("Professional subject ID", pro); put("Scopes", "VIEW,APPLY,FLY"); press("Authorize", exact = true)
        // An unknown scope is refused in the form, and lower case with spaces is then accepted and
        // shown as "VIEW,PAY".
        reveal("Unknown scope FLY")
        put("Scopes", "view, pay")
        press("Authorize", exact = true)
        compose.waitUntil(20_000) { !shows("Authorize") }; reveal(pro); reveal("VIEW,PAY · ACTIVE")
    }

    @Test fun msmeBooksRevenueProfitAndAnExpenseAdded() {
        open()
        press("Businesses"); press("Open", exact = true)
        reveal("Counter sales")
        // Seeded revenue 42,000 less the seeded 25,000 and the expenses entered before.
        press("Profit", exact = true); reveal("%,.2f".format(17000 - records("msme_expense").sumOf { it.getDouble("amount") }))
        press("Expenses", exact = true); reveal("Stock restock")
        val label = "Shop rent ${System.nanoTime() % 100000}"
        press("Add expense"); put("Label", label); put("Amount", "4000"); press("Save", exact = true)
        compose.waitUntil(20_000) { !shows("Save") }; reveal(label)
        // A delta of 0.0 demands the stored amount be exactly 4000.
        assertEquals(4000.0, records("msme_expense").first { it.getString("label") == label }.getDouble("amount"), 0.0)
    }

    @Test fun refusedSessionSignsOut() {
        open()
        press("Businesses"); press("Start a business")
        put("Capital You Own", "300000"); press("Continue with Neighbourhood cafe")
        put("Legal business name", "Okafor Cafe Inc."); put("Structure", "CORPORATION")
        val context = RuntimeEnvironment.getApplication()
        // commit() writes the replaced token synchronously, and init is called again so that the
        // session is set up from it before the formation request goes out.
        context.getSharedPreferences("talsadex_account", Context.MODE_PRIVATE).edit().putString("token", "revoked").commit()
        CitizenAccountSession.init(context)
        press("Start 90-day formation")
        waitFor("Sign in")
        assertFalse(CitizenAccountSession.signedIn)
    }
}
