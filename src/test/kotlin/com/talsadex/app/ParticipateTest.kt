/*
 * Opens pages of the Participate tab as different accounts and checks what each shows and which
 * submissions reach the stub server. openRow first advances the test clock so a lingering snackbar
 * does not sit over the tab. It then scrolls the tab's first scrollable list to a titled row and
 * taps it.
 */
package com.talsadex.app

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import com.talsadex.stubs.StubServer
import org.junit.Assert.assertEquals
import org.junit.Test

/** The Participate tab: Civic Points on the dashboard, Civic Actions (legislation among them) and Civic Duty pages. */
class ParticipateTest : AppTest() {
    private fun openRow(title: String) {
        // Lets the last snackbar go, so it covers no tab.
        compose.mainClock.advanceTimeBy(2_000)
        tap("Participate")
        // The row may be below the fold, so the first scrollable container is scrolled until it
        // shows the title.
        compose.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasText(title))
        tap(title)
    }

    @Test
    fun dashboardShowsBalanceAndOpportunities() {
        signIn("preview", "000000")
        tap("Participate")
        waitFor("Riverside park clean-up")
        waitFor("+20 Civic Points · City Parks")
    }

    @Test
    fun petitionIsSubmitted() {
        signIn("jonas.berg", "135790")
        openRow("Petitions")
        // The second account starts with no petitions, so the empty message shows before the first
        // submission.
        waitFor("No petitions submitted yet.")
        field("Petition request").performTextReplacement("Light the underpass")
        tap("Submit")
        waitFor("Petition submitted")
        waitFor("SUBMITTED")
        // The record is typed as a petition by the page it was sent from.
        assertEquals("PETITION", StubServer.records("jonas.berg", "participation_submission").last().getString("submission_type"))
    }

    @Test
    fun legislationPublicInput() {
        signIn("jonas.berg", "135790")
        openRow("Legislation")
        waitFor("Clean Air Amendment")
        // Index 0 opens the first listed matter, which is the one that accepts public input.
        compose.onAllNodesWithText("Read matter →")[0].performClick()
        tap("Evidence"); waitFor("Air quality report")
        field("Your submission").performTextReplacement("Add a monitor at the school gate")
        tap("Submit")
        // The submission shows no confirmation to wait on, so the test waits for the server
        // record.
        compose.waitUntil(20_000) { StubServer.records("jonas.berg", "legislation_submission").isNotEmpty() }
        assertEquals("Add a monitor at the school gate", StubServer.records("jonas.berg", "legislation_submission").last().getString("body"))
        // The second matter takes no public input.
        tap("‹ Back"); compose.onAllNodesWithText("Read matter →")[1].performClick()
        waitFor("‹ Back"); assertEquals(false, shows("Public input"))
    }

    @Test
    fun selectionsAndDutiesAreAnswered() {
        signIn("jonas.berg", "135790")
        openRow("Selections")
        waitFor("District budget priorities")
        // Only one selection shows for this account.
        assertEquals(false, shows("Night bus routes"))
        tap("Submit response")
        waitFor("Your response · SUBMITTED")
        openRow("Jury Service")
        waitFor("Jury summons · March session")
        tap("Acknowledge")
        waitFor("Your response · ACKNOWLEDGED")
        openRow("Census Duty")
        // Census Duty holds no obligation for this account and shows its empty message.
        waitFor("No active census duty obligations.")
    }
}
