package com.talsadex.app

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.talsadex.stubs.StubServer
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Issue 11: the health record, appointments, hospitals and insurance, driven as a user taps them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class HealthAreaTest {
    @get:Rule val compose = createComposeRule()
    private val actions = mutableListOf<String>()

    private fun signIn(username: String, pin: String) {
        StubServer.ensureStarted()
        CitizenAccountSession.init(RuntimeEnvironment.getApplication())
        check(runBlocking { CitizenAccountSession.signIn(username, pin) } == null)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun until(condition: () -> Boolean) = try { compose.waitUntil(5_000, condition) } catch (e: Throwable) {
        println("DEBUG-TREE " + compose.onAllNodes(hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes()
            .joinToString(" | ") { it.config.getOrElseNullable(SemanticsProperties.Text) { null }.toString() }); throw e
    }

    private fun text(value: String): SemanticsNodeInteraction {
        until { compose.onAllNodesWithText(value, substring = true).fetchSemanticsNodes().isNotEmpty() }
        return compose.onAllNodesWithText(value, substring = true)[0]
    }

    private fun own(user: String, kind: String): JSONObject = StubServer.records(user, kind)[0]

    @Test
    fun healthRecordShowsCareResultsAndMedicines() {
        signIn("preview", "000000")
        compose.setContent { CitizenHealthScreen { actions += it } }
        text("Your Health record")
        text("Annual check")
        compose.onNodeWithText("Results").performClick()
        text("Complete blood count")
        compose.onNodeWithText("Medicines").performClick()
        text("500 mg · three times daily · 7 days")
    }

    @Test
    fun appointmentIsRequestedWithdrawnArrivedAndCancelled() {
        signIn("jonas.berg", "135790")
        compose.setContent { CitizenHealthScreen { actions += it } }
        text("Book").performClick()
        compose.onNodeWithText("Date/Time").performTextInput("2026-02-01 10:00")
        compose.onNodeWithText("Reason").performTextInput("Cough")
        compose.onNodeWithText("Request").performClick()
        compose.onNodeWithText("Appointments").performClick()
        text("Withdraw").performClick()
        until { own("jonas.berg", "health_care").getJSONArray("requests").getJSONObject(0).getString("request_state") == "WITHDRAWN" }
        text("Report arrival · Primary Care").performClick()
        text("CHECKED IN")
        text("Cancel").performClick()
        text("CANCELLED")
        assertEquals("CANCELLED", own("jonas.berg", "health_care").getJSONArray("appointments").getJSONObject(0).getString("appointment_state"))
    }

    @Test
    fun hospitalChooserPutsConfirmedFirstAndRequestsAcceptance() {
        signIn("amara.okafor", "246810")
        compose.setContent { CitizenHealthScreen { actions += it } }
        text("Hospitals").performClick()
        text("Confirmed acceptance")
        text("Hospital confirmed")
        text("Request hospital confirmation").performClick()
        text("Awaiting hospital")
        assertEquals("FAC-1", own("amara.okafor", "hospital_intake").getString("facility_id"))
    }

    @Test
    fun coverageEnrolsVerifiesAndSplitsABillIntoInstallments() {
        signIn("amara.okafor", "246810")
        compose.setContent { CitizenHealthInsuranceScreen { actions += it } }
        text("UNINSURED")
        text("Verify private").performClick()
        until { "Private-insurance verification submitted." in actions }
        text("Split into monthly plan").performClick()
        compose.onNodeWithText("Installment months").performTextClearance()
        compose.onNodeWithText("Installment months").performTextInput("99")
        compose.onNodeWithText("Create").performClick()
        // Terms are held to 2..36 months before they are sent.
        text("Installment active · 36 months")
        text("Enroll in State plan").performClick()
        text("STATE INSURED")
        assertEquals("STATE_INSURED", own("amara.okafor", "health_insurance").getJSONObject("coverage").getString("coverage_state"))
    }
}
