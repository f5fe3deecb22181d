/*
 * Walks the Health tile's screens for the health record, appointments, hospital acceptance,
 * insurance and bills, and private policies. Each test signs in as a seeded account and taps
 * through, then checks the saved state by reading that user's first record of a kind straight from
 * StubServer. One test turns StubServer.offline on around a load to see the failure text, then
 * turns it off and refreshes.
 */
package com.talsadex.app

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import com.talsadex.stubs.StubServer
import org.junit.Assert.assertEquals
import org.junit.Test

/** Issue 11: the health record, appointments, hospitals, insurance and bills, from sign-in through the Access tab. */
class HealthAreaTest : AppTest() {
    /**
     * Always reads the first record of the kind, so the test fails if the user has none.
     */
    private fun own(user: String, kind: String) = StubServer.records(user, kind)[0]

    private fun type(label: String, text: String) = field(label).performTextReplacement(text)

    /** Access → the "Health" service-domain tile → [row]. */
    private fun openHealth(user: String, pin: String, row: String = "Health") {
        signIn(user, pin)
        openTile("Health")
        // row defaults to the record itself; the insurance tests pass "Health Insurance" to go
        // straight there.
        tap(row)
    }

    @Test
    fun healthRecordShowsCareResultsAndMedicines() {
        openHealth("preview", "000000")
        waitFor("Your Health record")
        waitFor("Annual check")
        tap("Results"); waitFor("Complete blood count")
        tap("Medicines"); waitFor("500 mg · three times daily · 7 days")
    }

    @Test
    fun appointmentIsRequestedWithdrawnArrivedAndCancelled() {
        openHealth("jonas.berg", "135790")
        tap("Appointments"); tap("New appointment request")
        type("Date/Time", "2026-02-01 10:00")
        tap("Request")
        waitFor("Budget Appointment") // a request needs a reason: the dialog stays
        type("Reason", "Cough")
        tap("Request")
        waitFor("PENDING")
        val care = own("jonas.berg", "health_care")
        // The first request of the care record must keep the reason typed after the refused first
        // attempt.
        assertEquals("Cough", care.getJSONArray("requests").getJSONObject(0).getString("reason"))
        tap("Withdraw"); waitFor("WITHDRAWN")
        // The flow goes from withdrawing the request, to reporting arrival at Primary Care, to
        // cancelling, and each state label must appear in turn.
        tap("Report arrival · Primary Care"); waitFor("CHECKED IN")
        tap("Cancel"); waitFor("CANCELLED")
        assertEquals("CANCELLED", care.getJSONArray("appointments").getJSONObject(0).getString("appointment_state"))
    }

    @Test
    fun hospitalChooserPutsConfirmedFirstAndRequestsAcceptance() {
        openHealth("amara.okafor", "246810")
        tap("Hospitals")
        waitFor("Confirmed acceptance"); waitFor("Hospital confirmed")
        // The buttons stay disabled until the user's earlier requests have loaded too.
        val request = compose.onNode(hasText("Request hospital confirmation") and hasClickAction())
        // runCatching turns a failed enabled check into false, so waitUntil keeps polling for up
        // to 20 seconds until the button is enabled.
        compose.waitUntil(20_000) { runCatching { request.assertIsEnabled() }.isSuccess }
        tap("Request hospital confirmation"); waitFor("Awaiting hospital")
        // The intake row names the facility the request went to.
        assertEquals("FAC-1", own("amara.okafor", "hospital_intake").getString("facility_id"))
    }

    @Test
    fun coverageSplitsABillVerifiesACardAndEnrolsInTheStatePlan() {
        openHealth("amara.okafor", "246810", "Health Insurance")
        waitFor("UNINSURED")
        // Months past the 2-36 range are held to it. (First: the snackbars below would cover the bill.)
        tap("Split into monthly plan"); waitFor("Pay by installment"); type("Installment months", "99"); tap("Create")
        waitFor("Installment active · 36 months")
        assertEquals(36, own("amara.okafor", "health_insurance").getJSONArray("installments").getJSONObject(0).getInt("term_months"))
        tap("Verify private")
        waitFor("Private-insurance verification submitted.")
        assertEquals("PENDING_VERIFICATION", own("amara.okafor", "health_card").getString("status"))
        tap("Enroll in State plan"); waitFor("STATE INSURED")
        assertEquals("STATE_INSURED", own("amara.okafor", "health_insurance").getJSONObject("coverage").getString("coverage_state"))
    }

    @Test
    fun privatePolicyIsSubmittedForVerification() {
        openHealth("jonas.berg", "135790", "Health Insurance")
        tap("Add policy")
        compose.onNode(hasText("Verify") and hasClickAction()).assertIsNotEnabled() // number and start are required
        type("Policy number", "LC-778"); type("Coverage start YYYY-MM-DD", "2026-01-01")
        tap("Verify")
        waitFor("Private policy submitted for verification")
        // Only the number and start date are typed; the plan name is read from the stored policy.
        assertEquals("LifeCare Gold", own("jonas.berg", "health_insurance").getJSONArray("policies").getJSONObject(0).getString("plan_name"))
    }

    @Test
    fun hospitalsShowTheServersFailure() {
        openHealth("preview", "000000")
        StubServer.offline = true
        try {
            tap("Hospitals")
            // While offline, the chooser shows this text and no hospital.
            waitFor("No hospitals have published a verified price yet. TALSADEX will not guess a price or acceptance.")
        } finally { StubServer.offline = false }
        compose.onAllNodes(hasContentDescription("Refresh")).onLast().performClick() // the chooser's own
        // Once the server is back, the chooser's Refresh loads the list.
        waitFor("San Lazaro Hospital")
    }
}
