/*
 * Exercises the Access tab against StubServer: service search, the catalogue of areas, filing
 * cases online and while the stub is offline, replay of the offline queue, case actions, the
 * justice record, SOS with its voice call, and the scan screen. Tests read the stub's stored
 * records to check what the app actually sent. They switch StubServer.offline only inside
 * try/finally, so a failed wait never leaves later tests without a server. CitizenOfflineQueue is
 * used directly to seed pending operations or to inspect them.
 */
package com.talsadex.app

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp
import com.talsadex.stubs.StubServer
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Issue 8: the Access tab, from sign-in through the taps a user makes. */
@Config(qualifiers = "w411dp-h2400dp")
class AccessTest : AppTest() {
    /**
     * The one case record the stub holds for this user and id; single() throws on zero or several
     * matches, so a replay that drops or duplicates the case fails the test.
     */
    private fun stored(user: String, caseId: String) = StubServer.records(user, "case").single { it.optString("case_id") == caseId }

    /**
     * Only clickable nodes with this text, which skips plain labels that share it; callers choose
     * onFirst or onLast when several buttons match.
     */
    private fun button(text: String) = compose.onAllNodes(hasText(text) and hasClickAction())

    @Test
    fun catalogueReplaysTheOfflineQueueFirstAndFallsBackToItsCache() {
        signIn()
        val caseId = CitizenOfflineQueue.newCaseId()
        CitizenOfflineQueue.enqueue(CitizenOfflineOperation(CitizenOfflineQueue.newOperationId(), "amara.okafor", "citizen_cases", caseId,
            JSONObject().put("service_id", "ID-CARD").put("origin_channel", "DISCONNECTED").put("case_id", caseId), System.currentTimeMillis(), "intake_save", "T-1"))
        // The queued worker action and write token come back with the operation.
        assertEquals(listOf("intake_save", "T-1"), CitizenOfflineQueue.pending("amara.okafor").single { it.caseId == caseId }.let { listOf(it.workerAction, it.token) })
        // Opening Access is what sends the queue: once the areas appear, the operation is gone and
        // the stub holds the case with the DISCONNECTED channel set when it was queued.
        tap("Access"); waitFor("Government areas")
        assertTrue(CitizenOfflineQueue.pending("amara.okafor").none { it.caseId == caseId })
        assertEquals("DISCONNECTED", stored("amara.okafor", caseId).optString("origin_channel"))
        StubServer.offline = true
        // Going Home and back reloads Access while the stub is offline, and the areas must still
        // appear without a server answer.
        try { tap("Home"); tap("Access"); waitFor("Government areas") } finally { StubServer.offline = false }
    }

    @Test
    fun searchOpensAServiceAndStartingItFilesACase() {
        signIn()
        tap("Access"); waitFor("Government areas")
        // "zzz" matches nothing, which checks the empty-result message before a real query is
        // typed.
        field("Search services or institutions").performTextReplacement("zzz")
        waitFor("No matching service or institution found.")
        // The query is trimmed and lowercased.
        compose.onNode(hasSetTextAction()).performTextReplacement("  TRANSIT ")
        tap("Mobility & Transport · TRANSIT-PASS")
        waitFor("Service standard: 3 working days")
        tap("Start service"); waitFor("Case created")
        // The case id is generated at filing time, so it is read from the stub's last record
        // before the confirmation text is checked.
        val case = StubServer.records("amara.okafor", "case").last()
        assertEquals(listOf("TRANSIT-PASS", "APP", "AUTOMATED"), listOf(case.optString("service_id"), case.optString("origin_channel"), case.optString("operation_mode")))
        waitFor("Case ${case.optString("case_id")} created")
    }

    @Test
    fun aCaseFiledOfflineIsQueuedAndSentWhenTheServerAnswers() {
        signIn()
        tap("Access"); waitFor("Government areas")
        // Several clickable nodes say "Identity"; the last one is the area that lists the identity
        // card.
        button("Identity").onLast().performClick(); tap("Identity card")
        waitFor("Service standard: 10 working days")
        StubServer.offline = true
        try { tap("Start service"); waitFor("No connection", substring = true) } finally { StubServer.offline = false }
        // A start with no server leaves a pending operation instead of a case, and the last
        // pending entry is the one just queued.
        val queued = CitizenOfflineQueue.pending("amara.okafor").last()
        assertEquals("DISCONNECTED", queued.payload.getString("origin_channel"))
        tap("Access"); waitFor("Government areas")
        assertTrue(CitizenOfflineQueue.pending("amara.okafor").none { it.operationId == queued.operationId })
        // The replay names the queued operation in its X-TALSADEX-OFFLINE-* headers.
        val case = stored("amara.okafor", queued.caseId)
        assertEquals(listOf("DISCONNECTED", queued.operationId, "MANUAL_OFFLINE"), listOf(case.optString("origin_channel"), case.optString("offline_operation"), case.optString("operation_mode")))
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
        waitFor("2 registered services")
    }

    @Test
    fun myCaseIsAcknowledgedAnOfferSelectedAndAResponseSent() {
        signIn()
        // Creating the case through the API makes its id known before the case list is opened.
        val caseId = runBlocking { CitizenStateApi.createCase("amara.okafor", "TRANSIT-PASS") }
        tap("Access"); tap("View Cases")
        tap("$caseId · State service desk")
        tap("Acknowledge"); waitFor("Acknowledged", substring = true)
        // Selecting the last offer must mark offer index 1 as selected in the stored case, as
        // checked below.
        button("Select").onLast().performClick(); waitFor("Selected")
        // Send stays disabled until a response is typed.
        button("Send").onFirst().assertIsNotEnabled()
        field("Your response").performTextReplacement("I moved house")
        tap("Send"); waitFor("respond: I moved house", substring = true)
        val case = stored("amara.okafor", caseId)
        assertTrue(case.optString("acknowledged_at").isNotBlank())
        assertTrue(case.getJSONArray("offers").getJSONObject(1).getBoolean("selected"))
    }

    @Test
    fun justiceRecordTakesTheFourResponses() {
        // Signs in with another account and passcode, whose justice record holds the warning and
        // the ticket used here.
        signIn("jonas.berg", "135790")
        tap("Access"); tap("Justice & Safety")
        waitFor("WARNING · Noise after 22:00")
        waitFor("Notice first", substring = true)
        // Each response moves the record to a new status: acknowledge, then contest, then counsel,
        // then the complaint.
        tap("Acknowledge"); waitFor("Status: ACKNOWLEDGED · escalation 1")
        tap("Contest ticket"); waitFor("Ticket contested"); waitFor("Status: CONTESTED")
        tap("Request counsel"); waitFor("Counsel requested:", substring = true)
        // A complaint needs its text.
        button("File complaint").onFirst().assertIsNotEnabled()
        // The nanoTime suffix makes the text unique, so the single() lookup below finds exactly
        // this complaint even when the record already holds others.
        val text = "No reason was given ${System.nanoTime() % 100000}"
        field("Complaint about this action").performTextReplacement(text)
        tap("File complaint"); waitFor("Complaint filed")
        val complaints = StubServer.records("jonas.berg", "justice").single().getJSONArray("complaints")
        // The filed complaint must point at action PA-1.
        assertEquals("PA-1", (0 until complaints.length()).map(complaints::getJSONObject).single { it.getString("complaint_text") == text }.getString("related_action_id"))
    }

    @Test
    fun sosIsCreatedSharesItsLocationAndSendsAMessage() {
        val app = RuntimeEnvironment.getApplication()
        // Grants location and audio permission and seeds a last known GPS fix, so the SOS can
        // carry coordinates; latitude 14.6 is checked in the stored record later.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO)
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 14.6; longitude = 121.0; accuracy = 8f; time = System.currentTimeMillis() })
        signIn()
        tap("Access"); waitFor("EMERGENCY")
        // A tap on the emergency bar opens the department menu.
        compose.onNodeWithText("EMERGENCY").performScrollTo().performClick()
        tap("POLICE")
        waitFor("SOS RECEIVED BY POLICE SERVER")
        waitFor("GPS coordinates received by RESCUELINK")
        field("Message department").performTextReplacement("Two cars, one driver hurt")
        // The send button is the one clickable without text.
        compose.onNode(hasClickAction() and !hasSetTextAction() and !hasText("", substring = true)).performClick()
        waitFor("Me")
        // The newest SOS record is the one this test just created.
        val sos = StubServer.records("amara.okafor", "sos").last()
        assertEquals(listOf("POLICE", "Two cars, one driver hurt", 14.6), listOf(sos.getString("department"),
            sos.getJSONArray("messages").getJSONObject(0).getString("body"), sos.getJSONObject("location").getDouble("latitude")))
        // The screen polls the call's status.
        sos.put("status", "DISPATCHED"); waitFor("Response status: DISPATCHED")
        tap("Start voice call")
        waitFor("Voice: waiting for a dispatcher to answer")
        // A dispatcher joins the call on the signalling socket and answers the app's offer.
        val dispatcher = CitizenHttp.client.newWebSocket(Request.Builder().url("wss://voice-signal.example/emergency-voice-signal").build(), object : WebSocketListener() {
            override fun onOpen(ws: WebSocket, response: Response) {
                // The dispatcher authenticates with a token minted for a different stub account
                // and with the callId read from the stored SOS.
                val token = StubServer.newToken(StubServer.accounts.first { it.username == "jonas.berg" })
                ws.send(JSONObject().put("type", "auth").put("callId", sos.getString("callId")).put("token", token).toString())
            }
            override fun onMessage(ws: WebSocket, text: String) {
                // Only an offer gets a reply, an answer whose SDP is the minimal "v=0".
                if (JSONObject(text).optString("type") == "offer") ws.send(JSONObject().put("type", "answer").put("sdp", "v=0").toString())
            }
        })
        waitFor("Voice: connected to the dispatcher")
        // Code 1000 is a normal WebSocket close, so the dispatcher leaves the call cleanly.
        dispatcher.close(1000, null)
        // Closing the app ends the call's status polling, which would otherwise outlive the test.
        scenario.close()
    }

    @Test
    fun aSlideUpPicksFireAndAnSosThatFailsCanBeResent() {
        signIn()
        tap("Access"); waitFor("EMERGENCY")
        StubServer.offline = true
        try {
            // Lifting 100dp (past 62dp, short of 142dp) goes straight to Fire & Rescue.
            compose.onNodeWithText("EMERGENCY").performScrollTo().performTouchInput { down(center); moveBy(Offset(0f, -100.dp.toPx())); up() }
            // Offline, the bar still names the chosen department, but the SOS is marked as not
            // delivered.
            waitFor("EMERGENCY · FIRE & RESCUE"); waitFor("SOS NOT DELIVERED")
        } finally { StubServer.offline = false }
        // Once the stub is back online, the resend must reach the same department.
        tap("RESEND SOS"); waitFor("SOS RECEIVED BY FIRE & RESCUE SERVER")
        scenario.close()
    }

    @Test
    fun myCasesShowTheServersErrorAndTheCasesSavedOnTheDevice() {
        signIn()
        val caseId = runBlocking { CitizenStateApi.createCase("amara.okafor", "TRANSIT-PASS") }
        tap("Access"); tap("View Cases"); waitFor("$caseId · State service desk")
        // The server no longer knows the case once the list is read: its error shows under the case.
        StubServer.records("amara.okafor", "case").removeIf { it.optString("case_id") == caseId }
        tap("$caseId · State service desk"); waitFor("No case $caseId")
        val queued = CitizenOfflineQueue.newCaseId()
        // This queued case has no worker action or token, unlike the one in the first test.
        CitizenOfflineQueue.enqueue(CitizenOfflineOperation(CitizenOfflineQueue.newOperationId(), "amara.okafor", "citizen_cases", queued,
            JSONObject().put("service_id", "ID-CARD").put("case_id", queued), System.currentTimeMillis()))
        StubServer.offline = true
        try {
            tap("Access"); tap("View Cases")
            // The message must show the queue's full count for the user, so it holds whatever else
            // is still pending for that account.
            waitFor("${CitizenOfflineQueue.count("amara.okafor")} case(s) saved on this device, sent when the State service answers again.")
        } finally { StubServer.offline = false }
    }

    @Test
    fun aJusticeAnswerThatFailsKeepsItsNoteForTheNextTry() {
        signIn("jonas.berg", "135790")
        tap("Access"); tap("Justice & Safety"); waitFor("Parking on a cycle lane")
        // The note is typed before going offline, so the failed send must keep it.
        field("Why you contest it").performTextReplacement("Not my car")
        StubServer.offline = true
        // The buttons stay off while the answer is on its way, and come back when it fails.
        try { tap("Contest ticket"); compose.waitUntil(20_000) { compose.onAllNodes(hasText("Contest ticket") and isEnabled()).fetchSemanticsNodes().isNotEmpty() } }
        finally { StubServer.offline = false }
        // After the failure, no success message may appear.
        assertTrue(!shows("Ticket contested"))
        waitFor("Not my car")
        // The retry sends the kept note, and the stored ticket carries it as contest_note.
        tap("Contest ticket"); waitFor("Ticket contested")
        assertEquals("Not my car", StubServer.records("jonas.berg", "justice").single().getJSONArray("tickets").getJSONObject(0).getString("contest_note"))
    }

    @Test
    fun scanFallsToTheDefaultContentWhichHandsItsNoteOn() {
        signIn()
        tap("Access"); tap("QR")
        waitFor("Scan identity or document")
        // Send stays disabled until details are typed.
        button("Send").onFirst().assertIsNotEnabled()
        field("Details").performTextReplacement("ID 1234")
        tap("Send"); waitFor("Scan: request sent")
    }
}
