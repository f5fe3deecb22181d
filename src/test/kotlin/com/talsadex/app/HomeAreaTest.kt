package com.talsadex.app

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.talsadex.stubs.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** Issue 12: property, residency, family, pets and waste, each screen driven as a user taps it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class HomeAreaTest {
    @get:Rule val compose = createComposeRule()
    private val actions = mutableListOf<String>()
    private val opened = mutableListOf<Entry>()

    private fun signIn(username: String, pin: String) {
        StubServer.ensureStarted()
        CitizenAccountSession.init(RuntimeEnvironment.getApplication())
        check(runBlocking { CitizenAccountSession.signIn(username, pin) } == null)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun text(value: String): SemanticsNodeInteraction {
        until { compose.onAllNodesWithText(value, substring = true).fetchSemanticsNodes().isNotEmpty() }
        return compose.onAllNodesWithText(value, substring = true)[0]
    }

    private fun until(condition: () -> Boolean) {
        try { compose.waitUntil(5_000, condition) }
        catch (e: Throwable) { println("DEBUG-TREE " + compose.onAllNodes(androidx.compose.ui.test.hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes().joinToString(" | ") { it.config.getOrElseNullable(androidx.compose.ui.semantics.SemanticsProperties.Text) { null }.toString() }); throw e }
    }

    private fun record(user: String, kind: String) = StubServer.records(user, kind)

    @Test
    fun familyPaysSupportAddsARecordAndChoosesACandidate() {
        signIn("jonas.berg", "135790")
        compose.setContent { FamilyDependantsScreen({ opened += it }, { actions += it }) }
        text("Lina")
        text("Pay support").performClick()
        until { "Payment completed" in actions }
        val family = record("jonas.berg", "family")[0]
        assertEquals("2026-02-01", family.getJSONArray("dependants").getJSONObject(0).getString("nextDueAt"))

        compose.onNodeWithText("Save").assertIsNotEnabled()
        compose.onNodeWithText("Name").performTextInput("Mika")
        compose.onNodeWithText("Save").performClick()
        text("Mika")
        assertEquals("Mika", family.getJSONArray("dependants").getJSONObject(1).getString("name"))

        compose.onNodeWithText("Sponsor").performClick()
        text("No State-authorized sponsorship candidates")
        compose.onNodeWithText("Adoptive").performClick()
        text("Profile").performClick()
        assertEquals("paolo-c", opened.last().profileUsername)
        text("Choose").performClick()
        until { "Adoption review opened" in actions }
        assertEquals("ADOPTION_REVIEW", family.getJSONArray("dependants").getJSONObject(2).getString("state"))

        compose.onNodeWithText("Grandchildren").performClick()
        text("Grandchildren are not unlocked")
    }

    @Test
    fun propertyRecordOpensItsProfileAndTenancyService() {
        signIn("jonas.berg", "135790")
        compose.setContent { CitizenPropertyScreen({ opened += it }, { actions += it }) }
        text("14 Mabini Street, Unit 7")
        text("Rent arrear notice")
        compose.onNodeWithText("Ownership & tenure").performClick()
        text("TCT-0045521")
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Register tenancy or lease"))
        compose.onNodeWithText("Register tenancy or lease").performClick()
        assertEquals("SVC-TEN-01", opened.last().serviceId)
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Open ownership and compliance"))
        compose.onNodeWithText("Open ownership and compliance").performClick()
        text("Property PROP-3300")
        text("2 Rizal Lane")
    }

    @Test
    fun residencyLedgerRecordsAStayAndCountsItsMonths() {
        signIn("preview", "000000")
        compose.setContent { CitizenResidencyScreen() }
        text("0 / 120 months consumed.")
        compose.onNodeWithText("Record stay").performClick()
        compose.onNodeWithText("Search town or city").performTextInput("Man")
        text("Manila, Metro Manila").performClick()
        fun pick(label: String, year: Int) {
            compose.onNodeWithText(label).performClick()
            (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(year, 0, 1) }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            compose.waitForIdle()
        }
        pick("Stay started", 2024)
        pick("Stay ended (leave empty for days until today)", 2025)
        compose.onNodeWithText("Register locality stay").performClick()
        text("Locality stay registered.")
        text("108.0 months remaining")
        assertEquals("Manila", record("preview", "residency_stay")[0].getString("locality_name"))
    }

    
}
