/*
 * Drives the app's reporting screens through the Compose test rule, then reads the records
 * StubServer stored to confirm what each submission wrote. Most tests begin with reportActivity,
 * which signs in, opens Report Activity and, unless told not to, picks the Philippines as
 * jurisdiction. Offence lookups go through pickOffense, and verifyFace runs the five-pose scan
 * before submitting. Steps by the other citizen run inside asJonas, which signs that account in,
 * calls the API directly, then restores or clears the session. Free-text values carry tag so each
 * assertion can pick this run's one record out of everything stored.
 */
package com.talsadex.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isNotEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import com.talsadex.stubs.StubServer
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// Report Activity (with its Punctuality and Debt dispute buttons), Disputes and Lost & Found open
// from the Access tab; Crowdsource and Integrity Reports from the Participate tab. The other
// party's steps go straight to the server, as that party's own app would send them.
class ReportingTest : AppTest() {
    /**
     * The last five decimal digits of System.nanoTime, taken once per test instance. A nanoTime
     * ending in 4212345 gives 12345, so the description reads "...at 8am 12345". A single lookup
     * on that text then cannot match records that other tests or runs left on the server.
     */
    private val tag = System.nanoTime() % 100000

    /** Runs [block] as Jonas, then hands the session back to Amara when she is using the app. */
    private fun asJonas(amaraSignedIn: Boolean = false, block: suspend () -> Unit) {
        // The server must be running and the session bound to the application before signIn can
        // reach it.
        StubServer.ensureStarted()
        CitizenAccountSession.init(RuntimeEnvironment.getApplication())
        // Sign-in, block and optional return to the original user share one runBlocking, so the
        // original session is back before control returns to the test.
        runBlocking { CitizenAccountSession.signIn("jonas.berg", "135790"); block(); if (amaraSignedIn) CitizenAccountSession.signIn("amara.okafor", "246810") }
        // Drains work that the session changes posted to the main looper, so the UI has seen them
        // before the next step.
        shadowOf(Looper.getMainLooper()).idle()
        // With nobody else using the app, the session is cleared rather than left signed in as the
        // other account.
        if (!amaraSignedIn) CitizenAccountSession.signOut()
    }

    private fun reportActivity(country: Boolean = true) {
        signIn()
        press("Access", "Report Activity")
        // Typing part of the name narrows the country list, and the entry is then picked by its
        // full label.
        if (country) { put("Country / jurisdiction", "Phil"); press("Philippines (PH) · PHP") }
    }

    /** Searches the offences for [query] and picks [title] once the answer is in (it scrolls the list back up). */
    private fun pickOffense(query: String, title: String) {
        put("Offense observed", query)
        press("Search offenses")
        // The Search offenses button is disabled while a query runs. Waiting up to 20 seconds
        // until no disabled copy of it remains means the results are in before the title is
        // pressed.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("Search offenses") and isNotEnabled()).fetchSemanticsNodes().isEmpty() }
        press(title)
    }

    /** Answers the picker the app opened last with [uri], whose content is [bytes]. */
    private fun pick(uri: Uri, bytes: ByteArray) {
        scenario.onActivity {
            shadowOf(it.contentResolver).registerInputStream(uri, bytes.inputStream())
            // Delivers RESULT_OK with the URI as data to the latest startActivityForResult.
            // nextStartedActivityForResult takes that intent off the queue, so each pick answers
            // one request.
            shadowOf(it).run { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri)) }
        }
        compose.waitForIdle()
    }

    /** A fresh Face ID scan: the camera hands back the five poses the app asks for. */
    private fun verifyFace() {
        press("Verify with TALSADEX Face ID")
        // Poses run centred, then dx of -25 and 25, then dy of -25 and 25. The index is
        // zero-based, so index 0 taps Capture 1 of 5 and index 4 taps Capture 5 of 5, and each
        // capture is answered before the next.
        listOf(0 to 0, -25 to 0, 25 to 0, 0 to -25, 0 to 25).forEachIndexed { step, (dx, dy) -> tap("Capture ${step + 1} of 5"); answerCamera(face(dx, dy)) }
        reveal("Face ID verified")
    }

    @Test
    fun violationIsFoundEvidencedPaidVerifiedAndSubmitted() {
        reportActivity()
        pickOffense("crossing", "Blocking a pedestrian crossing")
        put("Evidence description", "Car parked across the crossing at 8am $tag")
        press("Get filing fee quote")
        reveal("Filing fee · PHP 50.00")
        press("Pay filing fee and submit")
        reveal("Payment settled")
        verifyFace()
        press("Submit report")
        reveal("Submitted · VIOL-")
        val report = StubServer.records("amara.okafor", "violation_report").single { it.toString().contains("8am $tag") }
        assertEquals("P-RD0001", report.getString("violation_id"))
        // Joins the report to its fee intent through fee_intent_id and intentId, proving that the
        // fee this report names was settled.
        assertEquals("PAID", StubServer.records("amara.okafor", "fee_intent").single { it.getString("intentId") == report.getString("fee_intent_id") }.getString("status"))
    }

    @Test
    fun maliciousGossipIsFoundByCategoryAndFiledWithItsStatement() {
        reportActivity()
        // press taps its labels in order: the category header opens first, then the offence inside
        // it.
        press("Speech & Reputation · ", "Malicious gossip")
        put("False statement or commentary", "Said I took money from the school fund $tag")
        put("Where was it circulated?", "Parents' group chat")
        put("Who was affected", "Me")
        put("Why is it false or misleading?", "The fund's audit shows nothing missing")
        put("Why is it likely to harm", "Parents stopped buying from my stall")
        put("Evidence description", "Screenshot of the group chat")
        press("Get filing fee quote", "Pay filing fee and submit")
        reveal("Payment settled")
        verifyFace()
        press("Submit report")
        reveal("Submitted · VIOL-")
        assertEquals("P-MG0001", StubServer.records("amara.okafor", "violation_report").single { it.optString("false_statement").endsWith("fund $tag") }.getString("violation_id"))
    }

    @Test
    fun policeIncidentNeedsAValidDateAndNamesThePersonFound() {
        reportActivity()
        put("Name, username, account no., or registry ID", "104220009542")
        press("Find existing person")
        reveal("Jonas Berg")
        put("Offense observed", "The")
        press("Search police offenses", "Police · Theft")
        put("Location", "Central market stall $tag")
        // A far-future date is entered first so its refusal can be checked. After the refusal only
        // the date is replaced, and the rest of the form is reused.
        put("Incident date YYYY-MM-DD", "2099-01-01")
        put("Evidence description", "Phone taken from the counter while I paid")
        // Police incidents go from Face ID straight to submit, with no filing fee step.
        verifyFace()
        press("Submit police incident")
        reveal("Enter a valid incident date")
        put("Incident date YYYY-MM-DD", "2025-01-20")
        press("Submit police incident")
        reveal("Submitted · CASE-")
        val report = StubServer.records("amara.okafor", "police_report").single { it.getString("incident_location") == "Central market stall $tag" }
        // The target is the registry number found earlier with PER- in front, so 104220009542
        // becomes PER-104220009542.
        assertEquals("PO-THEFT" to "PER-104220009542", report.getString("offense_id") to report.getString("target_id"))
    }

    @Test
    fun costAllegationIsSubmittedWithoutAFee() {
        reportActivity()
        pickOffense("free offer", "Free offer with hidden costs")
        put("Person or institution offering it", "QuickLoans $tag")
        put("Location", "Online")
        put("Evidence description", "Advertised free, then charged a fee")
        // This offence goes from evidence straight to Face ID, with no quote or payment, unlike
        // the violation reports above.
        verifyFace()
        press("Submit report")
        reveal("Submitted · ")
        assertTrue(StubServer.records("amara.okafor", "cost_allegation").any { it.getString("provider_name") == "QuickLoans $tag" })
    }

    @Test
    fun reportCodeOpensOnlyWhereTheCountryHasIt() {
        reportActivity()
        // Offences open by their code too. One code is refused for the chosen country, and the
        // other shows its legal reference.
        press("(P-RPT0305)")
        reveal("This offense is not available in the selected country")
        press("(P-RPT0299)")
        reveal("Legal reference: P-RPT0299")
    }

    @Test
    fun categoryListsItsOffenses() {
        reportActivity()
        press("Housing & Neighbors · ")
        reveal("Neglect of a dependent family member")
    }

    @Test
    fun phoneScamAsksForOnlineEvidenceAndTakesPicksAndAttachesEvidence() {
        reportActivity()
        pickOffense("scam", "Phone scam request for payment")
        reveal("Online or phone evidence")
        press("Take photo")
        answerCamera(face(0, 0))
        // The captured photo fills the slot, which then offers Remove photo. Removing it frees the
        // slot for a gallery pick, and Remove photo showing again means the picked PNG took its
        // place.
        press("Remove photo", "Choose image")
        pick(Uri.parse("content://media/scam-$tag.png"), ByteArrayOutputStream().also { face(0, 0).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray())
        reveal("Remove photo")
        press("Attach files")
        // A few PDF header bytes suffice as a document, and the file is listed by the URI's last
        // path segment.
        pick(Uri.parse("content://docs/chat-$tag.pdf"), "%PDF-1.4".toByteArray())
        reveal("chat-$tag.pdf")
    }

    @Test
    fun unrecordedFamilyMemberGetsARecordThatCanBeClaimed() {
        val name = "Mika Okafor $tag"
        reportActivity()
        pickOffense("music", "Unlicensed music playback in a venue")
        press("Someone else in my authority", "Add unrecorded family member")
        put("Affected full name", name)
        put("Evidence description", "Speakers played all night at the venue")
        verifyFace()
        press("Submit report")
        // Submitting creates an unclaimed person record whose id starts with RAFP-.
        waitFor("Unclaimed person record RAFP-", substring = true)
        press("Claim a record")
        // The id is read from the server by the tagged name, then typed into the claim form.
        put("Record ID", records("affected_record", "*").single { it.getString("name") == name }.getString("recordId"))
        press("Submit claim")
        reveal("Claim submitted for Registry identity review.")
    }

    @Test
    fun unknownRecordClaimIsRefused() {
        // Claiming a record needs no jurisdiction, so the country step is skipped.
        reportActivity(country = false)
        press("Claim a record")
        put("Record ID", "RAFP-00000000")
        press("Submit claim")
        reveal("No unclaimed person record RAFP-00000000")
    }

    @Test
    fun punctualityReportIsFiledAndAReportAgainstMeAnswered() {
        // The other account first files a report against the signed-in user, so there is one to
        // answer later.
        asJonas { PunctualityApi.call("punctuality_file", JSONObject().put("username", "amara.okafor").put("commitment_reference", "Standup $tag").put("scheduled_at", "2025-02-03 09:00").put("arrived_at", "2025-02-03 09:30")) }
        reportActivity(country = false)
        press("Punctuality")
        put("Username of the person", "jonas.berg")
        put("Commitment reference", "Design review $tag")
        put("Agreed time", "2025-02-03 09:00")
        // An agreed time of 09:00 and an arrival of 09:45 on the same day are 45 minutes apart,
        // the delay that My reports shows below.
        put("Arrival time", "2025-02-03 09:45")
        put("Evidence reference", "Calendar invite")
        put("Evidence summary", "Arrived late without notice")
        press("Submit report")
        waitFor("Report filed", substring = true)
        press("My reports")
        reveal("45 min")
        assertTrue(StubServer.records("*", "punctuality").any { it.getString("commitment_reference") == "Design review $tag" && it.getString("respondent_username") == "jonas.berg" })
        // The reply goes to the earlier report filed by the other account, which then becomes
        // RESPONDED.
        press("Reply to @jonas.berg")
        put("Response", "The meeting room changed at short notice")
        press("Send reply")
        reveal("Response: The meeting room")
        assertEquals("RESPONDED", StubServer.records("*", "punctuality").single { it.getString("commitment_reference") == "Standup $tag" }.getString("status"))
    }

    @Test
    fun crowdsourcedPersonKeepsBothConflictingFacts() {
        val name = "Lena Marsh $tag"
        asJonas { CrowdsourceApi.contribute(CrowdsourceApi.addPerson(name, "", "").id, "works_at", "Harbour Office", "", "SECONDHAND") }
        signIn()
        press("Participate", "Crowdsource")
        compose.onNodeWithContentDescription("Add person").performClick()
        // The add-person dialog's fields are reached by position: indexes 0, 3 and 4 take the
        // name, the attribute and its value. Reordering the dialog's fields would shift these
        // entries.
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextReplacement(name)
        fields[3].performTextReplacement("works_at")
        fields[4].performTextReplacement("City Library")
        press("Add with contribution")
        reveal("2 facts")
        // single shows that both contributions landed on one person record.
        val facts = StubServer.records("*", "crowd_person").single { it.getString("name") == name }.getJSONArray("facts")
        // The two works_at values disagree, so both facts are kept and each is marked CONFLICTED,
        // rather than one replacing the other.
        assertEquals(listOf("CONFLICTED", "CONFLICTED"), (0 until 2).map { facts.getJSONObject(it).getString("fact_status") })
    }

    @Test
    fun lostItemIsMatchedClaimedWithProofAndReturnedWithTheCode() {
        val item = "Blue wallet $tag"
        signIn()
        press("Access", "Lost Items")
        put("Item name *", item)
        put("Category *", "WALLET")
        put("Last known place *", "Central market")
        press("Start search")
        reveal("ACTIVE · Case LF-")
        // amaraSignedIn puts the app's session back on the original user once the other account
        // has reported the find.
        asJonas(amaraSignedIn = true) {
            LostFoundApi.report("jonas.berg", "FOUND", "", item, "WALLET", "", "", "", "", "Bus 12", "", "", "", "NONE", "initials AO stitched inside", "", "PHP")
        }
        press("Access", "Matches")
        put("Private proof to claim", "initials AO")
        press("Submit proof")
        waitFor("Claim VERIFIED_SYSTEM")
        press("Access", "My Items", "Choose return method")
        reveal("Give this code only during the verified handoff.")
        // This is a function, so each call reads the handoff record afresh and sees its latest
        // state.
        val handoff = { records("lf_handoff", "*").single { it.getString("item_name") == item } }
        waitFor(handoff().getString("return_code"))
        // A wrong code is refused first; the issued code then completes the handoff.
        put("6-digit return code", "000000")
        press("Confirm the return")
        waitFor("The return code does not match")
        put("6-digit return code", handoff().getString("return_code"))
        press("Confirm the return")
        waitFor("Return confirmed")
        assertEquals("COMPLETED", handoff().getString("handoff_state"))
    }

    @Test
    fun foundPetIsReportedWithItsState() {
        signIn()
        press("Access", "Found Items")
        put("Item name *", "Brown dog $tag")
        put("Category *", "pet")
        put("Pet state", "secured")
        put("Found place *", "City park")
        press("Report found item")
        reveal("ACTIVE · Case LF-")
        val report = records("lf_report", "*").single { it.getString("item_name") == "Brown dog $tag" }
        // Typed in lower case, the pet state is stored upper-cased: secured becomes SECURED.
        assertEquals("FOUND" to "SECURED", report.getString("report_type") to report.getString("pet_state"))
    }

    @Test
    fun ownedItemIsRegistered() {
        signIn()
        press("Access", "My Items", "Register item")
        put("Item label *", "Red bike $tag")
        put("Category *", "bicycle")
        press("Save registry item")
        reveal("BICYCLE · REGISTERED")
        assertEquals("BICYCLE", StubServer.records("amara.okafor", "lf_item").single { it.getString("label") == "Red bike $tag" }.getString("category"))
    }

    @Test
    fun formalDisputeIsFiledFollowedInMyCasesAndItsReceiptKnown() {
        signIn()
        press("Access", "Disputes")
        // The form opens with Contract breach, which the record later holds as CONTRACT.
        reveal("Contract breach")
        put("Respondent UID", "jonas.berg")
        put("Claim summary", "Paid for a laptop repair that never happened $tag")
        press("File dispute")
        waitFor("Dispute filed")
        reveal("Case · CASE-")
        val filed = StubServer.records("*", "dispute").single { it.toString().contains("never happened $tag") }
        assertEquals("CONTRACT", filed.getString("disputeType"))
        press("Access", "View Cases")
        reveal("${filed.getString("caseId")} · Dispute Resolution Office")
        // A confidential dispute is created straight through the API to get a second receipt.
        val confidential = runBlocking { CitizenStateApi.confidentialDisputeCreate("amara.okafor", "CONTRACT", "Unpaid invoice $tag", "", "", "", "") }
        // Both receipts, from the named filing and from the confidential one, must resolve to
        // FILED through the anonymous status lookup.
        for (receipt in listOf(filed.getString("receiptToken"), confidential.getString("receiptToken")))
            assertEquals("FILED", runBlocking { CitizenStateApi.anonymousDisputeStatus(receipt) }.getString("status"))
    }

    @Test
    fun integrityReportIsFiledIdentityProtected() {
        signIn()
        press("Participate", "Integrity Reports")
        put("Official, agency, or service ID", "OFF-$tag")
        put("Name or public label", "Inspector Cruz $tag")
        put("Specific allegation or request", "Asked for a fee to skip the permit queue")
        reveal("Identity protected")
        compose.onAllNodes(isToggleable())[0].performClick()
        press("Submit report")
        reveal("Inspector Cruz $tag · OFFICIAL")
        // The stored report, found by its tagged subject id, is marked IDENTITY_PROTECTED.
        assertEquals("IDENTITY_PROTECTED", StubServer.records("amara.okafor", "integrity_report").single { it.getString("subject_id") == "OFF-$tag" }.getString("protection_state"))
    }
}
