package com.talsadex.app

import android.content.Context
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.talsadex.stubs.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule val compose = createComposeRule()
    private val state get() = RuntimeEnvironment.getApplication().getSharedPreferences("talsadex_state", Context.MODE_PRIVATE)

    @Test
    fun dashboardPickersTogglesAndEntries() {
        signIn("amara.okafor", "246810")
        val opened = mutableListOf<Entry>()
        compose.setContent { SettingsDashboardScreen(open = { opened += it }) }
        compose.onNodeWithText("Amara Okafor").performClick()
        assertEquals("Biodata", opened.last().title)
        compose.onNodeWithText("Political Profile").performClick()
        assertEquals("profile", opened.last().serviceDomain)

        compose.onNodeWithText("🇺🇸 United States").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("Philipp")
        compose.onNodeWithText("Philippines").performClick()
        compose.onNodeWithText("🇵🇭 Philippines").assertExists()
        assertEquals("PH", state.getString("settings_country_code", ""))

        compose.onNodeWithText("$ USD").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("EUR")
        compose.onNodeWithText("EUR · Euro").performClick()
        compose.onNodeWithText("€ EUR").assertExists()
        assertEquals("EUR", state.getString("settings_currency_code", ""))

        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Location History"))
        compose.onAllNodes(isToggleable()).onFirst().performClick()
        assertTrue(state.getBoolean("settings_location_history", false))
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Screen lock"))
        compose.onNodeWithText("No device screen lock detected").assertExists()
    }

    @Test
    fun biodataEditorSavesAndAboutSummarises() {
        signIn("amara.okafor", "246810")
        val actions = mutableListOf<String>()
        compose.setContent { Routed { BiodataEditor { actions += it } } }
        compose.onNodeWithText("Accountant").performTextReplacement("Nurse")
        compose.onNodeWithText("Save biodata").performScrollTo().performClick()
        assertEquals("Biodata saved", actions.last())
        val biodata = RuntimeEnvironment.getApplication().getSharedPreferences("talsadex_biodata", Context.MODE_PRIVATE)
        assertEquals("Nurse", biodata.getString("occupation", ""))
        assertEquals(computedAgeFromBirthDate("April 12, 2002"), biodata.getString("age", ""))
        assertEquals(
            "Amara Okafor is a 30-year-old nurse from the Philippines. She is married and has two children.",
            generatedProfileAbout("Amara Okafor", "30", "Nurse", "", "Lagos", "Philippines", "Female", "House", "Own", "", "Married", "Two children")
        )
        assertEquals("", computedAgeFromBirthDate("2999-01-01"))
    }

    @Test
    fun accountVisibilityPrivateAndLockedPublic() {
        signIn("amara.okafor", "246810")
        val actions = mutableListOf<String>()
        val account = mutableStateOf(1)
        compose.setContent { key(account.value) { AccountVisibilitySettingsScreen { actions += it } } }
        compose.awaitText("Current: Public")
        compose.onNodeWithText("Private").performClick()
        compose.awaitText("Current: Private")
        assertEquals("Account is Private", actions.last())
        assertEquals("Private", StubServer.records("amara.okafor", "visibility").single().getString("effective"))

        signIn("jonas.berg", "135790")
        account.value = 2
        compose.awaitText("Public required · Elected office holder · Public official")
        compose.onNodeWithText("Private").assertIsNotEnabled()
    }
}
