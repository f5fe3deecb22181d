package com.talsadex.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.talsadex.stubs.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

// Crowdsource and Integrity Reports open from the Participate tab. Report activity (sd
// violation-report, with its Punctuality and Debt dispute buttons), Disputes and Lost & Found
// have no route from the root yet: those screens are shown alone (show).
class ReportingTest : AppTest() {
    @Test
    fun crowdsourcePersonWithContributionsAndAConflict() {
        openApp(AMARA, "Participate")
        compose.tap("Crowdsource")
        compose.waitFor("No contributions yet")
        compose.onNodeWithContentDescription("Add person").performClick()
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("Lena Marsh")
        fields[3].performTextInput("works_at")
        fields[4].performTextInput("City Library")
        compose.tap("Add with contribution")
        compose.waitFor("1 facts")
        // Another user's different value for the same field is kept and flagged, not overwritten.
        val person = StubServer.records("*", "crowd_person").single { it.getString("name") == "Lena Marsh" }
        signInAs(JONAS)
        kotlinx.coroutines.runBlocking { CrowdsourceApi.contribute(person.getInt("id"), "works_at", "Harbour Office", "", "SECONDHAND") }
        assertEquals(listOf("CONFLICTED", "CONFLICTED"), (0 until 2).map { person.getJSONArray("facts").getJSONObject(it).getString("fact_status") })
    }

    @Test
    fun formalDisputeIsFiledAndItsReceiptKnown() {
        signInAs(AMARA)
        show { AnonymousDisputeScreen {} }
        compose.waitFor("Contract breach")
        compose.type("Respondent UID", "jonas.berg")
        compose.type("Claim summary", "Paid for a laptop repair that never happened")
        compose.tap("File dispute")
        compose.waitFor("Case · CASE-")
        val filed = StubServer.records("*", "dispute").last()
        assertEquals("CONTRACT", filed.getString("disputeType"))
        val status = kotlinx.coroutines.runBlocking { CitizenStateApi.anonymousDisputeStatus(filed.getString("receiptToken")) }
        assertEquals("FILED", status.getString("status"))
    }

    // Face ID: the camera returns a drawn face per capture (the ML Kit stand-in reads its angles
    // from where the dark square sits), after the user enrolled once.
    private val faces = ArrayDeque<android.graphics.Bitmap>()
    private val camera = object : androidx.activity.result.ActivityResultRegistryOwner {
        override val activityResultRegistry = object : androidx.activity.result.ActivityResultRegistry() {
            @Suppress("UNCHECKED_CAST")
            override fun <I, O> onLaunch(requestCode: Int, contract: androidx.activity.result.contract.ActivityResultContract<I, O>, input: I, options: androidx.core.app.ActivityOptionsCompat?) {
                dispatchResult(requestCode, faces.removeFirstOrNull() as O)
            }
        }
    }
    private fun faceAt(cx: Int, cy: Int) = android.graphics.Bitmap.createBitmap(100, 100, android.graphics.Bitmap.Config.ARGB_8888).apply {
        for (x in 0 until 100) for (y in 0 until 100) setPixel(x, y, if (x in cx - 20 until cx + 20 && y in cy - 20 until cy + 20) android.graphics.Color.BLACK else android.graphics.Color.WHITE)
    }
    private fun reportActivity(account: Pair<String, String>) {
        signInAs(account)
        kotlinx.coroutines.runBlocking { TalsadexFaceIdApi.enroll(listOf("CENTER", "LEFT", "RIGHT", "UP", "DOWN").map { TalsadexFaceSample(it, "eA==") }) }
        show { androidx.compose.runtime.CompositionLocalProvider(androidx.activity.compose.LocalActivityResultRegistryOwner provides camera) { ViolationReportScreen {} } }
        compose.type("Country / jurisdiction", "Phil")
        compose.tap("Philippines (PH) · PHP")
    }
    private fun verifyFace() {
        faces.addAll(listOf(faceAt(50, 50), faceAt(75, 50), faceAt(25, 50), faceAt(50, 25), faceAt(50, 75)))
        compose.tap("Verify with TALSADEX Face ID")
        (1..5).forEach { compose.tap("Capture $it of 5") }
        compose.waitFor("Face ID verified")
    }

    @Test
    fun violationIsFoundEvidencedPaidVerifiedAndSubmitted() {
        reportActivity(AMARA)
        compose.type("Offense observed", "crossing")
        compose.tap("Search offenses")
        compose.tap("Blocking a pedestrian crossing")
        compose.type("Evidence description", "Car parked across the crossing at 8am")
        compose.tap("Get filing fee quote")
        compose.waitFor("Filing fee · PHP 50.00")
        compose.tap("Pay filing fee and submit")
        compose.waitFor("Payment settled")
        verifyFace()
        compose.tap("Submit report")
        compose.waitFor("Submitted · VIOL-")
        val report = StubServer.records("amara.okafor", "violation_report").last()
        assertEquals("P-RD0001", report.getString("violation_id"))
        assertEquals("PAID", StubServer.records("amara.okafor", "fee_intent").single { it.getString("intentId") == report.getString("fee_intent_id") }.getString("status"))
    }

    @Test
    fun policeIncidentNeedsAValidDateAndNamesThePersonFound() {
        reportActivity(JONAS)
        compose.type("Name, username, account no., or registry ID", "104220003187")
        compose.tap("Find existing person")
        compose.waitFor("Amara Okafor")
        compose.type("Offense observed", "The")
        compose.tap("Search police offenses")
        compose.tap("Police · Theft")
        compose.type("Location", "Central market stall 4")
        compose.type("Incident date YYYY-MM-DD", "2099-01-01")
        compose.type("Evidence description", "Phone taken from the counter while I paid")
        verifyFace()
        compose.tap("Submit police incident")
        compose.waitFor("Enter a valid incident date")
        compose.type("Incident date YYYY-MM-DD", "2025-01-20")
        compose.tap("Submit police incident")
        compose.waitFor("Submitted · CASE-")
        val report = StubServer.records("jonas.berg", "police_report").last()
        assertEquals("PO-THEFT" to "PER-104220003187", report.getString("offense_id") to report.getString("target_id"))
    }

    @Test
    fun unknownRecordClaimIsRefusedAndSideScreensOpen() {
        reportActivity(AMARA)
        compose.tap("Claim a record")
        compose.type("Record ID", "RAFP-00000000")
        compose.tap("Submit claim")
        compose.waitFor("No unclaimed person record RAFP-00000000")
        compose.tap("Punctuality")
        compose.waitFor("Confirmed commitment")
        compose.tap("←")
        compose.tap("Debt dispute")
        compose.waitFor("Private debts")
    }

    @Test
    fun lostItemIsMatchedClaimedWithProofAndReturnedWithTheCode() {
        val mode = androidx.compose.runtime.mutableStateOf("Lost")
        val user = androidx.compose.runtime.mutableStateOf("")
        signInAs(AMARA); user.value = "amara"
        show { Routed { androidx.compose.runtime.key(user.value, mode.value) { LostFoundScreen(mode.value) {} } } }
        compose.type("Item name *", "Blue wallet")
        compose.type("Category *", "WALLET")
        compose.type("Last known place *", "Central market")
        compose.tap("Start search")
        compose.waitFor("ACTIVE · Case LF-")
        signInAs(JONAS); user.value = "jonas"; mode.value = "Found"
        compose.type("Item name *", "Blue wallet")
        compose.type("Category *", "WALLET")
        compose.type("Found place *", "Bus 12")
        compose.type("Private ownership proof", "initials AO stitched inside")
        compose.tap("Report found item")
        compose.waitFor("ACTIVE · Case LF-")
        signInAs(AMARA); user.value = "amara2"; mode.value = "Matches"
        compose.type("Private proof to claim", "initials AO")
        compose.tap("Submit proof")
        compose.waitFor("VERIFIED SYSTEM · Private proof matches")
        mode.value = "My Items"
        compose.tap("Choose return method")
        compose.waitFor("Return code")
        val code = StubServer.records("*", "lf_handoff").last().getString("return_code")
        compose.type("6-digit return code", code)
        compose.tap("Confirm the return")
        compose.waitFor("COMPLETED")
    }

    @Test
    fun integrityReportIsFiledIdentityProtected() {
        openApp(AMARA, "Participate")
        compose.tap("Integrity Reports")
        compose.type("Official, agency, or service ID", "OFF-2231")
        compose.type("Name or public label", "Inspector Cruz")
        compose.type("Specific allegation or request", "Asked for a fee to skip the permit queue")
        compose.node("Identity protected")
        compose.onAllNodes(androidx.compose.ui.test.isToggleable())[0].performClick()
        compose.tap("Submit report")
        compose.waitFor("Inspector Cruz · OFFICIAL")
        assertEquals("IDENTITY_PROTECTED", StubServer.records("amara.okafor", "integrity_report").last().getString("protection_state"))
    }
}
