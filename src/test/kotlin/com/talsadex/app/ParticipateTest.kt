package com.talsadex.app

import androidx.compose.ui.test.assertIsNotEnabled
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
}
