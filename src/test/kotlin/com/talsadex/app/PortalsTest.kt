/*
 * Drives each domain portal through Compose UI tests under Robolectric, then checks what the
 * screen shows against what the stub server and the app's shared preferences hold. Each test signs
 * in, opens a portal tile and waits for a seeded headline before acting. The private helpers type
 * into labelled fields, press the last enabled matching button or pick a radio button by its
 * position in the tree. Results are read back from StubServer records and preferences files, so
 * each UI step must settle before an assertion reads them.
 */
package com.talsadex.app

import android.content.Context
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.talsadex.stubs.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.annotation.Config

/** Issue 16: the domain portals, opened from the Access tab's service tiles (the business page from Home's search). */
// Tall, so each portal's lists show whole; 320dp wide, so the dialogs let Compose go idle.
@Config(qualifiers = "w320dp-h2400dp")
class PortalsTest : AppTest() {
    /**
     * Signs in with the inherited defaults, then waits on a substring of the portal's seeded
     * content so later taps find a loaded screen.
     */
    private fun portal(tile: String, shown: String) { signIn(); openTile(tile); waitFor(shown, substring = true) }
    /**
     * Appends to the first node that both accepts text and contains the label. A field that
     * already holds text gets the new text added to its end, so it is not replaced.
     */
    private fun type(label: String, value: String) { waitFor(label, substring = true); compose.onAllNodes(hasSetTextAction() and hasText(label, substring = true)).onFirst().performTextInput(value); compose.waitForIdle() }
    /**
     * A tab and a button can share one text, as "Verify" does. Taking the last enabled, clickable
     * match picks the one drawn later in the tree, which here is the form's button.
     */
    private fun tapEnabled(text: String) { waitFor(text); compose.onAllNodes(hasText(text) and hasClickAction() and isEnabled()).onLast().performClick(); compose.waitForIdle() }
    /**
     * The index counts every radio-role node in tree order across the whole screen, so adding or
     * removing a radio above it shifts which option is picked.
     */
    private fun radio(index: Int) { compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.RadioButton))[index].performClick(); compose.waitForIdle() }
    /**
     * Always reads the records of one fixed stub account, whichever user the test signed in as.
     */
    private fun records(kind: String) = StubServer.records("amara.okafor", kind)
    /**
     * Opens the same named preferences file the app writes, so a test can seed a value before the
     * UI runs or read the receipt back afterwards.
     */
    private fun prefs(name: String) = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences(name, Context.MODE_PRIVATE)

    // Jonas sees his own learner record, not Amara's; the enrol button files a school enrollment case.
    @Test fun myEducationAssignmentIsSubmittedAndEnrollmentFilesACase() {
        // The learner number and the signed-in user's own name must both show before the check
        // that the other user's name is absent.
        signIn("jonas.berg", "135790"); openTile("Education"); waitFor("LRN-30762"); waitFor("Jonas Berg")
        assertFalse(shows("Amara Okafor"))
        tap("Classes"); waitFor("Diesel engine diagnostics"); waitFor("Brake and air systems")
        tap("Learning"); tap("Injector fault log")
        field("Your response").performTextReplacement("Injector 3 leaks back at idle"); tap("Submit")
        waitFor("SUBMITTED")
        // The newest submission must point at the assignment that was just answered.
        assertEquals("ASG-412", records("assignment_submission", "jonas.berg").last().getString("assignment_id"))
        // The screen's own Home tab comes before the app's in the tree.
        tap("Home"); tap("School enrollment")
        tap("Start service"); waitFor("Case created")
        val case = records("case", "jonas.berg").last()
        assertEquals("SVC-031", case.getString("service_id"))
        // Each case row reads as "<case_id> · State service desk". The id comes from the record
        // the server stored, so the row must match that case.
        tap("Access"); tap("View Cases"); waitFor("${case.getString("case_id")} · State service desk")
    }

    @Test fun foodWaterVerifyReportAndTrack() {
        portal("Consumption", "Boil-water advisory")
        // The product code is typed into the "Code or phone" field, and the form's enabled Verify
        // button sends it; the seeded product reports as recalled.
        tap("Verify"); type("Code or phone", "4800016644931"); tapEnabled("Verify")
        waitFor("RECALLED", substring = true)
        tap("Report"); type("Title", "Sour milk"); type("Description", "Sold past its date"); tap("Submit report")
        waitFor("Receipt FOOD-", substring = true)
        val receipt = records("foodwater_report").last().getString("receipt")
        // The receipt the server issued must equal the one saved under "receipt". The empty
        // default makes a missing key fail instead of throwing.
        assertEquals(receipt, prefs("talsadex_foodwater").getString("receipt", ""))
        tap("Profile"); tap("Check status")
        waitFor("Sour milk", substring = true); waitFor("SUBMITTED", substring = true)
    }

    // The page line changes before the page's products come, so each step waits for a product of its page.
    @Test fun consumptionCataloguePages() {
        portal("Consumption", "Boil-water advisory")
        tap("Catalog"); waitFor("90 products · page 1")
        // The last scrollable node is the catalogue list.
        val list = compose.onAllNodes(hasScrollToIndexAction()).onLast()
        // Retries the scroll until a node with that text exists in the list or 20 seconds pass. A
        // failed scroll, before the page's products arrive, just counts as not yet.
        fun showProduct(name: String) = compose.waitUntil(20_000) { runCatching { list.performScrollToNode(hasText(name)) }.isSuccess }
        // "SaveMore item 40" shows on page 1. Page 2 is confirmed only by items that page 1 is not
        // waited on for, here item 41 and a Gaisano item.
        showProduct("SaveMore item 40"); tap("Next")
        showProduct("SaveMore item 41"); showProduct("Gaisano item 35"); tap("Previous")
        showProduct("SaveMore item 1"); list.performScrollToNode(hasText("Previous"))
        // Back on page 1, Previous must be disabled; the scroll just before this brings it into
        // the tree.
        compose.onAllNodes(hasText("Previous")).onFirst().assertIsNotEnabled()
    }

    @Test fun essentialsVerifyReportIsEmergencyOrCaseAndReceiptLinksRecalls() {
        portal("Personal Essentials", "Baby lotion recall")
        // The result line pairs the code with its category, here "PCC-64 · FOOTWEAR".
        tap("Verify"); type("Search", "PCC-64"); tapEnabled("Verify product"); waitFor("PCC-64 · FOOTWEAR", substring = true)
        tap("Report")
        // The third radio in tree order picks the kind for a plain report, which returns an
        // "ESSE-" reference.
        type("Describe clearly", "The strap broke on day one"); radio(2); tap("Submit report")
        waitFor("Report submitted. ESSE-", substring = true)
        // The sixth radio picks a kind whose report answers with an emergency safeguard instead of
        // a reference.
        radio(5); type("Describe clearly", "A rash on both arms"); tap("Submit report")
        waitFor("Emergency safeguard: Call Poison Information", substring = true)
        tap("Profile"); type("Receipt, shop invoice", "RCPT-2001"); tap("Link purchase")
        waitFor("Matching recalls", substring = true); waitFor("PE-77", substring = true)
        // Typing "X" appends to the receipt still in the field, so the lookup is for "RCPT-2001X",
        // which has no purchase.
        type("Receipt, shop invoice", "X"); tap("Link purchase"); waitFor("No purchase with receipt RCPT-2001X", substring = true)
    }

    @Test fun socialAffairsWorkspaceIsTheCallersOwn() {
        signIn("jonas.berg", "135790"); openTile("Social Affairs"); waitFor("Protection · family", substring = true)
        tap("Cases"); waitFor("SA-6107", substring = true)
        assertFalse(shows("SA-5520", substring = true))
    }

    @Test fun environmentReportIsTrackedByTheReportersReceipt() {
        // Seeds a stored receipt before the portal opens. The Profile tab then loads that
        // reporter, not one created by the report below.
        prefs("talsadex_environment").edit().putString("receipt", "REPORTER-7").commit()
        portal("Environment", "Environment · animals")
        tap("Report"); type("Location or place ID", "Mangrove park"); type("Description", "Oil sheen on the water"); type("Attestation", "I saw it")
        tap("Submit environmental report"); waitFor("Report submitted automatically.")
        assertEquals("Mangrove park", records("environment_report").last().getString("location"))
        tap("Profile"); tap("Load profile")
        waitFor("Anonymous reporter"); waitFor("Trust: 60")
    }

    // A first report, with no receipt stored yet, keeps the receipt the server gives for the Profile tab.
    @Test fun firstEnvironmentReportKeepsTheServersReceipt() {
        portal("Environment", "Environment · animals")
        tap("Report"); type("Location or place ID", "Mangrove park"); type("Description", "Oil sheen on the water"); type("Attestation", "I saw it")
        tap("Submit environmental report"); waitFor("Report submitted automatically.")
        // With nothing stored beforehand, the portal saves the receipt from the server's record.
        assertEquals(records("environment_report").last().getString("receipt"), prefs("talsadex_environment").getString("receipt", ""))
        tap("Profile"); tap("Load profile"); waitFor("Trust: 60")
    }

    @Test fun developmentReportIsTrackedByItsReceipt() {
        portal("Development", "Coastal road widening")
        tap("Report"); type("Infrastructure title", "Pothole on Mango Ave"); type("Public description", "Deep hole in the left lane")
        tap("Submit public report"); waitFor("Reference: DEVE-", substring = true)
        tap("Check status"); waitFor("Pothole on Mango Ave · SUBMITTED", substring = true)
        assertEquals("POTHOLE", records("development_report").last().getString("report_type"))
    }

    // A road work with no end date or place reads as an em dash, and is not on the map.
    @Test fun developmentFieldsTheServerLeavesNullShowAsDashes() {
        portal("Development", "Coastal road widening")
        tap("Road Works"); waitFor("Colon St · 2026-04-01 to —"); assertFalse(shows("null"))
        tap("Map"); waitFor("Lane closure, Osmeña Blvd"); assertFalse(shows("Drainage repair, Colon St") || shows("null", substring = true))
    }

    // A report submitted just before leaving the Report tab keeps its receipt.
    @Test fun developmentReceiptIsSavedWhenTheReportTabIsLeft() {
        portal("Development", "Coastal road widening")
        tap("Report"); type("Infrastructure title", "Pothole on Mango Ave"); type("Public description", "Deep hole in the left lane")
        // Takes the raw OnClick actions of the submit button and the Overview tab, so both can run
        // in one UI-thread turn.
        val (submit, overview) = listOf("Submit public report", "Overview").map { compose.onAllNodes(hasText(it) and hasClickAction()).onFirst().fetchSemanticsNode().config[SemanticsActions.OnClick].action!! }
        // The tab is left right after submitting, before the server's answer comes back.
        compose.runOnUiThread { submit(); overview() }
        // A timeout here is ignored, so the waitFor that follows decides whether the test passes.
        runCatching { compose.waitUntil(20_000) { records("development_report").isNotEmpty() && prefs("talsadex_development").contains("receipt") } }
        tap("Report"); waitFor("Saved receipt: DEVE-", substring = true)
    }

    @Test fun unknownReceiptsShowTheServersError() {
        portal("Development", "Coastal road widening")
        // An unknown receipt must show the server's own error text, first in the Development
        // portal and then in the Environment profile.
        tap("Report"); type("Report id", "DEVE-404"); tap("Check status"); waitFor("No report with receipt DEVE-404")
        tap("Access"); tap("Environment"); waitFor("Environment · animals", substring = true)
        tap("Profile"); type("Receipt / profile code", "NOPE"); tap("Load profile"); waitFor("No reporter with receipt NOPE")
    }

    @Test fun entertainmentSelfExclusionAndLimits() {
        portal("Entertainment", "Sinulog street concert")
        tap("Activity"); waitFor("No exclusions")
        tap("Self-exclude"); field("Days").performTextReplacement("90"); tap("Save"); waitFor("90 days")
        // A limit of 0 is rejected with a message, and nothing is saved for it.
        tap("Set limit"); field("Amount").performTextReplacement("0"); tap("Save"); waitFor("Enter a positive number")
        tap("Time"); field("Minutes").performTextReplacement("45"); tap("Save"); waitFor("45 minutes")
        // The newest limit record is the time limit just saved.
        assertEquals("Time limit", records("ent_limit").last().getString("title"))
    }

    @Test fun communicationsCaseIsCheckedByItsId() {
        portal("Communications", "Recorded unresolved outages")
        tap("Report")
        type("City/region", "Mandaue"); type("Details", "too short")
        // With details of "too short", the submit button stays disabled.
        compose.onAllNodes(hasText("Submit authoritative case")).onFirst().assertIsNotEnabled()
        // Appending more text makes the details long enough for the button to enable.
        type("Details", " - no signal at all"); tap("Submit authoritative case")
        waitFor("State Case_ID: COMM-", substring = true)
        // The status check shows the stored case as raw JSON, so the region shows as a quoted key
        // and value.
        tap("History"); tap("Check status"); waitFor("\"region\":\"Mandaue\"", substring = true)
    }

    @Test fun procurementSummary() {
        portal("Procurement", "School desks supply")
        tap("Awards"); waitFor("No published awards", substring = true)
    }

    @Test fun businessPublicPageFromSearch() {
        // Searches through the field's own search key: the "Search" tab and button share one text.
        signIn(); tap("Search")
        // The inherited search helper enters the query in the field.
        search("kape")
        waitFor("Businesses"); tap("Kape Ni Lola")
        waitFor("Lola Coffee Trading Corp.", substring = true); waitFor("FOOD_SERVICE", substring = true)
    }
}
