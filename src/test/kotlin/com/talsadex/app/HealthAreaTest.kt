package com.talsadex.app

import android.os.Looper
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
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

/**
 * Issues 11 and 12: the screens no tap of the running app reaches yet, composed as the root will
 * show them: Health (the Access tile "Health" opens the domain's service list) and Waste (inside
 * the Environment portal, whose nested lists the detail item does not bound yet). An AlertDialog holding text fields never lets Robolectric go
 * idle, so the jobs behind one (booking, installments, a waste request) are not driven here.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class HealthAreaTest {
    @get:Rule val compose = createComposeRule()
    private val actions = mutableListOf<String>()

    private fun show(user: String, pin: String, before: suspend () -> Unit = {}, screen: @Composable () -> Unit) {
        StubServer.ensureStarted()
        CitizenAccountSession.init(RuntimeEnvironment.getApplication())
        check(runBlocking { CitizenAccountSession.signIn(user, pin) } == null)
        runBlocking { before() }
        shadowOf(Looper.getMainLooper()).idle()
        compose.setContent(screen)
    }

    private fun until(condition: () -> Boolean) = compose.waitUntil(20_000, condition)

    private fun text(value: String) = until { compose.onAllNodesWithText(value, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun tap(label: String) {
        text(label)
        compose.onAllNodes(hasText(label) and hasClickAction()).onFirst().performClick()
        compose.waitForIdle()
    }

    private fun field(label: String): SemanticsNodeInteraction = compose.onNode(hasSetTextAction() and hasText(label))

    private fun own(user: String, kind: String) = StubServer.records(user, kind)[0]

    @Test
    fun healthRecordShowsCareResultsAndMedicines() {
        show("preview", "000000") { CitizenHealthScreen { actions += it } }
        text("Your Health record")
        text("Annual check")
        tap("Results"); text("Complete blood count")
        tap("Medicines"); text("500 mg · three times daily · 7 days")
    }

    @Test
    fun appointmentIsWithdrawnArrivedAndCancelled() {
        // The booking dialog (an AlertDialog holding text fields) never idles under Robolectric, so the request is sent here.
        show("jonas.berg", "135790", { CitizenStateApi.bookHealthAppointment("jonas.berg", "FAC-1", "Primary Care", "CONSULTATION", "2026-02-01 10:00", "Cough") }) {
            CitizenHealthScreen { actions += it }
        }
        tap("Appointments")
        tap("Withdraw")
        until { own("jonas.berg", "health_care").getJSONArray("requests").getJSONObject(0).getString("request_state") == "WITHDRAWN" }
        tap("Report arrival · Primary Care"); text("CHECKED IN")
        tap("Cancel"); text("CANCELLED")
        assertEquals("CANCELLED", own("jonas.berg", "health_care").getJSONArray("appointments").getJSONObject(0).getString("appointment_state"))
    }

    @Test
    fun coverageVerifiesACardAndEnrolsInTheStatePlan() {
        show("amara.okafor", "246810") { CitizenHealthInsuranceScreen { actions += it } }
        text("UNINSURED")
        tap("Verify private")
        until { "Private-insurance verification submitted." in actions }
        assertEquals("PENDING_VERIFICATION", own("amara.okafor", "health_card").getString("status"))
        tap("Enroll in State plan"); text("STATE INSURED")
        assertEquals("STATE_INSURED", own("amara.okafor", "health_insurance").getJSONObject("coverage").getString("coverage_state"))
    }

    @Test
    fun wasteListsItsServicesAndScheduledPickups() {
        show("amara.okafor", "246810") { CitizenWasteScreen() }
        text("Bulky item pickup")
        text("Household waste")
    }
}
