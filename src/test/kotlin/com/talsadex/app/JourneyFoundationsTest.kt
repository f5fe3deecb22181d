/*
 * Checks the Journey tab's screens (life requirements, life phases, code & charity, State ID,
 * transit cards and Living) as well as the reputation credit reached from Search and from one's
 * own profile. Most tests sign in as jonas.berg and tap through. Saved choices are confirmed by
 * calling the API directly or by reading records, and Living choices by reading local shared
 * preferences.
 */
package com.talsadex.app

import android.content.Context
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * The Journey tab's foundations, life phases, code & charity, credentials and Living; the reputation on
 * one's own profile, and a person's reputation credit from search.
 */
@Config(qualifiers = "w411dp-h1600dp")
class JourneyFoundationsTest : AppTest() {
    /**
     * Blocks on a direct API read, so waitUntil can poll until the saved value appears.
     */
    private fun codeCharity() = runBlocking { CitizenCodeCharityApi.get("jonas.berg") }.profile

    @Test
    fun openALifeFoundationFromLifeRequirements() {
        signIn("jonas.berg", "135790")
        tap("Journey")
        tap("Life Requirements")
        waitFor("Your lifelong areas, where applicable.")
        tap("Savings & pension")
        waitFor("10% of monthly income")
        waitFor("Awaiting actual financial records")
    }

    @Test
    fun lifePhasesShowTheCurrentLaneAndOpenAMilestone() {
        signIn("jonas.berg", "135790")
        // The lane is chosen through the API before Journey opens, so the screen shows the
        // first-job lane.
        runBlocking { CitizenJourneyApi.select("jonas.berg", "first-job") }
        tap("Journey")
        waitFor("YOUNG · 18–24")
        tap("First job")
        waitFor("Write a CV")
    }

    @Test
    fun chooseACodeAndSaveCharity() {
        signIn("jonas.berg", "135790")
        tap("Journey")
        tap("Code & charity")
        tap("Choose code")
        tap("Humanism")
        tap("Choose branch")
        tap("Secular humanism")
        tap("Save")
        compose.waitUntil(20_000) { codeCharity().codeBranch == "Secular humanism" }
        tap("Charity")
        field("Current Charity").performTextReplacement("Food bank")
        tap("Save")
        compose.waitUntil(20_000) { codeCharity().charityCurrent == "Food bank" }
    }

    @Test
    fun aCreditFromSearchShowsItsAdjustmentsOnlyToItsOwner() {
        signIn("jonas.berg", "135790")
        tap("Search")
        search("amara")
        // The "A" result opens amara's credit (937), and it must hide the adjustments that only
        // its owner sees.
        tap("A")
        waitFor("937")
        assertFalse(shows("Recent verified adjustments"))
        tap("← Search")
        search("jonas")
        // jonas.berg's own credit (816, grade B) lists its adjustments.
        tap("B")
        waitFor("816")
        waitFor("Recent verified adjustments")
    }

    @Test
    fun myReputationScoreAndGradeFromTheServerInputs() {
        signIn("jonas.berg", "135790")
        tap("Settings")
        tap("Political Profile")
        tap("Reputation")
        // 820 × 0.7 + 760 × 0.2 + 900 × 0.1 = 816: grade B, "Very good".
        waitFor("816")
        waitFor("Very good")
        waitFor("verified adjustments -20", substring = true)
    }

    @Test
    fun theStateIdCardOpensItsDetails() {
        signIn("jonas.berg", "135790")
        tap("Journey")
        tap("State ID")
        waitFor("Civil Registry")
        waitFor("SID-104220009542")
    }

    @Test
    @Config(qualifiers = "w320dp-h1600dp")
    fun addAnExternalTransportCardThenRemoveOne() {
        signIn("jonas.berg", "135790")
        // "%04d" pads the remainder to four digits, so 37 becomes "0037", ready for the
        // last-4-digits field.
        val digits = "%04d".format(System.nanoTime() % 10000)
        tap("Journey")
        tap("Transit Pass")
        tap("Add card")
        put("Last 4 digits", digits)
        put("Nickname", "Work")
        tap("Save")
        waitFor("beep  •••• $digits")
        // The count after saving is kept so that removal can be confirmed as exactly one row
        // fewer.
        val saved = records("external_pass", "jonas.berg").size
        assertTrue(records("external_pass", "jonas.berg").any { it.getString("maskedNumber") == "•••• $digits" && it.getString("nickname") == "Work" })
        tap("Remove")
        compose.waitUntil(20_000) { records("external_pass", "jonas.berg").size == saved - 1 }
    }

    @Test
    fun livingShowsEvidenceAndKeepsChoicesOnThePhone() {
        signIn("jonas.berg", "135790")
        tap("Journey")
        tap("Live with dignity")
        waitFor("Evidence register: 1284 signals; 312 verified outcomes.", substring = true)
        compose.onAllNodes(isToggleable()).onFirst().performClick()
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("citizen_flourishing_local_v1", Context.MODE_PRIVATE)
        // The first toggle is stored under "health" in the phone's own preferences file.
        assertTrue(prefs.getBoolean("health", false))
    }
}
