/*
 * Covers property, residency, family, pets, pet eligibility and waste requests, reaching each
 * through the Journey tab or an Access tile as a user would. Screens are waited on by their text,
 * forms are filled by label, and each action is checked against the user's stored records in
 * StubServer. Date pickers are Android dialogs, driven through Robolectric's latest-dialog shadow.
 * Some tests run on a phone-sized screen so that a dialog settles.
 */
package com.talsadex.app

import android.app.DatePickerDialog
import android.content.DialogInterface
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.espresso.Espresso
import com.talsadex.stubs.StubServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** Issue 12: property, residency, family and pets, from sign-in through the taps a user makes. */
@Config(qualifiers = "w400dp-h2400dp")
class HomeAreaTest : AppTest() {
    /**
     * Returns all records of the kind; callers take [0] for the seeded one or last() for the
     * newest.
     */
    private fun record(user: String, kind: String) = StubServer.records(user, kind)

    private fun type(label: String, text: String) = field(label).performTextReplacement(text)

    /**
     * Takes the first clickable node with the text, so a label with the same words is passed over.
     */
    private fun button(text: String) = compose.onAllNodes(hasText(text) and hasClickAction()).onFirst()

    /** Journey → the "Residence" life requirement opens the signed-in account's own residence record, at [address]. */
    private fun openResidence(address: String = "31 Bonifacio Avenue") {
        tap("Journey"); tap("Residence")
        // Waiting on the address confirms which account's residence opened; openPets passes a
        // different one.
        waitFor(address)
    }

    /** The residence's household → children, grandchildren & pets → the Pets tab. */
    private fun openPets() {
        openResidence("14 Mabini Street, Unit 7")
        tap("Household"); tap("Children, grandchildren & pets")
        tap("Pets"); waitFor("Bantay")
    }

    @Test
    fun propertyRecordOpensItsProfileAndTenancyService() {
        signIn("jonas.berg", "135790")
        openResidence()
        waitFor("Real property tax due")
        tap("Ownership & tenure"); waitFor("TCT-0061873")
        tap("Open ownership and compliance")
        waitFor("Property PROP-4100")
        tap("Owners"); waitFor("FEE_SIMPLE")
        // Back returns from the property profile to the residence before the tenancy service is
        // tapped.
        Espresso.pressBack(); compose.waitForIdle()
        tap("Register tenancy or lease")
        waitFor("Register, renew or amend a tenancy")
        tap("Start service"); waitFor("Case created")
        // The newest case is the one the Start service tap just created.
        val case = record("jonas.berg", "case").last()
        assertEquals("SVC-TEN-01", case.getString("service_id"))
        tap("Access"); tap("View Cases")
        // The Cases list names the new case by its id and desk.
        waitFor("${case.getString("case_id")} · State service desk")
    }

    @Test
    fun residenceShowsTheServersFailureAndLoadsOnRefresh() {
        signIn("jonas.berg", "135790")
        tap("Journey"); waitFor("Residence")
        StubServer.offline = true
        try {
            tap("Residence")
            // While offline, the residence shows its failure state with a Refresh action.
            waitFor("Refresh")
        } finally { StubServer.offline = false }
        tap("Refresh")
        waitFor("31 Bonifacio Avenue")
        // Property services list the domain's services, with the residence record above them.
        tap("Property services"); waitFor("Report a housing repair")
        tap("Residence"); waitFor("31 Bonifacio Avenue")
    }

    @Test
    fun residencyLedgerRecordsAStayAndCountsItsMonths() {
        signIn("preview", "000000")
        tap("Access"); tap("Residency")
        waitFor("0 / 120 months consumed.")
        tap("Record stay")
        type("Search town or city", "Man")
        tap("Manila, Metro Manila")
        // Taps the date field, then sets the newest DatePickerDialog to 1 January of the given
        // year (month 0 is January) and confirms it with the positive button.
        fun pick(label: String, year: Int) {
            tap(label)
            (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(year, 0, 1) }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            compose.waitForIdle()
        }
        pick("Stay started", 2024)
        pick("Stay ended (leave empty for days until today)", 2025)
        tap("Register locality stay")
        waitFor("Locality stay registered.")
        // One year from 1 January 2024 to 1 January 2025 uses 12 of the 120 months, which leaves
        // 108.0.
        waitFor("108.0 months remaining", substring = true)
        // The stored locality name holds the town alone, without the region that the list shows.
        assertEquals("Manila", record("preview", "residency_stay")[0].getString("locality_name"))
    }

    @Test
    fun familyPaysSupportAddsARecordAndChoosesACandidate() {
        signIn("jonas.berg", "135790")
        openResidence()
        tap("Household"); tap("Children, grandchildren & pets")
        waitFor("Lina")
        // Reads the family record afresh on each call and finds a dependant by name, or null, so
        // polling sees the server's latest state.
        fun dependant(name: String) = record("jonas.berg", "family")[0].getJSONArray("dependants").let { all -> (0 until all.length()).map(all::getJSONObject).firstOrNull { it.getString("name") == name } }
        val due = java.time.LocalDate.parse(dependant("Lina")!!.getString("nextDueAt"))
        tap("Pay support"); waitFor("Payment completed")
        // Paying support moves the next due date on by exactly one month from the date read before
        // the payment.
        assertEquals(due.plusMonths(1).toString(), dependant("Lina")!!.getString("nextDueAt"))

        // Save stays disabled until a name is typed.
        button("Save").assertIsNotEnabled()
        val name = "Mika ${System.nanoTime() % 100000}"
        type("Name", name); tap("Save")
        compose.waitUntil(20_000) { dependant(name) != null }
        waitFor("Family record added") // the app has its answer too

        // Sponsor shows no candidates, while the Adoptive list offers one, and choosing it moves
        // Paolo into adoption review.
        tap("Sponsor"); waitFor("No State-authorized sponsorship candidates", substring = true)
        tap("Adoptive"); tap("Choose")
        waitFor("Adoption review opened")
        assertEquals("ADOPTION_REVIEW", dependant("Paolo")!!.getString("state"))

        tap("Grandchildren"); waitFor("Grandchildren are not unlocked", substring = true)
    }

    @Test @Config(qualifiers = "w320dp-h891dp") // a dialog settles on a phone-sized screen
    fun petEligibilityIsRequestedFromTheAnimalsDomain() {
        signIn("preview", "000000")
        openTile("Animals"); tap("Pets")
        tap("Eligibility"); tap("Request eligibility")
        button("Submit for review").assertIsNotEnabled() // a species is required
        type("Species", "Rabbit")
        type("Monthly income", "20000")
        type("Expected monthly cost of this pet", "1500")
        tap("Submit for review")
        waitFor("Rabbit · PENDING_REVIEW")
        // The income and cost typed here are stored with a financial state of SUFFICIENT.
        assertEquals("SUFFICIENT", record("preview", "pet_eligibility")[0].getString("financial_state"))
    }

    @Test @Config(qualifiers = "w320dp-h891dp") // a dialog settles on a phone-sized screen
    fun wasteRequestIsSubmittedInTheServiceArea() {
        signIn("preview", "000000")
        openTile("Environment"); tap("Waste")
        waitFor("Household waste")
        tap("Create")
        type("Report subject", "Old sofa")
        type("Service address / location", "14 Mabini Street")
        type("Description and safety/access notes", "At the gate")
        button("Submit").assertIsNotEnabled() // no service area chosen yet
        tap("Select your service area"); tap("Barangay 12")
        tap("Submit")
        waitFor("submitted.", substring = true)
        waitFor("Old sofa"); waitFor("SUBMITTED · Received")
        // The chosen area "Barangay 12" is stored by its id.
        assertEquals("BRGY-12", record("preview", "waste_case")[0].getString("jurisdiction_id"))
    }

    @Test
    fun petsOpenTheirServices() {
        signIn()
        openPets()
        tap("Register")
        waitFor("Registration and custodianship")
        tap("Start service"); waitFor("Case created")
        assertEquals("SVC-ANI-01", record("amara.okafor", "case").last().getString("service_id"))
        Espresso.pressBack(); compose.waitForIdle()
        // openPets starts again from Journey, so it works wherever Back has left the app.
        openPets(); tap("Found")
        waitFor("Report a found animal")
    }
}
