/*
 * Walks the Civic Points detail and the public-event permit flow as signed-in users. Each test
 * checks the screen's text and then the ledger, registration and permit records on the stub
 * server. Snackbars from one action can cover the next button, so the test clock is moved forward
 * before those taps.
 */
package com.talsadex.app

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.talsadex.stubs.StubServer
import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * The Civic Points detail (the Participate dashboard's balance card) and public-event permits (a
 * service found through the Access tab's search).
 */
class ParticipateScreensTest : AppTest() {
    /**
     * Scrolls the labelled field into view first, because the permit form is longer than the
     * screen.
     */
    private fun type(label: String, value: String) = field(label).performScrollTo().performTextReplacement(value)
    /** Lets the last action's snackbar go first, so it covers no button. */
    private fun tapPastSnackbar(text: String) { compose.mainClock.advanceTimeBy(2_000); tap(text) }

    @Test
    fun civicPointsRedeemAndVolunteer() {
        signIn()
        tap("Participate"); tap("CIVIC POINTS")
        waitFor("Redeem · 40 points")
        // Reads the current balance from the first node whose semantics mention it, so the later
        // check is relative to whatever the account starts with.
        val balance = Regex("Balance (\\d+)").find(compose.onAllNodesWithText("Balance ", substring = true).onFirst().fetchSemanticsNode().config.toString())!!.groupValues[1].toInt()
        compose.onNodeWithText("Redeem · 500 points").assertIsNotEnabled()
        tap("Redeem · 40 points")
        // Redeeming lowers the balance by exactly 40, and the ledger stores the signed amount as
        // -40.
        waitFor("Balance ${balance - 40}")
        assertEquals(-40, StubServer.records("amara.okafor", "civic_ledger").last().getInt("amount_signed"))
        waitFor("Redeemed: Transit day pass")
        tapPastSnackbar("Join · 20 points"); waitFor("Cancel registration")
        assertEquals("JOINED", StubServer.records("amara.okafor", "civic_registration").last().getString("status"))
        // Cancelling returns the row to its Join state.
        tapPastSnackbar("Cancel registration"); waitFor("Join · 20 points")
        compose.onNodeWithText("Full").assertIsNotEnabled()
    }

    @Test
    fun publicEventPermitDecisionAndRevision() {
        signIn("jonas.berg", "135790")
        tap("Access"); compose.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement("event")
        tap("Public event permit"); waitFor("Event title")
        for ((label, value) in listOf("Event title" to "Harbour parade", "Organizer" to "Harbour Club", "Location" to "Harbour Road", "Starts at" to "2026-09-01 10:00", "Ends at" to "2026-09-01 12:00", "Expected attendance" to "4000")) {
            type(label, value)
        }
        tap("Request permit")
        // The first request has no safety or emergency plan and comes back as REVISE; adding both
        // turns the decision to APPROVED.
        waitFor("Permit decision: REVISE")
        tapPastSnackbar("Edit permit")
        type("Safety plan", "Stewards every 50 m"); type("Emergency access plan", "Lane kept clear")
        tap("Update permit request")
        waitFor("Permit decision: APPROVED")
        assertEquals("APPROVED", StubServer.records("jonas.berg", "public_event").last().getString("permit_state"))
    }
}
