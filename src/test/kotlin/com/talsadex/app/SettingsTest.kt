/*
 * Drives the settings screen under Robolectric and checks that each choice reaches the app's
 * SharedPreferences or the StubServer. The first test signs in and then works through the
 * settings: it picks a country and a currency through search pickers, turns on location history,
 * edits the biodata, and opens the profile and device entries. The second test calls the age and
 * About-text helpers directly. The third feeds a simulated GPS fix, turns live-location sharing
 * on, off and on again, and then reads it as another account. Launching, sign-in, taps and waits
 * come from AppTest, which resets the StubServer before each test.
 */
package com.talsadex.app

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.hasAnySibling
import com.talsadex.stubs.StubServer
import org.robolectric.Shadows.shadowOf
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.time.LocalDate

class SettingsTest : AppTest() {
    /**
     * A getter, so each assertion reads the preferences file again and sees values written since
     * the last read.
     */
    private val state get() = RuntimeEnvironment.getApplication().getSharedPreferences("talsadex_state", Context.MODE_PRIVATE)

    @Test
    // On the phone-sized screen an open dialog never lets Compose go idle under Robolectric.
    @Config(qualifiers = "w320dp-h470dp")
    fun settingsTabPickersTogglesAndEntries() {
        signIn()
        tap("Settings")
        tap("Country")
        // The picker opens with one search field; typing part of the name narrows the list so the
        // full country name can be tapped.
        compose.onNode(hasSetTextAction()).performTextInput("Philipp")
        tap("Philippines")
        waitFor("Philippines")
        // The country is stored as its two-letter code, not as the name shown.
        assertEquals("PH", state.getString("settings_country_code", ""))
        tap("Currency")
        compose.onNode(hasSetTextAction()).performTextInput("EUR")
        tap("EUR · Euro")
        assertEquals("EUR", state.getString("settings_currency_code", ""))

        // The page scrolls in its first scrollable container, and the row must be on screen before
        // a click can reach it.
        compose.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasText("Location History"))
        // This relies on the first toggleable node on screen being the location-history switch
        // once the page has scrolled to it.
        compose.onAllNodes(isToggleable()).onFirst().performClick()
        assertTrue(state.getBoolean("settings_location_history", false))
        compose.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasText("Device lock"))
        // The Robolectric device has no screen lock set, so this row shows the not-configured
        // text.
        waitFor("No Android screen lock configured")

        compose.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasText("Amara Okafor"))
        tap("Amara Okafor")
        // The occupation field is found by the value it already holds and is replaced, not
        // appended to.
        compose.onNode(hasSetTextAction() and hasText("Accountant")).performTextReplacement("Nurse")
        tap("Save biodata")
        waitFor("Biodata saved")
        // Biodata goes to its own preferences file, separate from the settings state checked
        // above.
        assertEquals("Nurse", RuntimeEnvironment.getApplication().getSharedPreferences("talsadex_biodata", Context.MODE_PRIVATE).getString("occupation", ""))

        // The Political Profile entry opens the own profile, whose About tab summarises the biodata.
        tap("Settings")
        tap("Political Profile")
        // A substring match, because the age in front varies; the occupation appears lower-cased,
        // as in the generated About sentence checked in the next test.
        waitFor("year-old nurse", substring = true)
        tap("Settings")
        compose.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasText("Connected Devices"))
        tap("Connected Devices")
        waitFor("This device · @amara.okafor")
    }

    @Test
    fun biodataAgeAndAboutRules() {
        // Reference day after the birthday in the same year: the year difference stands, giving
        // 24.
        assertEquals("24", computedAgeFromBirthDate("April 12, 2002", LocalDate.of(2026, 12, 16)))
        // Here the reference day falls one day before the birthday, so the year difference of 23
        // drops to 22; this case also shows that numeric month/day/year input is parsed.
        assertEquals("22", computedAgeFromBirthDate("4/12/2003", LocalDate.of(2026, 4, 11)))
        // Empty arguments leave out their part of the sentence, and the gender argument picks the
        // pronoun "she".
        assertEquals(
            "Amara Okafor is a 30-year-old nurse from the Philippines who lives in a house that she owns in Lagos. She is married and has two children.",
            generatedProfileAbout("Amara Okafor", "30", "Nurse", "", "Lagos", "Philippines", "Female", "House", "Own", "", "Married", "Two children")
        )
        // With no reference day given, a birth date in the future yields an empty string rather
        // than a negative age.
        assertEquals("", computedAgeFromBirthDate("2999-01-01"))
    }

    @Test
    fun liveLocationSharesTheFixThenWithdrawsIt() {
        val app = RuntimeEnvironment.getApplication()
        // Without this grant, the app could not read the fix set up below.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).apply {
            setProviderEnabled(LocationManager.GPS_PROVIDER, true)
            // This is the position the app should upload; only the latitude is compared later.
            simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 14.61; longitude = 121.02; accuracy = 9f; time = System.currentTimeMillis() })
        }
        signIn()
        tap("Settings")
        compose.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasText("Live Location"))
        tap("Live Location")
        waitFor("Not shared")
        val switch = compose.onNode(isToggleable() and hasAnySibling(hasText("Share live location")))
        // Reads the user's first stored live_location record and returns null until the app has
        // written one.
        fun shared() = StubServer.records("amara.okafor", "live_location").firstOrNull()
        switch.performClick()
        waitFor("Visible on your profile")
        // The upload is asynchronous, so the on-screen text can appear before the server record
        // does.
        compose.waitUntil(10_000) { shared()?.optBoolean("sharing") == true }
        assertEquals(14.61, shared()!!.getDouble("latitude"), 1e-9)
        switch.performClick()
        waitFor("Not shared")
        // Turning sharing off keeps a record with sharing set to false, so firstOrNull still finds
        // it.
        compose.waitUntil(10_000) { shared()?.optBoolean("sharing") == false }
        // Shared again, the fix is on Amara's profile as another account opens it (the fix is handed over on the main looper).
        switch.performClick()
        compose.waitForIdle()
        compose.waitUntil(10_000) { shared()?.optBoolean("sharing") == true }
        // The first session is closed and signed out so that the next sign-in starts a fresh
        // activity as the other account.
        scenario.close()
        CitizenAccountSession.signOut()
        signIn("jonas.berg", "135790", link = "https://talsadex.com/amara.okafor")
        // A substring match, because the text after the prefix depends on the shared position.
        waitFor("Live location · ", substring = true)
    }
}
