package com.talsadex.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.annotation.Config

/** The Journey tab's foundations, life phases, code & charity, and a person's reputation credit from search. */
@Config(qualifiers = "w411dp-h1600dp")
class JourneyFoundationsTest : AppTest() {
    private fun codeCharity() = runBlocking { CitizenCodeCharityApi.get("jonas.berg") }.profile

    @Test
    fun openALifeFoundationFromTheGrid() {
        signIn("jonas.berg", "135790")
        tap("Journey")
        tap("Savings & pension")
        waitFor("10% of monthly income")
        waitFor("Awaiting actual financial records")
    }

    @Test
    fun lifePhasesShowTheCurrentLaneAndOpenAMilestone() {
        signIn("jonas.berg", "135790")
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
    fun anotherUsersCreditFromSearchHidesTheirAdjustments() {
        signIn("jonas.berg", "135790")
        tap("Search")
        compose.onNode(hasSetTextAction()).performTextReplacement("amara")
        compose.onNode(hasSetTextAction()).performImeAction()
        tap("A")
        waitFor("812")
        assertFalse(shows("Recent verified adjustments"))
    }
}
