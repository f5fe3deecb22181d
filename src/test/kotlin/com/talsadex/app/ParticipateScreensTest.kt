package com.talsadex.app

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.talsadex.stubs.StubServer
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Screens no entry of the first commit reaches yet: the Civic Points detail (the root routes the
 * "Civic Points" / "My Civic Points" entries), legislation and public-event permits (opened from the
 * service detail). They move to ParticipateTest once the root routes them.
 */
@RunWith(RobolectricTestRunner::class)
class ParticipateScreensTest {
    @get:Rule val compose = createComposeRule()

    @Test
    fun civicPointsRedeemAndVolunteer() {
        signIn("amara.okafor", "246810")
        val actions = mutableListOf<String>()
        compose.setContent { Routed { CitizenCivicPointsScreen { actions += it } } }
        compose.awaitText("Redeem · 40 points")
        val balance = Regex("Balance (\\d+)").find(compose.onNodeWithText("Balance", substring = true).fetchSemanticsNode().config.toString())!!.groupValues[1].toInt()
        compose.onNodeWithText("Redeem · 500 points").assertIsNotEnabled()
        compose.onNodeWithText("Redeem · 40 points").performClick()
        compose.awaitText("Balance ${balance - 40}")
        assertEquals("Reward redeemed", actions.last())
        assertEquals(-40, StubServer.records("amara.okafor", "civic_ledger").last().getInt("amount_signed"))
        compose.onNodeWithText("Redeemed: Transit day pass").performScrollTo().assertExists()

        compose.onNodeWithText("Join · 20 points").performScrollTo().performClick()
        compose.awaitText("Cancel registration")
        assertEquals("JOINED", StubServer.records("amara.okafor", "civic_registration").last().getString("status"))
        compose.onNodeWithText("Cancel registration").performClick()
        compose.awaitText("Join · 20 points")
        compose.onNodeWithText("Full").assertIsNotEnabled()
    }

    // A tall screen: the matter detail is a plain column.
    @Test
    fun publicEventPermitDecisionAndRevision() {
        signIn("jonas.berg", "135790")
        val actions = mutableListOf<String>()
        compose.setContent { CitizenPublicEventPermitScreen(CitizenStateService("SVC-EVENT", "Public event permit", "Public events", "", "", "", ""), { actions += it }) }
        for ((label, value) in listOf("Event title" to "Harbour parade", "Organizer" to "Harbour Club", "Location" to "Harbour Road", "Starts at" to "2026-09-01 10:00", "Ends at" to "2026-09-01 12:00", "Expected attendance" to "4000")) {
            compose.onNodeWithText(label).performScrollTo().performTextInput(value)
        }
        compose.onNodeWithText("Request permit").performScrollTo().performClick()
        compose.awaitText("Permit decision: REVISE")
        assertEquals("public_event:revise", actions.last())
        compose.awaitText("Edit permit")
        compose.onNodeWithText("Edit permit").performScrollTo().performClick()
        compose.onNodeWithText("Update permit request").assertExists()
        compose.onNodeWithText("Safety plan").performScrollTo().performTextInput("Stewards every 50 m")
        compose.onNodeWithText("Emergency access plan").performScrollTo().performTextInput("Lane kept clear")
        compose.onNodeWithText("Update permit request").performScrollTo().performClick()
        compose.awaitText("Permit decision: APPROVED")
        assertEquals("APPROVED", StubServer.records("jonas.berg", "public_event").last().getString("permit_state"))
    }
}
