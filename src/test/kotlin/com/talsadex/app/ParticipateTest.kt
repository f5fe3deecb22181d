package com.talsadex.app

import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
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

@RunWith(RobolectricTestRunner::class)
class ParticipateTest {
    @get:Rule val compose = createComposeRule()

    @Test
    fun dashboardShowsBalanceAndOpportunitiesAndOpensCivicPoints() {
        signIn("preview", "000000")
        val opened = mutableListOf<Entry>()
        compose.setContent { ParticipateDashboardScreen(open = { opened += it }) }
        compose.awaitText("Riverside park clean-up")
        compose.onNodeWithText("+20 Civic Points · City Parks").assertExists()
        compose.onNodeWithText("CIVIC POINTS").performClick()
        assertEquals("My Civic Points", opened.last().title)
        compose.onNodeWithText("Riverside park clean-up").performClick()
        assertEquals("Civic Points", opened.last().title)
    }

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

    @Test
    fun petitionsSelectionsAndDuties() {
        signIn("jonas.berg", "135790")
        val actions = mutableListOf<String>()
        val title = mutableStateOf("Petitions")
        compose.setContent { Routed { key(title.value) { ParticipationContent(title.value) { actions += it } } } }
        compose.awaitText("No petitions submitted yet.")
        compose.onNodeWithText("Petition request").performTextInput("Light the underpass")
        compose.onNodeWithText("Submit").performClick()
        compose.waitUntil(5_000) { actions.isNotEmpty() }
        assertEquals("Petition submitted", actions.last())
        compose.awaitText("SUBMITTED")
        assertEquals("PETITION", StubServer.records("jonas.berg", "participation_submission").last().getString("submission_type"))

        title.value = "Selections"
        compose.awaitText("District budget priorities")
        compose.onNodeWithText("Night bus routes").assertDoesNotExist()
        compose.onNodeWithText("Submit response").performClick()
        compose.awaitText("Your response · SUBMITTED")

        title.value = "Jury Service"
        compose.awaitText("Jury summons · March session")
        compose.onNodeWithText("Acknowledge").performClick()
        compose.awaitText("Your response · ACKNOWLEDGED")
        title.value = "Census Duty"
        compose.awaitText("No active census duty obligations.")
    }

    // A tall screen: the matter detail is a plain column.
    @Config(qualifiers = "w400dp-h1600dp")
    @Test
    fun legislationPublicInput() {
        signIn("jonas.berg", "135790")
        val actions = mutableListOf<String>()
        compose.setContent { LegislationCitizenFront { actions += it } }
        compose.awaitText("Clean Air Amendment")
        compose.onAllNodesWithText("Read matter →")[0].performClick()
        compose.onAllNodesWithText("Evidence")[0].performClick()
        compose.onNodeWithText("Air quality report").assertExists()
        compose.onNodeWithText("Your submission").performTextInput("Add a monitor at the school gate")
        compose.onNodeWithText("Submit").performClick()
        compose.waitUntil(5_000) { actions.isNotEmpty() }
        val id = StubServer.records("jonas.berg", "legislation_submission").last().getString("submission_id")
        assertEquals("Submission recorded as $id. It will appear after Council review.", actions.last())
        compose.onNodeWithText("‹ Back").performClick()
        compose.onAllNodesWithText("Read matter →")[1].performClick()
        compose.onNodeWithText("Public input").assertDoesNotExist()
    }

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
