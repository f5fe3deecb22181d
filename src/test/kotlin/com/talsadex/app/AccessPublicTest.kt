package com.talsadex.app

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Issue 8's screens that the app does not reach yet, drawn directly: no entry in the app builds the titles
 * "Nature", "Public State" or "Constitution & Acts", nor opens CivilizationStatusScreen; "Country Status",
 * "Act Delivery" and the emergency entries need the root to draw their screens (lazy lists of their own)
 * outside its detail list. Each moves to AccessTest once the app reaches it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class AccessPublicTest {
    @get:Rule val compose = createComposeRule()

    @Test
    fun natureLawAndPublicStateShowTheirContent() {
        signIn("amara.okafor", "246810")
        compose.setContent { Routed { CitizenCallingContent(); PublicStateContent(); CitizenLawContent() } }
        compose.awaitText("Calling: Nursing (Care)")
        compose.onNodeWithText("Fit 79 · STRONG").assertExists()
        compose.awaitText("Seven members, elected 2026.")
        compose.onNodeWithText("Budget").performClick()
        compose.awaitText("Budget 2026")
        compose.awaitText("Art. 1 · Dignity")
        compose.onNodeWithText("Acts of Parliament").performClick()
        compose.awaitText("Act 7 · Civil Registry Act")
    }

    @Test
    fun civilizationStatusOpensAnEraAndAPhase() {
        signIn("amara.okafor", "246810")
        compose.setContent { CivilizationStatusScreen() }
        compose.awaitText("Industrial era")
        compose.onNode(hasText("Industrial era") and hasClickAction()).performClick()
        compose.onNodeWithText("Steam").performClick()
        compose.onNodeWithText("Guild").assertExists()
    }

    @Test
    fun countryStatusOpensAGovernmentDetail() {
        signIn("amara.okafor", "246810")
        compose.setContent { CountryStatusScreen() }
        compose.awaitText("Republic of the Eagle")
        compose.onNodeWithText("Republic of the Eagle").performClick()
        compose.awaitText("GOVERNMENT DETAIL")
        compose.onNodeWithText("Transition Council").assertExists()
    }

    @Test
    fun actsOpenTheirLinkedServices() {
        signIn("amara.okafor", "246810")
        val opened = mutableListOf<Entry>()
        compose.setContent { CitizenActDeliveryScreen { opened += it } }
        compose.awaitText("Civil Registry Act")
        compose.onAllNodesWithText("View")[0].performClick()
        compose.onNodeWithText("Choose online service").performClick()
        compose.onNodeWithText("Identity card").performClick()
        compose.onAllNodesWithText("View")[0].performClick()
        // A linked service the catalogue names otherwise opens by its own id.
        compose.onNodeWithText("Monthly transit pass").performClick()
        assertEquals(listOf("ID-CARD", "ID-CARD", "TRANSIT-PASS"), opened.map { it.serviceId })
    }

    @Test
    fun sosIsCreatedSharesItsLocationAndSendsAMessage() {
        signIn("amara.okafor", "246810")
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO)
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 14.6; longitude = 121.0; accuracy = 8f; time = System.currentTimeMillis() })
        compose.setContent { Internal911Screen("POLICE") }
        compose.awaitText("SOS RECEIVED BY POLICE SERVER")
        compose.awaitText("GPS coordinates received by RESCUELINK")
        compose.onNodeWithText("Message department").performTextInput("Two cars, one driver hurt")
        // The send button is the one clickable without text.
        compose.onNode(hasClickAction() and !hasSetTextAction() and !hasText("voice", substring = true, ignoreCase = true)).performClick()
        compose.awaitText("Me")
        compose.onNodeWithText("Two cars, one driver hurt").assertExists()
        compose.onNodeWithText("Start voice call").performClick()
        compose.awaitText("Voice: waiting for a dispatcher to answer")
    }
}
