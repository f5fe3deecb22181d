package com.talsadex.app

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.talsadex.stubs.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CountryIdsTest {
    @get:Rule val compose = createComposeRule()

    @Test
    fun countryIdWalletAddDisableRemove() {
        signIn("jonas.berg", "135790")
        compose.setContent { CountryIdsScreen() }
        compose.awaitText("2 country-specific ID types")
        compose.awaitText("No IDs added")
        compose.onNodeWithText("Add").performClick()
        compose.onAllNodesWithText("Add")[2].performClick()
        compose.awaitText("Added")
        compose.onNodeWithText("Cancel").performClick()
        compose.awaitText("Added · not yet verified")
        compose.onNode(isToggleable()).performClick()
        compose.awaitText("DISABLED")
        assertEquals("DISABLED", StubServer.records("jonas.berg", "id_wallet").single().getString("verificationState"))
        compose.onNodeWithText("Remove").performClick()
        compose.awaitText("No IDs added")
        assertTrue(StubServer.records("jonas.berg", "id_wallet").isEmpty())
    }
}
