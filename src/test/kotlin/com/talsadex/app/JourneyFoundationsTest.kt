package com.talsadex.app

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class JourneyFoundationsTest {
    @get:Rule val compose = createComposeRule()
    private val actions = mutableListOf<String>()

    @Before fun setUp() = signIn("jonas.berg", "135790")

    @Test
    fun openALifeFoundationFromTheGrid() {
        compose.setContent {
            var opened by remember { mutableStateOf<Entry?>(null) }
            opened?.let { JourneyFoundationDetailScreen(it.foundationId!!) {} } ?: LiveJourneyFoundations { opened = it }
        }
        compose.awaitText("Residence")
        compose.onNodeWithText("Residence").performClick()
        compose.awaitText("Within requirement")
        compose.onNodeWithText("30% of monthly income").assertExists()
        compose.onNodeWithText("Actual", substring = true).assertExists()
    }

    @Test
    fun lifePhasesShowTheCurrentLaneAndOpenAMilestone() {
        runBlocking { CitizenJourneyApi.select("jonas.berg", "first-job") }
        val opened = mutableListOf<Entry>()
        compose.setContent { LifePhasesPlannerScreen({ actions += it }) { opened += it } }
        compose.awaitText("First job")
        compose.onNodeWithText("YOUNG · 18–24").assertExists()
        compose.onNodeWithText("First job").performClick()
        assertEquals("first-job", opened.single().milestoneId)
    }

    @Test
    fun chooseACodeAndSaveCharity() {
        compose.setContent { CodeCharityJourneyScreen { actions += it } }
        compose.awaitText("Choose code")
        compose.onAllNodesWithText("Choose code")[1].performClick()
        compose.onNodeWithText("Humanism").performClick()
        compose.onNodeWithText("Choose branch").performClick()
        compose.onNodeWithText("Secular humanism").performClick()
        compose.onNodeWithText("Save").performClick()
        compose.waitUntil(15_000) { "code_charity_saved" in actions }
        assertEquals("Secular humanism", runBlocking { CitizenCodeCharityApi.get("jonas.berg") }.profile.codeBranch)
        compose.onNodeWithText("Charity").performClick()
        compose.onNodeWithText("Current Charity").performTextInput("Food bank")
        compose.onNodeWithText("Save").performClick()
        compose.waitUntil(15_000) { runBlocking { CitizenCodeCharityApi.get("jonas.berg") }.profile.charityCurrent == "Food bank" }
    }

    @Test
    fun aSavedExternalTransportCardIsListedAndRemoved() {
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
        compose.setContent { CitizenFlourishingScreen() }
        compose.awaitText("Evidence register: 1284 signals; 312 verified outcomes.", substring = true)
        compose.onAllNodes(isToggleable()).onFirst().performClick()
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("citizen_flourishing_local_v1", Context.MODE_PRIVATE)
        assertTrue(prefs.getBoolean("health", false))
    }

    @Test
    fun reputationScoreAndGradeFromTheServerInputs() {
        compose.setContent { ReputationScreen {} }
        // 820 × 0.7 + 760 × 0.2 + 900 × 0.1 = 816: grade B, "Very good".
        compose.awaitText("816")
        compose.onNodeWithText("Very good").assertExists()
        compose.onNodeWithText("verified adjustments +12", substring = true).assertExists()
    }

    @Test
    fun anotherUsersCreditHidesTheirAdjustmentsAndAnUnknownUserIsAnError() {
        compose.setContent {
            var user by remember { mutableStateOf("amara.okafor") }
            Column {
                TextButton({ user = "nobody" }) { Text("next") }
                ReputationCreditScreen(user)
            }
        }
        compose.awaitText("812")
        compose.onNodeWithText("Recent verified adjustments").assertDoesNotExist()
        compose.onNodeWithText("next").performClick()
        compose.awaitText("No reputation record for nobody")
        compose.onNodeWithText("Retry").assertExists()
    }
}
