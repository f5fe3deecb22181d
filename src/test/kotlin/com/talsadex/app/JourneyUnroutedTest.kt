package com.talsadex.app

import android.content.Context
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * Journey and relationship screens the root does not route to yet (credential details, Living,
 * Reputation, a relationship-agreement service): drawn directly until it does, then moved to AppTest.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class JourneyUnroutedTest {
    @get:Rule val compose = createComposeRule()
    private val actions = mutableListOf<String>()

    @Test
    fun aSavedExternalTransportCardIsListedAndRemoved() {
        signIn("jonas.berg", "135790")
        // The Add card dialog (an AlertDialog holding text fields) never idles under Robolectric, so the card is saved here.
        runBlocking { JourneyCredentialApi.external(JSONObject().put("operation", "ADD").put("provider", "BEEP").put("lastFour", "4821").put("nickname", "Work")) }
        compose.setContent { JourneyCredentialDetails("journey-pass-transit") {} }
        compose.awaitText("beep  •••• 4821")
        compose.onNodeWithText("Remove").performClick()
        compose.waitUntil(15_000) { runBlocking { JourneyCredentialApi.load() }.getJSONArray("externalPasses").length() == 0 }
        compose.waitUntil(15_000) { compose.onAllNodesWithText("beep  •••• 4821").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun flourishingShowsEvidenceAndKeepsChoicesOnThePhone() {
        signIn("jonas.berg", "135790")
        compose.setContent { CitizenFlourishingScreen() }
        compose.awaitText("Evidence register: 1284 signals; 312 verified outcomes.", substring = true)
        compose.onAllNodes(isToggleable()).onFirst().performClick()
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("citizen_flourishing_local_v1", Context.MODE_PRIVATE)
        assertTrue(prefs.getBoolean("health", false))
    }

    @Test
    fun reputationScoreAndGradeFromTheServerInputs() {
        signIn("jonas.berg", "135790")
        compose.setContent { ReputationScreen {} }
        // 820 × 0.7 + 760 × 0.2 + 900 × 0.1 = 816: grade B, "Very good".
        compose.awaitText("816")
        compose.onNodeWithText("Very good").assertExists()
        compose.onNodeWithText("verified adjustments +12", substring = true).assertExists()
    }

    @Test
    fun anUnknownUsersCreditIsAnError() {
        signIn("jonas.berg", "135790")
        compose.setContent { ReputationCreditScreen("nobody") }
        compose.awaitText("No reputation record for nobody")
        compose.onNodeWithText("Retry").assertExists()
    }

}
