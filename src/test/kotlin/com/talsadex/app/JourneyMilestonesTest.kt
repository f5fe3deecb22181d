/*
 * Drives the Journey tab's milestone screens end to end and checks each outcome against the
 * journey service. Most tests first shape server state through CitizenJourneyApi inside
 * runBlocking, then tap through the UI, then read the journey back with journey() or the stored
 * journey_milestone records to confirm what the screen sent. The helpers openLibrary, openFresh
 * and dragSavingMoneyToPrime each set the navigation path for a group of tests. openFresh also
 * returns the new milestone instance id, which stored() later looks up. Every test signs in before
 * anything else, since both the API calls and the screens act for the signed-in account.
 */
package com.talsadex.app

import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.espresso.Espresso
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The Journey tab's milestones: priority, library, focus, steps, choices and periods; its timeline and goals. */
@Config(qualifiers = "w411dp-h1600dp")
class JourneyMilestonesTest : AppTest() {
    /**
     * Blocking read of the default account's journey from the service, so assertions see what the
     * server kept rather than what the screen shows.
     */
    private fun journey() = runBlocking { CitizenJourneyApi.get("amara.okafor") }
    /**
     * Polls check on the Compose test rule for up to 20 seconds and fails the test if it never
     * holds; used where a change is only visible on the server.
     */
    private fun until(check: () -> Boolean) = compose.waitUntil(20_000, check)

    /** Journey tab → a foundation card → its "Milestone Library" link. */
    private fun openLibrary() {
        tap("Journey")
        tap("Vehicle")
        tap("Milestone Library")
        // Waiting for the search field confirms the library screen is open before the caller taps
        // inside it.
        waitFor("Search milestones")
    }

    @Test
    fun searchTheLibraryAndSelectAMilestone() {
        signIn()
        tap("Journey")
        tap("Milestones")
        waitFor("Search milestones")
        // The only text field on this screen takes the query, and performTextReplacement clears
        // whatever was there first.
        compose.onNode(hasSetTextAction()).performTextReplacement("vehicle")
        compose.waitForIdle()
        // A title outside the 'vehicle' query must be filtered out, so the Add button tapped next
        // belongs to the vehicle milestone.
        assertTrue(!shows("First job"))
        tap("Add")
        waitFor("Added to Journey")
        // The added milestone is checked on the server by its id, not by its title.
        assertTrue(journey().selected.any { it.id == "first-vehicle" })
    }

    @Test
    fun logARepeatableMilestoneAgain() {
        signIn()
        // Seeds one job-interview instance so the library offers 'Log this again' instead of a
        // first add.
        runBlocking { CitizenJourneyApi.select("amara.okafor", "job-interview") }
        val before = journey().selected.count { it.id == "job-interview" }
        openLibrary()
        tap("Log this again")
        waitFor("Another job interview added")
        // Logging again adds a new instance of the same id rather than replacing the old one: a
        // count of 1 before becomes 2.
        assertEquals(before + 1, journey().selected.count { it.id == "job-interview" })
    }

    @Test
    fun addAndFocusAMilestoneThenSeeItAsThePriority() {
        signIn()
        openLibrary()
        tap("Saving money")
        tap("Add to Focus")
        waitFor("Added to Journey")
        // Focus on this makes the milestone the journey's priority, which the server then reports
        // as priorityMilestone.
        tap("Focus on this")
        waitFor("Priority updated")
        assertEquals("saving-money", journey().priorityMilestone?.id)
        // Two back presses walk back past the Life Requirements screen to the Journey tab, where
        // the focused milestone now shows.
        Espresso.pressBack()
        waitFor("Life Requirements")
        Espresso.pressBack()
        waitFor("Saving money")
    }

    @Test
    fun thePriorityMilestoneAndCurrentJourneyOpenItsDetail() {
        signIn()
        // Sets the priority through the API, so the Journey tab opens with move-out already shown
        // as its priority card.
        runBlocking { CitizenJourneyApi.prioritize("amara.okafor", "move-out") }
        tap("Journey")
        tap("Move out")
        waitFor("How will you live?")
        Espresso.pressBack()
        // Current Journey is a second way into the same detail screen, which its question heading
        // identifies.
        tap("Current Journey")
        waitFor("How will you live?")
    }

    @Test
    fun theTimelineLeavesOutAbandonedMilestones() {
        signIn("jonas.berg", "135790")
        runBlocking {
            CitizenJourneyApi.select("jonas.berg", "move-out")
            // select returns the whole updated journey, so the new instance is picked out of it by
            // id to get its instanceId.
            val vehicle = CitizenJourneyApi.select("jonas.berg", "first-vehicle").selected.first { it.id == "first-vehicle" }
            // Marks the vehicle abandoned with progress 0, while move-out keeps its default state
            // and stays visible.
            CitizenJourneyApi.update("jonas.berg", "first-vehicle", vehicle.instanceId, "ABANDONED", 0)
        }
        tap("Journey")
        tap("Journey Timeline")
        // Waiting on the kept milestone first ensures the timeline has loaded before the absence
        // check runs.
        waitFor("Move out")
        assertFalse(shows("First vehicle"))
    }

    @Test
    fun aGoalIsAddedAndKeptOnThePhone() {
        signIn()
        tap("Journey")
        tap("Goals")
        // The nanoTime suffix, 0 to 99999, keeps this title apart from any other goal text in the
        // stored string.
        val goal = "Run a marathon ${System.nanoTime() % 100000}"
        compose.onNode(hasSetTextAction()).performTextReplacement(goal)
        tap("Add goal")
        waitFor(goal)
        // Goals are read straight from the app's private preferences file under the 'goals' key,
        // and orEmpty covers a missing key.
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("talsadex_biodata", Context.MODE_PRIVATE)
        assertTrue(goal in prefs.getString("goals", "").orEmpty())
    }

    @Test
    fun tickAStepAndMarkTheMilestoneDone() {
        signIn()
        // The milestone has to be selected before its card appears under Source of income.
        runBlocking { CitizenJourneyApi.select("amara.okafor", "first-job") }
        tap("Journey")
        tap("Source of income")
        tap("First job")
        tap("Write a CV")
        // One ticked step moves the progress label to 33%.
        waitFor("33%")
        tap("Done")
        waitFor("First job completed")
        val stored = journey().selected.first { it.id == "first-job" }
        // Done completes the milestone outright: the stored state is COMPLETED and progress is
        // 100, even though only one step was ticked.
        assertEquals("COMPLETED", stored.state)
        assertEquals(100, stored.progress)
    }

    @Test
    fun makeAChoiceAndClearThePlannedStart() {
        signIn()
        runBlocking {
            CitizenJourneyApi.select("amara.okafor", "move-out")
            val id = CitizenJourneyApi.get("amara.okafor").selected.first { it.id == "move-out" }.instanceId
            // Gives move-out a planned period, so its detail shows a start date that can then be
            // cleared.
            CitizenJourneyApi.setPeriod("amara.okafor", "move-out", id, "2027-01-01", "2027-06-30")
        }
        tap("Journey")
        tap("Move out")
        // The start date shows in its display format, which proves the period reached the screen.
        waitFor("Jan 1, 2027")
        tap("Rent")
        // The choice is saved with no confirmation on screen, so the test waits until the single
        // choice on the instance records 'rent'.
        until { journey().selected.first { it.id == "move-out" }.choices.single().selected == "rent" }
        // The first Clear button belongs to the start date; the checks below confirm that only
        // startDate emptied while endDate kept its value.
        compose.onAllNodesWithContentDescription("Clear")[0].performClick()
        until { journey().selected.first { it.id == "move-out" }.startDate.isEmpty() }
        assertEquals("2027-06-30", journey().selected.first { it.id == "move-out" }.endDate)
    }

    /**
     * Requires both the title and the timing label plus a click action, so only the brick card
     * matches and not other text with the same title.
     */
    private val savingMoneyBrick = hasText("Saving money") and hasText("Best time now") and hasClickAction()
    /** Opens the Journey tab and drags the Saving money brick onto the header of PRIME, the lane beside YOUNG (the profile's age, 24, opens YOUNG). */
    private fun dragSavingMoneyToPrime(beforeDrop: () -> Unit = {}) {
        tap("Journey")
        // Waits for the brick itself, because the planner fills in after the tab opens.
        until { compose.onAllNodes(savingMoneyBrick).fetchSemanticsNodes().isNotEmpty() }
        // Runs after the brick is on screen but before the drag, so a caller can change server
        // state the planner has already loaded.
        beforeDrop()
        val from = compose.onNode(savingMoneyBrick).fetchSemanticsNode().boundsInRoot.center
        // A substring match finds the lane header, whose text continues after the separator.
        val to = compose.onNode(hasText("PRIME ·", true)).fetchSemanticsNode().boundsInRoot.center
        // The press is held for a second, then a 10-pixel nudge starts the drag and the second
        // move covers the rest, so the pointer travels exactly to - from; for example, going from
        // x 100 to x 300 moves 10 and then 190.
        compose.onNode(savingMoneyBrick).performTouchInput { down(center); advanceEventTime(1_000); moveBy(Offset(10f, 0f)); moveBy(to - from - Offset(10f, 0f)); up() }
    }

    @Test
    fun aMoveTheServerRefusesPutsTheMilestoneBack() {
        signIn()
        // Selecting saving-money gives the planner a brick, and its instance id is what the
        // deletion below targets.
        val instance = runBlocking { CitizenJourneyApi.select("amara.okafor", "saving-money") }.selected.first { it.id == "saving-money" }.instanceId
        // Deleted elsewhere after the planner loaded it.
        dragSavingMoneyToPrime { runBlocking { CitizenJourneyApi.deleteMilestone("amara.okafor", "", "saving-money", instance) } }
        // The server's refusal of the move shows up as this message.
        waitFor("This milestone is not in your journey")
        // After the refusal the brick is still on the board.
        assertTrue(compose.onAllNodes(savingMoneyBrick).fetchSemanticsNodes().isNotEmpty())
    }

    @Test
    fun dragAMilestoneIntoTheNextLifePhase() {
        signIn()
        val instance = runBlocking {
            val moveOut = CitizenJourneyApi.select("amara.okafor", "move-out").selected.first { it.id == "move-out" }
            // Puts move-out into PRIME at order 0 first, so a milestone dropped there afterwards
            // lands behind it.
            CitizenJourneyApi.movePhase("amara.okafor", "move-out", moveOut.instanceId, "PRIME", 0)
            CitizenJourneyApi.select("amara.okafor", "saving-money").selected.first { it.id == "saving-money" }.instanceId
        }
        dragSavingMoneyToPrime()
        waitFor("PRIME")
        // Saved after the milestone already planned there.
        val saved = { records("journey_milestone").first { it.getString("citizen_milestone_id") == instance } }
        until { saved().optString("planned_phase") == "PRIME" }
        // Order 0 is already taken by move-out, so the dropped milestone gets 1.
        assertEquals(1, saved().getInt("phase_order"))
    }

    /** A fresh instance of milestone [id] for the preview account (marked done when [done]), opened from [foundation] on the Journey tab. */
    private fun openFresh(id: String, title: String, foundation: String, done: Boolean = true, setup: suspend (String) -> Unit = {}): String {
        // The preview account is used for these detail tests; each call selects a new instance, so
        // earlier instances of the same id do not interfere.
        signIn("preview", "000000")
        val instance = runBlocking {
            val m = CitizenJourneyApi.select("preview", id).selected.first { it.id == id }
            // Marking it COMPLETED with progress 100 is what makes the detail offer evidence
            // upload.
            if (done) CitizenJourneyApi.update("preview", id, m.instanceId, "COMPLETED", 100)
            // setup runs with the new instance id before any screen opens, letting a test prepare
            // server state for exactly that instance.
            setup(m.instanceId)
            m.instanceId
        }
        tap("Journey")
        tap(foundation)
        tap(title)
        return instance
    }
    /**
     * Returns null once the instance's record is gone, which the delete test relies on.
     */
    private fun stored(instance: String) = records("journey_milestone", "preview").firstOrNull { it.getString("citizen_milestone_id") == instance }

    @Test
    @Config(qualifiers = "w320dp-h1600dp")
    fun addEvidenceToADoneMilestoneAndSeeItsUpdate() {
        val instance = openFresh("first-job", "First job", "Source of income")
        tap("Upload Evidence")
        put("Note", "Contract signed")
        tap("Submit evidence")
        // The waiting-for-verification message shows that the milestone's status changed after
        // submission.
        reveal("First job is now waiting for verification.")
        waitFor("Review submission")
        // The note lands in the record's evidence object, and the first timeline entry records the
        // submission.
        assertEquals("Contract signed", stored(instance)!!.getJSONObject("evidence").getString("note"))
        assertEquals("Milestone submitted", stored(instance)!!.getJSONArray("timeline").getJSONObject(0).getString("title"))
    }

    @Test
    @Config(qualifiers = "w320dp-h1600dp")
    fun requestARevisionOfSubmittedEvidence() {
        // Evidence is submitted through the API in setup, so the detail opens in review and offers
        // a decision.
        val instance = openFresh("first-vehicle", "First vehicle", "Vehicle") { CitizenJourneyApi.submitMilestoneEvidence(it, "first-vehicle", "preview", "preview", "Registration", emptyList(), "") }
        tap("No decision")
        put("Reason", "Wrong plate")
        tap("Request revision")
        reveal("First vehicle needs updated evidence.")
        waitFor("Revision requested")
        assertEquals("REVISION_REQUESTED", stored(instance)!!.getString("review_state"))
    }

    @Test
    @Config(qualifiers = "w320dp-h1600dp")
    fun deleteAMilestoneFromItsDetail() {
        val instance = openFresh("job-interview", "Job interview", "Source of income", done = false)
        tap("Delete milestone")
        tap("Delete")
        waitFor("Job interview deleted")
        // After the delete is confirmed, the instance's record no longer exists.
        assertEquals(null, stored(instance))
    }

    @Test
    fun planAStartDateWithThePicker() {
        val instance = openFresh("saving-money", "Saving money", "Savings & pension", done = false)
        // DatePicker months count from zero, so month 2 is March; clicking the positive button
        // confirms the date the way a user tap would.
        tap("Start")
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(2027, 2, 15); getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        waitFor("Mar 15, 2027")
        // The date is stored in ISO form, while the screen shows it in its short display form.
        assertEquals("2027-03-15", stored(instance)!!.getString("planned_start_date"))
    }

    @Test
    fun onlyAMilestoneMarkedDoneAsksForEvidence() {
        openFresh("first-job", "First job", "Source of income", done = false)
        // A milestone not yet done shows as in progress and offers no upload.
        reveal("Milestone in progress")
        assertFalse(shows("Upload Evidence"))
        tap("Done")
        waitFor("First job completed")
        // Once Done completes the milestone, the upload control appears.
        reveal("Upload Evidence")
    }

    @Test
    @Config(qualifiers = "w320dp-h1600dp")
    fun evidenceTheServerNoLongerWaitsForShowsItsError() {
        val instance = openFresh("saving-money", "Saving money", "Savings & pension")
        tap("Upload Evidence")
        // Evidence goes in through the API after the upload form is open, so the form's own
        // submission finds the milestone no longer waiting.
        runBlocking { CitizenJourneyApi.submitMilestoneEvidence(instance, "saving-money", "preview", "preview", "Bank statement", emptyList(), "") }
        put("Note", "Statement again")
        tap("Submit evidence")
        reveal("This milestone is not waiting for evidence")
        // The refused submission leaves the first evidence note unchanged.
        assertEquals("Bank statement", stored(instance)!!.getJSONObject("evidence").getString("note"))
    }
}
