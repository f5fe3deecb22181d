package com.talsadex.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class JourneyMilestonesTest {
    @get:Rule val compose = createComposeRule()
    private val actions = mutableListOf<String>()
    private fun journey() = runBlocking { CitizenJourneyApi.get("amara.okafor") }

    @Before fun setUp() = signIn("amara.okafor", "246810")

    @Test
    fun searchTheLibraryAndSelectAMilestone() {
        compose.setContent { JourneyMilestoneLibraryScreen(onAction = { actions += it }) {} }
        compose.awaitText("First job")
        compose.onNode(hasSetTextAction()).performTextInput("vehicle")
        compose.onNodeWithText("First job").assertDoesNotExist()
        compose.onNodeWithText("Add").performClick()
        compose.waitUntil(15_000) { "Added to Journey" in actions }
        assertTrue(journey().selected.any { it.id == "first-vehicle" })
    }

    @Test
    fun logARepeatableMilestoneAgain() {
        runBlocking { CitizenJourneyApi.select("amara.okafor", "job-interview") }
        val before = journey().selected.count { it.id == "job-interview" }
        compose.setContent { JourneyMilestoneLibraryScreen(onAction = { actions += it }) {} }
        compose.awaitText("Log this again")
        compose.onNodeWithText("Log this again").performClick()
        compose.waitUntil(15_000) { "Another job interview added" in actions }
        assertEquals(before + 1, journey().selected.count { it.id == "job-interview" })
    }

    @Test
    fun addAndFocusAMilestoneThenSeeItAsThePriority() {
        compose.setContent { JourneyMilestoneDetailScreen("saving-money", "") { actions += it } }
        compose.awaitText("Add to Focus")
        compose.onNodeWithText("Add to Focus").performClick()
        compose.waitUntil(15_000) { "Added to Journey" in actions }
        compose.onNodeWithText("Focus on this").performClick()
        compose.waitUntil(15_000) { "Priority updated" in actions }
        assertEquals("saving-money", journey().priorityMilestone?.id)
    }

    @Test
    fun thePriorityMilestoneOpensItsDetail() {
        runBlocking { CitizenJourneyApi.prioritize("amara.okafor", "move-out") }
        val opened = mutableListOf<Entry>()
        compose.setContent { LiveJourneyMilestones({ opened += it }) {} }
        compose.awaitText("Move out")
        compose.onNodeWithText("Move out").performClick()
        assertEquals("move-out", opened.single().milestoneId)
    }

    @Test
    fun tickAStepAndMarkTheMilestoneDone() {
        runBlocking { CitizenJourneyApi.select("amara.okafor", "first-job") }
        compose.setContent { JourneyMilestoneDetailScreen("first-job", "") { actions += it } }
        compose.awaitText("Write a CV")
        compose.onNodeWithText("Write a CV").performClick()
        compose.awaitText("33%")
        compose.onNodeWithText("Done").performClick()
        compose.waitUntil(15_000) { "First job completed" in actions }
        val stored = journey().selected.first { it.id == "first-job" }
        assertEquals("COMPLETED", stored.state)
        assertEquals(100, stored.progress)
    }

    @Test
    fun makeAChoiceAndClearThePlannedStart() {
        runBlocking {
            CitizenJourneyApi.select("amara.okafor", "move-out")
            val id = CitizenJourneyApi.get("amara.okafor").selected.first { it.id == "move-out" }.instanceId
            CitizenJourneyApi.setPeriod("amara.okafor", "move-out", id, "2027-01-01", "2027-06-30")
        }
        compose.setContent { JourneyMilestoneDetailScreen("move-out", "") { actions += it } }
        compose.awaitText("Jan 1, 2027")
        compose.onNodeWithText("Rent").performClick()
        compose.waitUntil(15_000) { journey().selected.first { it.id == "move-out" }.choices.single().selected == "rent" }
        compose.onAllNodesWithContentDescription("Clear")[0].performClick()
        compose.waitUntil(15_000) { journey().selected.first { it.id == "move-out" }.startDate.isEmpty() }
        assertEquals("2027-06-30", journey().selected.first { it.id == "move-out" }.endDate)
    }
}
