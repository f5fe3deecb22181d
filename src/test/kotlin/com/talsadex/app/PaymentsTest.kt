package com.talsadex.app

import android.Manifest
import android.hardware.Camera
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.talsadex.stubs.StubServer
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// Pay and Manage Assets open from the Access tab. The root does not route the others yet (debts
// open from Report activity, sd violation-report; credit, reparations, income, employment,
// securities and cost disclosures have no opener): each is shown alone (show).
class PaymentsTest : AppTest() {
    private fun b64(text: String) = Base64.getUrlEncoder().withoutPadding().encodeToString(text.toByteArray())
    private val jonasQr = "SC1.${b64("""{"v":1,"to":"USR-104220009542","name":"Jonas Berg"}""")}.${b64("not a signature")}"
    private fun eventually(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!check()) { check(System.currentTimeMillis() < end) { "timed out" }; shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
    }

    @Test
    fun scannedQrWithoutValidSignatureIsRefused() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val scenario = openApp(AMARA, "Access", "Pay")
        fun find(v: View): LiveQrCamera? = v as? LiveQrCamera ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        var found: LiveQrCamera? = null
        scenario.onActivity { found = find(it.window.decorView) }
        val view = found!!
        view.surfaceCreated(view.holder)
        val camera = LiveQrCamera::class.java.getDeclaredField("camera").apply { isAccessible = true }.get(view) as Camera
        camera.parameters = camera.parameters.apply { setPreviewSize(240, 240) }
        val matrix = QRCodeWriter().encode(jonasQr, BarcodeFormat.QR_CODE, 240, 240)
        val frame = ByteArray(240 * 360) { i -> if (i < 240 * 240 && !matrix[i % 240, i / 240]) -1 else 0 }
        repeat(6) { shadowOf(camera).invokePreviewCallback(frame) }
        shadowOf(Looper.getMainLooper()).idle()
        compose.waitFor("Recipient identity cannot be verified")
        compose.onNodeWithText("Confirm payment").assertDoesNotExist()
    }

    @Test
    fun receiveTabShowsMySignedQrAndChecksTheRequestedAmount() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        openApp(AMARA, "Access", "Pay")
        compose.tap("Show QR")
        compose.waitFor("Receive State Credits")
        compose.onNodeWithContentDescription("Your receiving QR").assertExists()
        assertTrue(PayQrStore.cachedIdentity().startsWith("SC1."))
        compose.type("Request amount (optional)", "2.505")
        compose.waitFor("Enter a valid amount.")
    }

    @Test
    fun offlinePaymentIsDeductedQueuedAndSettledOnReconnect() {
        signInAs(AMARA)
        PayQrStore.refresh()
        val before = PayQrStore.lastRememberedBalance()
        CitizenAccountSession.signOut()
        assertThrows(IllegalStateException::class.java) { PayQrStore.recordPayment(jonasQr, before + 1) }
        val revision = PayQrStore.revision
        val id = PayQrStore.recordPayment(jonasQr, 1250)
        assertEquals(before - 1250, PayQrStore.lastRememberedBalance())
        // Without a session Finance refuses the settlement, so the payment stays queued.
        eventually { PayQrStore.revision >= revision + 2 && !PayQrStore.online }
        assertTrue(PayQrStore.hasPending(id))

        signInAs(AMARA)
        eventually { !PayQrStore.hasPending(id) }
        assertEquals(before - 1250, PayQrStore.lastRememberedBalance())
        assertEquals(1250L, StubServer.records("amara.okafor", "pay_qr_payment").single { it.getString("payment_id") == id }.getLong("amount_cents"))
    }

    @Test
    fun stateCreditReparationsAndPayslip() {
        signInAs(AMARA)
        val screen = androidx.compose.runtime.mutableIntStateOf(0)
        show {
            when (screen.intValue) {
                0 -> CitizenPublicCreditScreen({})
                1 -> CitizenReparationsScreen()
                else -> CitizenEmploymentRecordsScreen({})
            }
        }
        compose.waitFor("PHP 12,000.00")
        compose.node("Vocational training").assertExists()
        screen.intValue = 1
        compose.waitFor("Kaso DEF-2024-0088")
        compose.node("Land Bank").assertExists()
        screen.intValue = 2
        compose.tap("Payslips")
        compose.waitFor("January 2025")
        compose.onAllNodes(androidx.compose.ui.test.hasText("Payslip", substring = false)).onFirst().performClick()
        compose.waitFor("Payslip · January 2025")
        compose.node("PHP 40,000.00").assertExists()
    }

    @Test
    fun assetRequestIsFiledAndListed() {
        openApp(AMARA, "Access", "Manage Assets")
        compose.waitFor("Family home, Lot 12")
        compose.tap("Create asset request")
        listOf("Property/asset label" to "Lot 7 cottage", "Municipality code" to "mnl", "Contribution terms" to "Equal care and rent share",
            "Signed agreement reference" to "AGR-1", "Evidence cache reference" to "EV-1", "Requested outcome" to "Record my half share")
            .forEach { (label, value) -> compose.type(label, value) }
        compose.tap("Submit")
        compose.waitFor("submitted for review")
        compose.waitFor("Lot 7 cottage · PARTNER HOME")
        val stored = StubServer.records("amara.okafor", "asset_request").last()
        assertEquals("MNL", stored.getString("jurisdiction_id"))
    }

    @Test
    fun incomeSourceNeedsAnAmountThenCountsMonthly() {
        signInAs(JONAS)
        show { CitizenSourceOfIncomeScreen({}) }
        compose.tap("Employment")
        compose.tap("Salary")
        compose.type("Employer *", "Acme Works")
        compose.tap("Save record")
        compose.waitFor("Income amount is required")
        compose.type("Income received *", "30000")
        compose.tap("Save record")
        compose.waitFor("PHP 30,000.00")
        assertEquals("30000", StubServer.records("jonas.berg", "income").single().getString("amount"))
    }

    @Test
    fun securitiesComplaintIsFiled() {
        signInAs(AMARA)
        show { CitizenSecuritiesIntakeScreen("SVC-SEC-03") {} }
        compose.type("What happened, and who was involved", "Broker Nova Trade kept my deposit after closing")
        compose.node("I confirm").assertExists()
        compose.onAllNodes(isToggleable()).onFirst().performClick()
        compose.tap("Submit to Finance")
        compose.waitFor("SUBMITTED · Case")
        assertEquals("INVESTOR_COMPLAINT", StubServer.records("amara.okafor", "securities_intake").last().getString("filing_kind"))
    }

    @Test
    fun costDisclosureConsentAcceptanceAndFreeReport() {
        signInAs(JONAS)
        show { CostAccountabilityScreen {} }
        compose.tap("Disclosures")
        compose.tap("Free eye screening")
        compose.node("I agree to pay 10 TOKE")
        compose.onAllNodes(isToggleable()).onFirst().performClick()
        compose.tap("Consent and pay 10 TOKE")
        compose.waitFor("10 TOKE was deducted")
        compose.node("I agree to pay 10 TOKE")
        compose.onAllNodes(isToggleable()).onFirst().performClick()
        compose.tap("Accept offer with known costs")
        compose.waitFor("Acceptance recorded")
        compose.tap("Report")
        compose.type("Who operates or provides it?", "QuickLoans app")
        compose.type("Suspicious details or impact", "Advertised free, then charged a fee")
        compose.tap("Submit free report")
        compose.waitFor("Reference: CR-")
        assertEquals("QuickLoans app", StubServer.records("jonas.berg", "cost_report").last().getString("provider_name"))
    }

    private val user = androidx.compose.runtime.mutableStateOf("")
    private fun debtsAs(account: Pair<String, String>) { signInAs(account); user.value = account.first; compose.waitForIdle() }
    private fun fileDebt(amount: String): String {
        debtsAs(AMARA)
        show { androidx.compose.runtime.key(user.value) { CitizenDebtScreen() } }
        compose.tap("Yeni borç")
        compose.type("Defendant name or username", "jonas.berg")
        compose.type("Principal amount", amount)
        compose.type("Applicable law / country", "Phil")
        compose.tap("Philippines (PH)")
        compose.tap("Send plea")
        compose.waitFor("You claim · CLAIMED")
        return StubServer.records("*", "debt").last().getString("debtId")
    }

    @Test
    fun debtPleaIsAcknowledgedAndSettledByAnAcceptedOffer() {
        val id = fileDebt("1000")
        compose.node("Balance PHP 1000.00").assertExists()
        debtsAs(JONAS)
        compose.tap("PHP 1000.00")
        compose.tap("Acknowledge")
        compose.waitFor("Claimed from you · ACKNOWLEDGED")
        compose.type("Amount (PHP)", "800")
        compose.tap("Propose settlement without an official")
        compose.waitFor("Waiting for the other person to respond.")
        debtsAs(AMARA)
        compose.tap("PHP 1000.00")
        compose.tap("Accept")
        compose.waitFor("SETTLEMENT AGREED")
        compose.node("Balance PHP 800.00").assertExists()
        assertEquals("SETTLEMENT_AGREED", StubServer.records("*", "debt").single { it.getString("debtId") == id }.getString("status"))
    }

}
