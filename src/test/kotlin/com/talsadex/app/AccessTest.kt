package com.talsadex.app

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.talsadex.stubs.StubServer
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/** Issue 8: the Access tab, from sign-in through the taps a user makes. */
@Config(qualifiers = "w411dp-h2400dp")
class AccessTest : AppTest() {
    private fun stored(user: String, caseId: String) = StubServer.records(user, "case").single { it.optString("case_id") == caseId }

    private fun button(text: String) = compose.onAllNodes(hasText(text) and hasClickAction())

    @Test
    fun catalogueReplaysTheOfflineQueueFirstAndFallsBackToItsCache() {
        signIn()
        val caseId = CitizenOfflineQueue.newCaseId()
        CitizenOfflineQueue.enqueue(CitizenOfflineOperation(CitizenOfflineQueue.newOperationId(), "amara.okafor", "citizen_cases", caseId,
            JSONObject().put("service_id", "ID-CARD").put("origin_channel", "DISCONNECTED").put("case_id", caseId), System.currentTimeMillis()))
        tap("Access"); waitFor("Government areas")
        assertEquals(0, CitizenOfflineQueue.count("amara.okafor"))
        assertEquals("DISCONNECTED", stored("amara.okafor", caseId).optString("origin_channel"))
        StubServer.offline = true
        tap("Home"); tap("Access"); waitFor("Government areas")
        StubServer.offline = false
    }

    @Test
    fun searchOpensAServiceAndStartingItFilesACase() {
        signIn()
        tap("Access"); waitFor("Government areas")
        field("Search services or institutions").performTextReplacement("zzz")
        waitFor("No matching service or institution found.")
        // The query is trimmed and lowercased.
        compose.onNode(hasSetTextAction()).performTextReplacement("  TRANSIT ")
        tap("Mobility & Transport · TRANSIT-PASS")
        waitFor("Service standard: 3 working days")
        tap("Start service"); waitFor("Case created")
        val case = StubServer.records("amara.okafor", "case").last()
        assertEquals(listOf("TRANSIT-PASS", "APP"), listOf(case.optString("service_id"), case.optString("origin_channel")))
        waitFor("Case ${case.optString("case_id")} created")
    }

    @Test
    fun aCaseFiledOfflineIsQueuedAndSentWhenTheServerAnswers() {
        signIn()
        tap("Access"); waitFor("Government areas")
        button("Identity").onLast().performClick(); tap("Identity card")
        waitFor("Service standard: 10 working days")
        StubServer.offline = true
        tap("Start service"); waitFor("No connection", substring = true)
        StubServer.offline = false
        val queued = CitizenOfflineQueue.pending("amara.okafor").single()
        assertEquals("DISCONNECTED", queued.payload.getString("origin_channel"))
        tap("Access"); waitFor("Government areas")
        assertEquals(0, CitizenOfflineQueue.count("amara.okafor"))
        assertEquals("DISCONNECTED", stored("amara.okafor", queued.caseId).optString("origin_channel"))
    }

    @Test
    fun areasAndDomainsListTheirFunctionsAndServices() {
        signIn()
        tap("Access"); waitFor("Government areas")
        button("Health").onFirst().performClick()
        tap("Primary care registration"); waitFor("Review: Health ombudsman")
        tap("Access"); waitFor("Government areas")
        // "Housing" services count under the canonical "Property".
        button("Property").onLast().performClick()
        waitFor("Report a housing repair")
        waitFor("1 registered services")
    }

    @Test
    fun myCaseIsAcknowledgedAnOfferSelectedAndAResponseSent() {
        signIn()
        val caseId = runBlocking { CitizenStateApi.createCase("amara.okafor", "TRANSIT-PASS") }
        tap("Access"); tap("View Cases")
        tap("$caseId · State service desk")
        tap("Acknowledge"); waitFor("Acknowledged", substring = true)
        button("Select").onLast().performClick(); waitFor("Selected")
        button("Send").onFirst().assertIsNotEnabled()
        field("Your response").performTextReplacement("I moved house")
        tap("Send"); waitFor("respond: I moved house", substring = true)
        val case = stored("amara.okafor", caseId)
        assertTrue(case.optString("acknowledged_at").isNotBlank())
        assertTrue(case.getJSONArray("offers").getJSONObject(1).getBoolean("selected"))
    }

    @Test
    fun justiceRecordTakesTheFourResponses() {
        signIn("jonas.berg", "135790")
        tap("Access"); tap("Justice & Safety")
        waitFor("WARNING · Noise after 22:00")
        waitFor("Notice first", substring = true)
        tap("Acknowledge"); waitFor("Status: ACKNOWLEDGED · escalation 1")
        tap("Contest ticket"); waitFor("Status: CONTESTED")
        tap("Request counsel"); waitFor("Counsel requested:", substring = true)
        // A complaint needs its text.
        button("File complaint").onFirst().assertIsNotEnabled()
        field("Complaint about this action").performTextReplacement("No reason was given")
        tap("File complaint"); waitFor("Complaint filed")
        val complaint = StubServer.records("jonas.berg", "justice").single().getJSONArray("complaints").getJSONObject(0)
        assertEquals(listOf("PA-1", "No reason was given"), listOf(complaint.getString("related_action_id"), complaint.getString("complaint_text")))
    }

    @Test
    fun scanFallsToTheDefaultContentWhichHandsItsNoteOn() {
        signIn()
        tap("Access"); tap("QR")
        waitFor("Scan identity or document")
        button("Send").onFirst().assertIsNotEnabled()
        field("Details").performTextReplacement("ID 1234")
        tap("Send"); waitFor("Scan: request sent")
    }
}
