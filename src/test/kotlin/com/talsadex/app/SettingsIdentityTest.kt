/*
 * Exercises identity and privacy settings end to end: Face ID re-enrolment, palm enrolment and
 * deletion, and account visibility as another citizen sees it. It also covers Digital Presence
 * photo and links, the ID wallet, and website protection with its VPN consent. Each test navigates
 * with open and answers camera and picker requests through the Robolectric shadow of the activity.
 * It then checks the record StubServer holds for the account. answer's before hook lets a test
 * write the camera's output file before the result arrives, and snackbars are dismissed by
 * advancing the Compose clock.
 */
package com.talsadex.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.talsadex.stubs.StubServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Settings → Verification (Face ID, palm), Digital Presence, Account visibility; Access → Show ID. */
class SettingsIdentityTest : AppTest() {
    private fun open(user: String, pin: String, vararg taps: String) {
        signIn(user, pin)
        // Each label is scrolled into view before its tap, in the order given, so later labels can
        // sit on screens that earlier taps open.
        taps.forEach { scrollTo(it); tap(it) }
    }

    /** Scrolls whichever list holds the text (once it has loaded) to it. */
    private fun scrollTo(text: String) {
        // A label that sits in no scrollable list makes waitUntil time out after 20 seconds.
        // runCatching swallows that, so the tap that follows still runs.
        runCatching {
            compose.waitUntil(20_000) {
                val lists = compose.onAllNodes(hasScrollAction())
                // Every scrollable node is tried, because scrolling a list that lacks the text
                // throws. The wait ends once any list reaches it.
                lists.fetchSemanticsNodes().indices.any { runCatching { lists[it].performScrollToNode(hasText(text)) }.isSuccess }
            }
        }
    }

    /** Answers the activity the app started for a result (the camera, the picker) as that activity would. */
    private fun answer(data: Intent?, result: Int = Activity.RESULT_OK, before: (Intent) -> Unit = {}) {
        compose.waitForIdle()
        // If the app started nothing for a result, requireNotNull fails with the printed semantics
        // tree, showing which screen was up.
        scenario.onActivity { activity ->
            val started = requireNotNull(shadowOf(activity).nextStartedActivityForResult) { compose.onRoot().printToString() }
            // before sees the request first, so a camera answer can write its output file before
            // the app learns the capture succeeded.
            before(started.intent)
            shadowOf(activity).receiveResult(started.intent, result, data)
        }
        compose.waitForIdle()
    }

    /** Waits for a snackbar message, then lets it go so it covers no button. */
    private fun snackbar(text: String) {
        waitFor(text)
        // Advancing the Compose main clock by 2,000 ms moves time on without a real wait.
        compose.mainClock.advanceTimeBy(2_000)
    }

    private fun capture(label: String, picture: Bitmap) {
        tap(label)
        answerCamera(picture)
    }

    @Test
    fun faceIdEnrolsFromTheVerificationCard() {
        open("amara.okafor", "246810", "Settings", "Verification")
        // The gate enrolled this account at sign-in; the card enrols it again.
        waitFor("Enrolled · VERIFIED")
        tap("Re-enroll face")
        capture("Capture 1 of 5", face(0, 0))
        // A plain white picture holds no face and is refused, and capture 2 is asked for again.
        capture("Capture 2 of 5", Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) })
        waitFor("Exactly one face must be visible.")
        // Repeating the centred pose for capture 2 is refused, and a turn of (20, 0) is then
        // accepted.
        capture("Capture 2 of 5", face(0, 0))
        waitFor("Turn farther to one side.")
        capture("Capture 2 of 5", face(20, 0))
        // The same turn for capture 3 is refused and the opposite turn passes; the two vertical
        // poses then finish the five.
        capture("Capture 3 of 5", face(20, 0))
        waitFor("Turn your face to the opposite side.")
        capture("Capture 3 of 5", face(-20, 0))
        capture("Capture 4 of 5", face(0, -20))
        capture("Capture 5 of 5", face(0, 20))
        waitFor("TALSADEX Face ID enrolled")
        waitFor("Enrolled · VERIFIED")
        assertTrue(StubServer.records("amara.okafor", "face").single().getBoolean("enrolled"))
    }

    @Test
    fun palmEnrolsTwelveCapturesThenDeletes() {
        // The palm flow runs with the camera permission already granted to the application.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        // A fixed seed makes the noise image the same on every run.
        val random = Random(7)
        val noise = Bitmap.createBitmap(640, 640, Bitmap.Config.ARGB_8888).apply {
            // Each pixel is a grey from 90 to 169, since nextInt(80) yields 0 to 79. The 640 × 640
            // values fill the bitmap row by row with a stride of 640.
            setPixels(IntArray(640 * 640) { (90 + random.nextInt(80)).let { g -> Color.rgb(g, g, g) } }, 0, 640, 0, 0, 640, 640)
        }
        val jpeg = ByteArrayOutputStream().also { noise.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        // A new bitmap left untouched, compressed the same way, serves as the too-dark first shot.
        val dark = ByteArrayOutputStream().also { Bitmap.createBitmap(640, 640, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        open("amara.okafor", "246810", "Settings", "Verification")
        tap("Enrol palm")
        compose.onNodeWithText("Capture 1/12").assertIsNotEnabled()
        // Capture stays disabled until the screen's single switch is turned on; onNode needs
        // exactly one toggleable node.
        compose.onNode(isToggleable()).performScrollTo().performClick()
        for (step in 1..12) {
            tap("Capture $step/12")
            // The device turns while the camera is in front; the captures so far are kept.
            if (step == 2) RuntimeEnvironment.setQualifiers("+land")
            // The camera writes its photo to the file the app named; the first try is too dark.
            val photo = if (step == 1) dark else jpeg
            // The camera is answered with no data. The photo goes to cacheDir/citizen-palm under
            // the last path segment of the URI the app put in the request's output extra.
            answer(null) { intent ->
                val uri = intent.getParcelableExtra<Uri>("output")!!
                File(RuntimeEnvironment.getApplication().cacheDir, "citizen-palm/${uri.lastPathSegment}").writeBytes(photo)
            }
            if (step == 1) {
                waitFor("Improve palm lighting and retake")
                tap("Capture 1/12")
                // The retake of capture 1 gets the noise JPEG, so all twelve kept captures are
                // alike.
                answer(null) { intent ->
                    File(RuntimeEnvironment.getApplication().cacheDir, "citizen-palm/${intent.getParcelableExtra<Uri>("output")!!.lastPathSegment}").writeBytes(jpeg)
                }
            }
            // Each accepted capture advances the label; after the twelfth, the summary replaces
            // it.
            waitFor(if (step < 12) "Capture ${step + 1} of 12" else "12 scans captured · Not yet verified")
        }
        // All twelve samples are stored despite the switch to landscape during step 2.
        assertEquals(12, StubServer.records("amara.okafor", "palm").single().getInt("samples"))
        tap("Delete palm")
        tap("Delete")
        waitFor("Not enrolled")
        assertEquals("", StubServer.records("amara.okafor", "palm").single().getString("state"))
    }

    @Test
    fun accountVisibilityTurnsPrivate() {
        open("amara.okafor", "246810", "Settings", "Account visibility")
        waitFor("Current: Public")
        tap("Private")
        waitFor("Current: Private")
        waitFor("Account is Private")
        assertEquals("Private", StubServer.records("amara.okafor", "visibility").single().getString("effective"))
        // Another citizen finds her as a private account, in search and on her profile; her details show once she is public again.
        jonasFindsAmara("Private account")
        // Closing the activity and clearing the session lets open sign in anew.
        scenario.close(); CitizenAccountSession.signOut()
        open("amara.okafor", "246810", "Settings", "Account visibility")
        waitFor("Current: Private")
        tap("Public")
        waitFor("Current: Public")
        jonasFindsAmara("34yo Nurse in Lyon")
    }

    private fun jonasFindsAmara(meta: String) {
        // The running activity is closed and the session cleared before the other account signs
        // in.
        scenario.close(); CitizenAccountSession.signOut()
        signIn("jonas.berg", "135790")
        tap("Search")
        search("okafor")
        waitFor(meta)
        press("Amara Okafor")
        waitFor("@amara.okafor", substring = true)
        waitFor(meta)
    }

    @Test
    fun lockedAccountStaysPublic() {
        open("jonas.berg", "135790", "Settings", "Account visibility")
        waitFor("Public required · Elected office holder · Public official")
        // This account's roles require it to stay public, so Private cannot be chosen.
        compose.onNodeWithText("Private").assertIsNotEnabled()
    }

    @Test
    fun digitalPresenceRenewsPhotoAndLinksChecksRemovesAccount() {
        open("amara.okafor", "246810", "Settings", "Digital Presence")
        waitFor("Renewal due")
        val photo = File(RuntimeEnvironment.getApplication().cacheDir, "me.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        tap("Upload photograph")
        answer(Intent().setData(Uri.fromFile(photo)))
        snackbar("Photograph updated")
        waitFor("Next renewal:", substring = true)
        // A nanoTime suffix keeps the address unique, so link() matches only this run's entry.
        val url = "https://github.com/amara${System.nanoTime() % 100000}"
        tap("Add Account Link")
        // Pressing Add link before any address is entered is refused with a prompt.
        tap("Add link")
        waitFor("Enter the account's https:// address")
        field("Account URL").performTextReplacement(url)
        tap("Add link")
        snackbar("Account link added")
        // Re-reads the stored presence links on each call and returns the one with this address,
        // or null once it is gone.
        fun link() = StubServer.records("amara.okafor", "presence").single().getJSONArray("links").let { links -> (0 until links.length()).map { links.getJSONObject(it) }.firstOrNull { it.getString("account_url") == url } }
        assertEquals("NOT_CHECKED", link()!!.getString("check_status"))
        tap("Refresh ⟳")
        snackbar("Link checked")
        waitFor("Unable to confirm availability")
        // The check outcome is stored too: this address could not be checked, so it is recorded as
        // UNCHECKABLE.
        assertEquals("UNCHECKABLE", link()!!.getString("check_status"))
        // A page the stand-in serves is reachable; a business it does not know is not.
        listOf("BIZ-300" to "Link reachable", "BIZ-999" to "Link unavailable").forEach { (business, status) ->
            tap("Add Account Link")
            field("Account URL").performTextReplacement("https://business.portal.example/profile/?business_id=$business")
            tap("Add link")
            snackbar("Account link added")
            // Each new link brings its own Refresh button; onLast presses the bottom one, which
            // the loop takes to be the link just added.
            compose.onAllNodes(hasText("Refresh ⟳") and hasClickAction()).onLast().performScrollTo().performClick()
            snackbar("Link checked")
            waitFor(status)
        }
        compose.onNode(hasText("🗑") and hasAnySibling(hasText(url))).performClick()
        compose.waitUntil(20_000) { !shows(url) }
        // Deleting the row removes the stored link too, so link() gives null.
        assertEquals(null, link())
    }

    @Test
    fun idWalletAddsDisablesEnablesRemoves() {
        open("jonas.berg", "135790", "Access", "Show ID")
        waitFor("2 country-specific ID types")
        tap("Add")
        // The dialog's only text field is its search box, and the query narrows the list to
        // passport types.
        compose.onNode(hasSetTextAction()).performTextInput("passport")
        compose.onNode(hasText("Add") and hasClickAction() and hasAnySibling(hasText("U.S. Passport"))).performClick()
        // The add is complete once an Added label appears beside the U.S. Passport entry.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("Added") and hasAnySibling(hasText("U.S. Passport"))).fetchSemanticsNodes().isNotEmpty() }
        tap("Cancel")
        fun card() = StubServer.records("jonas.berg", "id_wallet").firstOrNull { it.getString("documentTypeId") == "US-PASSPORT" }
        val toggle = hasAnySibling(hasText("U.S. Passport")) and isToggleable()
        waitFor("Added · not yet verified")
        // The switch beside the card flips it between DISABLED and USER_ADDED, and each state is
        // stored on the card record.
        compose.onNode(toggle).performScrollTo().performClick()
        waitFor("DISABLED")
        assertEquals("DISABLED", card()!!.getString("verificationState"))
        compose.onNode(toggle).performClick()
        waitFor("Added · not yet verified")
        assertEquals("USER_ADDED", card()!!.getString("verificationState"))
        compose.onNode(hasText("Remove") and hasAnySibling(hasText("U.S. Passport"))).performClick()
        compose.waitUntil(20_000) { !shows("U.S. Passport") }
        assertEquals(null, card())
    }

    @Test
    fun websiteProtectionRulesThenServiceAfterConsent() {
        open("amara.okafor", "246810", "Access", "Communications")
        tap("Protection")
        field("example.com").performTextReplacement("not a domain")
        tap("Block")
        waitFor("Enter a valid website domain.")
        // A full address with scheme, capitals and a path is reduced to its lower-case host, which
        // the rule list shows.
        field("example.com").performTextReplacement("https://Ads.Example.com/banner")
        tap("Block")
        waitFor("ads.example.com")
        val rules = RuntimeEnvironment.getApplication().getSharedPreferences("talsadex_website_protection", android.content.Context.MODE_PRIVATE)
        // A blocked domain also blocks its subdomains, read from the same shared preferences the
        // screen writes.
        assertTrue(WebsiteProtectionService.blocked(rules, "cdn.ads.example.com"))
        field("example.com").performTextReplacement("ads.example.com")
        tap("Allow")
        // Allowing the same domain lifts the block for its subdomain too.
        assertFalse(WebsiteProtectionService.blocked(rules, "cdn.ads.example.com"))
        // Classified domains: malware is blocked by default, gambling once its switch is on.
        rules.edit().putString("rules_cache", """{"bad.test":"MALWARE","bet.test":"GAMBLING"}""").commit()
        // Categorised domains in rules_cache cover subdomains as well.
        assertTrue(WebsiteProtectionService.blocked(rules, "www.bad.test"))
        assertFalse(WebsiteProtectionService.blocked(rules, "bet.test"))
        // The seven category switches, in order: Gambling is the sixth.
        compose.onAllNodes(isToggleable() and hasAnySibling(hasText("Gambling")))[5].performScrollTo().performClick()
        assertTrue(WebsiteProtectionService.blocked(rules, "bet.test"))

        // Android asks for VPN consent first: declined, protection stays off; given, the service starts.
        val application = shadowOf(RuntimeEnvironment.getApplication())
        tap("Enable website protection")
        // Declining the consent leaves no service started.
        answer(null, Activity.RESULT_CANCELED)
        waitFor("Android VPN permission was not granted.")
        assertEquals(null, application.nextStartedService)
        tap("Enable website protection")
        answer(null)
        // Once consent is given, the app asks for the service; Robolectric builds it from that
        // intent and runs one start command.
        val service = Robolectric.buildService(WebsiteProtectionService::class.java, application.nextStartedService).create().startCommand(0, 1)
        // The host can establish no tunnel, so the service stops itself and protection stays off.
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        waitFor("Enable website protection")
        // The flag stands in for the tunnel a device would give, to turn protection off again.
        WebsiteProtectionService.active.value = true
        waitFor("Turn off protection")
        tap("Turn off protection")
        // Turning off sends the service a second start intent, delivered here as start id 2.
        service.withIntent(application.nextStartedService).startCommand(0, 2)
        waitFor("Enable website protection")
        // getBoolean defaults to true, so only a stored false passes; turning off records that
        // protection is no longer requested.
        assertFalse(rules.getBoolean("requested", true))
    }
}
