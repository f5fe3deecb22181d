/*
 * Drives the payment, credit, income, asset, cost-disclosure and private-debt screens as signed-in
 * users, then checks what each writes to the stub server. PayQrStore is both driven through the UI
 * and called directly, so its remembered balance, revision counter and pending queue can be
 * checked across sign-out and sign-in. Debt tests play both sides: one account acts through the
 * UI, while send() posts the other party's steps straight to CitizenDebtApi and then restores or
 * ends the session. The screen then loads the debt in its new state. Suffixes from System.nanoTime
 * keep each run's records apart, so single() lookups find them.
 */
package com.talsadex.app

import android.Manifest
import android.app.AlarmManager
import android.content.Intent
import android.hardware.Camera
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.talsadex.stubs.StubServer
import java.util.Base64
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// Pay, State Credit, Reparations, Cost Disclosures and Manage Assets open from the Access tab; the
// securities services from its Finance tile; income and payslips from the Journey tab's Source of
// income; private debts from Report Activity's "Debt dispute".
class PaymentsTest : AppTest() {
    /**
     * URL-safe Base64 without padding, the encoding used for each dot-separated part of the QR
     * payload below.
     */
    private fun b64(text: String) = Base64.getUrlEncoder().withoutPadding().encodeToString(text.toByteArray())
    /**
     * A well-formed payment QR whose last part is not a real signature, so a signature check on it
     * must fail.
     */
    private val jonasQr = "SC1.${b64("""{"v":1,"to":"USR-104220009542","name":"Jonas Berg"}""")}.${b64("not a signature")}"
    private fun eventually(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        // Polls every 50 ms and idles the main looper between checks so posted work runs; check()
        // throws IllegalStateException after 15 seconds.
        while (!check()) { check(System.currentTimeMillis() < end) { "timed out" }; shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
    }

    /**
     * Clicks the first toggleable node, which is the confirmation checkbox on the forms that use
     * it.
     */
    private fun tick() = compose.onAllNodes(isToggleable()).onFirst().performClick()

    /** Signs in through the app (the wallet handed this test's context, as MainActivity does) and taps [path]. */
    private fun start(vararg path: String, user: String = "amara.okafor", pin: String = "246810") {
        // Clears the store's private preferences field through reflection before sign-in, so the
        // store starts without preferences from an earlier test.
        PayQrStore.javaClass.getDeclaredField("preferences").apply { isAccessible = true }.set(PayQrStore, null)
        signIn(user, pin)
        press(*path)
    }

    @Test
    fun scannedQrWithoutValidSignatureIsRefused() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        start("Access", "Pay")
        // Depth-first search of the view tree for the camera view hosted inside the Compose
        // screen.
        fun find(v: View): LiveQrCamera? = v as? LiveQrCamera ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        var found: LiveQrCamera? = null
        scenario.onActivity { found = find(it.window.decorView) }
        val view = found!!
        // Robolectric creates no real surface, so this callback is invoked by hand to open the
        // camera.
        view.surfaceCreated(view.holder)
        // The view's private camera is read through reflection so preview frames can be fed into
        // it.
        val camera = LiveQrCamera::class.java.getDeclaredField("camera").apply { isAccessible = true }.get(view) as Camera
        // A 240 × 240 preview matches the frame built below.
        camera.parameters = camera.parameters.apply { setPreviewSize(240, 240) }
        val matrix = QRCodeWriter().encode(jonasQr, BarcodeFormat.QR_CODE, 240, 240)
        // An NV21 frame holds width × height luma bytes plus half as many chroma bytes: 240 × 240
        // + 240 × 120 = 240 × 360. Index i maps to x = i % 240 and y = i / 240; a dark module
        // gives luma 0, a light one -1 (0xFF), and the chroma bytes stay 0.
        val frame = ByteArray(240 * 360) { i -> if (i < 240 * 240 && !matrix[i % 240, i / 240]) -1 else 0 }
        // Six identical frames are delivered before the result is awaited.
        repeat(6) { shadowOf(camera).invokePreviewCallback(frame) }
        shadowOf(Looper.getMainLooper()).idle()
        waitFor("Recipient identity cannot be verified", substring = true)
        // The unverified recipient never reaches the confirmation step.
        compose.onNodeWithText("Confirm payment").assertDoesNotExist()
    }

    @Test
    fun receiveTabShowsMySignedQrAndChecksTheRequestedAmount() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        start("Access", "Pay", "Show QR")
        waitFor("Receive State Credits", substring = true)
        compose.onNodeWithContentDescription("Your receiving QR").assertExists()
        assertTrue(PayQrStore.cachedIdentity().startsWith("SC1."))
        // 2.505 has three decimals, which no amount in cents can hold, so the field rejects it.
        put("Request amount (optional)", "2.505")
        waitFor("Enter a valid amount.", substring = true)
    }

    @Test
    fun offlinePaymentIsDeductedQueuedAndSettledOnReconnect() {
        start()
        PayQrStore.refresh()
        val before = PayQrStore.lastRememberedBalance()
        CitizenAccountSession.signOut()
        // While signed out, a payment larger than the remembered balance by even one cent is
        // refused.
        assertThrows(IllegalStateException::class.java) { PayQrStore.recordPayment(jonasQr, before + 1) }
        val revision = PayQrStore.revision
        // Accepted offline, the 1250 is deducted locally at once: a remembered 5000 would read
        // 3750.
        val id = PayQrStore.recordPayment(jonasQr, 1250)
        assertEquals(before - 1250, PayQrStore.lastRememberedBalance())
        // Without a session Finance refuses the settlement, so the payment stays queued.
        eventually { PayQrStore.revision >= revision + 2 && !PayQrStore.online }
        assertTrue(PayQrStore.hasPending(id))

        // Signing in again and unlocking gives the queued settlement a session.
        submitSignIn("amara.okafor", "246810")
        unlockWithFace()
        eventually { !PayQrStore.hasPending(id) }
        // Settling does not deduct a second time, so the balance stays at before - 1250.
        assertEquals(before - 1250, PayQrStore.lastRememberedBalance())
        assertEquals(1250L, StubServer.records("amara.okafor", "pay_qr_payment").single { it.getString("payment_id") == id }.getLong("amount_cents"))
    }

    @Test
    fun aPaymentIsTakenWhileASyncWaitsOnFinance() {
        start()
        PayQrStore.refresh()
        val before = PayQrStore.lastRememberedBalance()
        // reached signals that Finance has started reading the slow record, and gate holds it
        // there until the second payment is taken.
        val reached = CountDownLatch(1)
        val gate = CountDownLatch(1)
        // A settled payment whose amount Finance reads only when the gate opens: Finance answers slowly.
        StubServer.records("amara.okafor", "pay_qr_payment").add(object : JSONObject() {
            override fun getLong(name: String): Long { reached.countDown(); gate.await(); return 0 }
        }.put("payment_id", "PQR-earlier"))
        // The first payment starts a sync that blocks inside the slow record's getLong.
        val first = PayQrStore.recordPayment(jonasQr, 100)
        val second = try {
            assertTrue(reached.await(10, TimeUnit.SECONDS))
            // The second payment runs on another thread and must return within 3 seconds while
            // that sync is blocked, or get() throws TimeoutException; opening the gate in finally
            // lets the sync finish even when an assertion fails.
            Executors.newSingleThreadExecutor().submit<String> { PayQrStore.recordPayment(jonasQr, 200) }.get(3, TimeUnit.SECONDS)
        } finally { gate.countDown() }
        eventually { !PayQrStore.hasPending(first) && !PayQrStore.hasPending(second) }
        // Each payment settles with its own amount, and the local balance falls by their sum, 100
        // + 200 = 300.
        assertEquals(listOf(100L, 200L), listOf(first, second).map { id -> StubServer.records("amara.okafor", "pay_qr_payment").single { it.optString("payment_id") == id }.getLong("amount_cents") })
        assertEquals(before - 300, PayQrStore.lastRememberedBalance())
    }

    @Test
    fun stateCreditShowsMyOwnAssessment() {
        start("Access", "State Credit", user = "jonas.berg", pin = "135790")
        reveal("PHP 6,000.00")
        reveal("Home repair")
        // Another citizen's assessment is not shown.
        assertFalse(shows("Vocational training"))
    }

    @Test
    fun reparationsListMyOwnBenefits() {
        start("Access", "Reparations", user = "jonas.berg", pin = "135790")
        reveal("Kaso DEF-2025-0131")
        // A benefit under another case number is not shown.
        assertFalse(shows("Kaso DEF-2024-0088"))
    }

    @Test
    fun payslipOpensFromMyEmploymentRecords() {
        start("Journey", "Source of income", "Records", "Payslips", user = "jonas.berg", pin = "135790")
        reveal("February 2025")
        tap("Payslip")
        waitFor("Payslip · February 2025")
        reveal("PHP 28,500.00")
    }

    @Test
    fun incomeSourceNeedsAnAmountThenCountsMonthly() {
        start("Journey", "Source of income", "Employment", "Salary")
        put("Employer *", "Acme Works")
        press("Save record")
        waitFor("Income amount is required", substring = true)
        // A value from 30000 to 30999, so this run's record can be picked out with single().
        val amount = "${30000 + System.nanoTime() % 1000}"
        put("Income received *", amount)
        press("Save record")
        reveal("PHP $amount / monthly")
        // With no frequency chosen, the income is saved as MONTHLY.
        assertEquals("MONTHLY", StubServer.records("amara.okafor", "income").single { it.getString("amount") == amount }.getString("frequency"))
    }

    @Test
    fun dailyWageIsSavedWithItsDaysPerMonth() {
        start("Journey", "Source of income", "Employment", "Daily wage")
        put("Employer *", "Acme Works")
        val amount = "${20000 + System.nanoTime() % 1000}"
        put("Income received *", amount)
        put("Days per month", "22")
        press("Save record")
        eventually { StubServer.records("amara.okafor", "income").any { it.getString("amount") == amount } }
        val details = StubServer.records("amara.okafor", "income").single { it.getString("amount") == amount }.getJSONObject("details")
        // Days per month is kept in the record's details as text.
        assertEquals("22", details.getString("days_per_month"))
    }

    @Test
    fun securitiesComplaintIsFiled() {
        start("Access", "Finance", "Investor complaint")
        put("What happened, and who was involved", "Broker Nova Trade kept my deposit after closing")
        reveal("I confirm")
        // The confirmation has to be ticked before the complaint can be submitted.
        tick()
        press("Submit to Finance")
        reveal("SUBMITTED · Case")
        assertTrue(StubServer.records("amara.okafor", "securities_intake").any { it.getString("description").startsWith("Broker Nova") && it.getString("filing_kind") == "INVESTOR_COMPLAINT" })
    }

    @Test
    fun assetRequestIsFiledAndListed() {
        start("Access", "Manage Assets")
        reveal("Family home, Lot 12")
        press("Create asset request")
        val label = "Lot 7 cottage ${System.nanoTime() % 100000}"
        listOf("Property/asset label" to label, "Municipality code" to "mnl", "Contribution terms" to "Equal care and rent share",
            "Signed agreement reference" to "AGR-1", "Evidence cache reference" to "EV-1", "Requested outcome" to "Record my half share")
            .forEach { (label, value) -> put(label, value) }
        press("Submit")
        reveal("submitted for review")
        reveal("$label · PARTNER HOME")
        // The municipality code typed in lower case is stored upper-cased as the jurisdiction.
        assertEquals("MNL", StubServer.records("amara.okafor", "asset_request").single { it.getString("asset_label") == label }.getString("jurisdiction_id"))
    }

    @Test
    fun costDisclosureConsentAcceptanceAndFreeReport() {
        start("Access", "Cost Disclosures", "Disclosures", "Free eye screening")
        reveal("I agree to pay 10 TOKE")
        tick()
        // Consenting deducts 10 TOKE, after which the offer is accepted with a second tick.
        press("Consent and pay 10 TOKE")
        reveal("10 TOKE was deducted")
        reveal("I agree to pay 10 TOKE")
        tick()
        press("Accept offer with known costs")
        reveal("Acceptance recorded")
        press("Report")
        put("Who operates or provides it?", "QuickLoans app")
        put("Suspicious details or impact", "Advertised free, then charged a fee")
        press("Submit free report")
        reveal("Reference: CR-")
        assertTrue(StubServer.records("amara.okafor", "cost_report").any { it.getString("provider_name") == "QuickLoans app" })
    }

    @Test
    fun costDisclosureIsPublished() {
        val title = "Free dental check ${System.nanoTime() % 100000}"
        start("Access", "Cost Disclosures", "Report")
        put("Case reference or item name", "REF-$title")
        press("Publish")
        put("Provider", "Barangay clinic")
        put("Title", title)
        put("Actual resource cost", "1200")
        press("Pay 30 TOKE to circulate")
        reveal("Reference: CD-")
        assertTrue(StubServer.records("amara.okafor", "cost_offer").any { it.getString("title") == title })
        // The Report tab's reference is a field of its own, not the offer's title.
        press("Report")
        put("Who operates or provides it?", "Barangay clinic")
        put("Suspicious details or impact", "Charged for a free check")
        press("Submit free report")
        reveal("Reference: CR-")
        assertEquals("REF-$title", StubServer.records("amara.okafor", "cost_report").single { it.getString("details") == "Charged for a free check" }.getString("reference"))
    }

    // ── Private debts: the other party's steps go straight to the server, as that party's app would send them.
    private fun debt(id: String) = StubServer.records("*", "debt").single { it.getString("debtId") == id }
    /** Posts [body] as [user], then leaves the session to [back] (signed out when null). */
    private fun send(user: String, pin: String, body: JSONObject, back: Pair<String, String>? = null): JSONObject {
        // plea() runs before start(), so the stub server and the session are made ready here.
        StubServer.ensureStarted()
        CitizenAccountSession.init(RuntimeEnvironment.getApplication())
        // Signs in as user, posts the operation, then signs in again as back inside the same
        // coroutine, so the session is switched before the UI loads anything.
        val reply = runBlocking { CitizenAccountSession.signIn(user, pin); CitizenDebtApi.post(body).also { back?.let { CitizenAccountSession.signIn(it.first, it.second) } } }
        // Lets main-thread work queued by the session change run.
        shadowOf(Looper.getMainLooper()).idle()
        if (back == null) CitizenAccountSession.signOut()
        return reply
    }
    /**
     * The default account claims amount from the second account under PH, and the reply's created
     * object carries the new debtId.
     */
    private fun plea(note: String, amount: String) = send("amara.okafor", "246810", JSONObject().put("operation", "create")
        .put("person", "jonas.berg").put("amount", amount).put("country", "PH").put("note", note)).getJSONObject("created").getString("debtId")

    @Test
    fun debtPleaIsFiledAndTheOfferAccepted() {
        start("Access", "Report Activity", "Debt dispute", "Yeni borç")
        val note = "Bike loan ${System.nanoTime() % 100000}"
        put("Defendant name or username", "jonas.berg")
        put("Principal amount", "1000")
        // Typing part of the country lists matches, and the Philippines entry is pressed to pick
        // it.
        put("Applicable law / country", "Phil")
        press("Philippines (PH)")
        put("Description (optional)", note)
        press("Send plea")
        reveal("You claim · CLAIMED")
        // The debt is found by its unique note across all accounts to get its id.
        val id = StubServer.records("*", "debt").single { it.getString("note") == note }.getString("debtId")
        // The defendant offers 800 and the session returns to the plaintiff, whose list then shows
        // the offer to accept.
        send("jonas.berg", "135790", JSONObject().put("operation", "offer").put("debt_id", id).put("amount", "800"), "amara.okafor" to "246810")
        press("All debts", note, "Accept")
        reveal("SETTLEMENT AGREED")
        // The agreed balance is the offered 800, not the 1000 claimed.
        reveal("Balance PHP 800.00")
        assertEquals("SETTLEMENT_AGREED", debt(id).getString("status"))
    }

    @Test
    fun defendantAcknowledgesProposesAndRecordsAPayment() {
        val note = "Rent share ${System.nanoTime() % 100000}"
        val id = plea(note, "600")
        // The defendant's side opens the plea and acknowledges it.
        start("Access", "Report Activity", "Debt dispute", note, "Acknowledge", user = "jonas.berg", pin = "135790")
        reveal("Claimed from you · ACKNOWLEDGED")
        put("Amount (PHP)", "500")
        press("Propose settlement without an official")
        reveal("Waiting for the other person to respond.")
        put("Amount (PHP)", "100")
        press("Record manual payment")
        reveal("PAYMENT DECLARED")
        // The status stays at the proposed settlement, while the declared payment is logged as the
        // event at index 3.
        assertEquals(listOf("SETTLEMENT_OFFERED", "PAYMENT_DECLARED"), debt(id).let { d -> listOf(d.getString("status"), d.getJSONArray("events").getJSONObject(3).getString("event_type")) })
    }

    @Test
    fun plaintiffRejectsTheOfferOnADisputedDebtAndEscalates() {
        val note = "Car repair ${System.nanoTime() % 100000}"
        val id = plea(note, "900")
        // The defendant disputes and then offers 300, both before the plaintiff opens the debt.
        send("jonas.berg", "135790", JSONObject().put("operation", "dispute").put("debt_id", id))
        send("jonas.berg", "135790", JSONObject().put("operation", "offer").put("debt_id", id).put("amount", "300"))
        start("Access", "Report Activity", "Debt dispute", note, "Reject")
        // Rejecting the offer leaves the debt DISPUTED, and from there it can be escalated.
        reveal("You claim · DISPUTED")
        press("Escalate unresolved debt dispute")
        reveal("You claim · ESCALATED")
        assertEquals("ESCALATED", debt(id).getString("status"))
    }

    @Test
    fun declaredPaymentIsConfirmedAndTheMonthlyReminderComesBackAfterReboot() {
        val note = "Laptop ${System.nanoTime() % 100000}"
        val id = plea(note, "500")
        send("jonas.berg", "135790", JSONObject().put("operation", "record_payment").put("debt_id", id).put("amount", "200"))
        start("Access", "Report Activity", "Debt dispute", note)
        reveal("PAYMENT DECLARED")
        tap("Confirm payment")
        // Confirming the declared 200 of the 500 claimed leaves 300.
        reveal("Balance PHP 300.00")
        press("Mark all notices read")
        reveal("Notices marked read")
        // Every notice addressed to the plaintiff must be marked read; notices to the other party
        // are not checked.
        assertTrue(debt(id).getJSONArray("notices").let { n -> (0 until n.length()).map(n::getJSONObject).filter { it.getString("to") == "amara.okafor" }.all { it.optBoolean("read") } })

        // A reboot drops every alarm; the boot broadcast sets the debt's reminder again.
        val app = RuntimeEnvironment.getApplication()
        val manager = app.getSystemService(AlarmManager::class.java)!!
        // Finds the one alarm whose pending intent carries this debt's id, or null if there is
        // none.
        fun reminder() = shadowOf(manager).scheduledAlarms.mapNotNull { it.operation }.singleOrNull { shadowOf(it).savedIntent.getStringExtra("debt_id") == id }
        assertTrue(reminder() != null)
        // Cancelling every scheduled alarm stands in for the reboot.
        shadowOf(manager).scheduledAlarms.mapNotNull { it.operation }.forEach(manager::cancel)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        // The rescheduled reminder carries the plaintiff's username as well as the debt id.
        assertEquals("amara.okafor", shadowOf(reminder()!!).savedIntent.getStringExtra("username"))
    }
}
