package com.talsadex.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToLog
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.talsadex.stubs.StubServer
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows
import org.robolectric.annotation.Config
import java.util.Timer
import kotlin.concurrent.timerTask

/**
 * The harness every job test shares: the stand-in server, MainActivity as the app starts it,
 * sign-in through the form and the Face ID gate, then taps and reads on a phone-sized screen.
 */
@RunWith(RobolectricTestRunner::class)
// A tall screen; at widths above 320dp, an open dialog never lets Compose go idle under Robolectric.
@Config(qualifiers = "w320dp-h891dp")
abstract class AppTest {
    /** The v2 rule: its standard test dispatcher queues the app's resumed coroutines for the test thread instead of running them on the worker thread that resumed them. */
    @get:Rule val compose: ComposeTestRule = createEmptyComposeRule()

    lateinit var scenario: ActivityScenario<MainActivity>

    /** Interrupts a test still running after five minutes: now and then Espresso's idle wait under Robolectric waits for a task it posted to its own thread, and the run would stop there; the test fails instead and is run once more. */
    private val watchdog = Timer(true)

    @Before fun freshServer() {
        StubServer.reset()
        val main = Thread.currentThread()
        watchdog.schedule(timerTask { main.interrupt() }, 300_000)
    }

    @After fun stopWatchdog() { watchdog.cancel(); Thread.interrupted() }

    /** Starts MainActivity (with a deep link, if given) on a fresh, signed-out session. */
    fun launch(link: String? = null): ActivityScenario<MainActivity> {
        StubServer.ensureStarted()
        // The session object outlives a test inside one Robolectric sandbox; it keeps only the
        // first context it is given, so each test hands it the new application's.
        CitizenAccountSession::class.java.getDeclaredField("appContext").apply { isAccessible = true }.set(CitizenAccountSession, null)
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        if (link != null) intent.setAction(Intent.ACTION_VIEW).data = Uri.parse(link)
        return ActivityScenario.launch<MainActivity>(intent).also { scenario = it; compose.waitForIdle() }
    }

    /** Types into the sign-in form, passes the Face ID gate and waits for the app behind it. */
    fun signIn(user: String = "amara.okafor", pin: String = "246810", link: String? = null) {
        launch(link)
        submitSignIn(user, pin)
        unlockWithFace()
        waitFor("Home")
    }

    /** Enrols or scans at the Face ID gate: the five poses, each a picture the camera hands back. */
    fun unlockWithFace() {
        startFaceScan()
        listOf(0 to 0, -25 to 0, 25 to 0, 0 to -25, 0 to 25).forEachIndexed { step, (dx, dy) ->
            tap("Capture ${step + 1} of 5")
            answerCamera(face(dx, dy))
        }
    }

    fun startFaceScan() {
        compose.waitUntil(20_000) { shows("Enroll face") || shows("Scan to unlock") }
        tap(if (shows("Enroll face")) "Enroll face" else "Scan to unlock")
    }

    /** Answers the camera request the app made last; a null picture is a cancelled capture. */
    fun answerCamera(picture: Bitmap?) {
        scenario.onActivity {
            val shadow = Shadows.shadowOf(it)
            shadow.receiveResult(shadow.nextStartedActivityForResult.intent, if (picture == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, Intent().putExtra("data", picture))
        }
        compose.waitForIdle()
    }

    /** A white picture with one dark square, moved [dx], [dy] pixels from the centre (right, down). */
    fun face(dx: Int, dy: Int): Bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888).apply {
        eraseColor(Color.WHITE)
        for (x in 30 + dx until 70 + dx) for (y in 30 + dy until 70 + dy) setPixel(x, y, Color.DKGRAY)
    }

    fun submitSignIn(user: String, pin: String) {
        field("Account number or username").performTextReplacement(user)
        field("6-digit PIN").performTextReplacement(pin)
        tap("Sign in")
    }

    fun field(label: String): SemanticsNodeInteraction = compose.onNode(hasSetTextAction() and hasText(label))

    fun tap(text: String) {
        waitFor(text)
        clickFirst(text)
        compose.waitForIdle()
    }

    /** Taps [text] until [done]: for a control that the screen moves or hides for a moment while it loads. */
    fun tapUntil(text: String, done: () -> Boolean) = compose.waitUntil(20_000) {
        runCatching { clickFirst(text) }
        done()
    }

    /** Clicks the first clickable node showing exactly [text], scrolled to first where a scrolling parent holds it. */
    private fun clickFirst(text: String) = compose.onAllNodes(hasText(text) and hasClickAction()).onFirst().apply { runCatching { performScrollTo() } }.performClick()

    /** Opens a service-domain tile of the Access tab: in its Services card, shown once the catalogue is in (a government area of the same name comes before it). */
    fun openTile(name: String) {
        tap("Access")
        val tiles = hasText(name) and hasClickAction()
        compose.waitUntil(20_000) {
            runCatching { compose.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToNode(hasText("Services")) }.isSuccess && compose.onAllNodes(tiles).fetchSemanticsNodes().isNotEmpty()
        }
        compose.onAllNodes(tiles).onLast().performScrollTo().performClick()
        compose.waitForIdle()
    }

    /** The stand-in server's stored records of [kind] for [user]. */
    fun records(kind: String, user: String = "amara.okafor") = StubServer.records(user, kind)

    /** Scrolls the screen's lazy lists until [text] (or a text holding it, unless [exact]) is on screen. */
    fun reveal(text: String, exact: Boolean = false) {
        val end = System.currentTimeMillis() + 20_000
        while (!shows(text, !exact) && System.currentTimeMillis() < end) {
            compose.onAllNodes(hasScrollToIndexAction()).run { repeat(fetchSemanticsNodes().size) { runCatching { get(it).performScrollToNode(hasText(text, !exact)) } } }
            compose.waitForIdle(); Thread.sleep(100)
        }
        waitFor(text, substring = !exact)
    }
    /** Taps, in turn, the first clickable node showing each of [texts] (the whole text when [exact]), revealed first. */
    fun press(vararg texts: String, exact: Boolean = false) = texts.forEach {
        reveal(it, exact); compose.onAllNodes(hasText(it, !exact) and hasClickAction()).onFirst().apply { runCatching { performScrollTo() } }.performSemanticsAction(SemanticsActions.OnClick); compose.waitForIdle()
    }
    /** Types [term] into the screen's one text field and sends it (the keyboard's search action). */
    fun search(term: String) = compose.onNode(hasSetTextAction()).apply { performTextReplacement(term); performImeAction() }
    /** Types [value] into the first field labelled [label], revealed first. */
    fun put(label: String, value: String) {
        reveal(label); compose.onAllNodes(hasSetTextAction() and hasText(label, true)).onFirst().performTextReplacement(value); compose.waitForIdle()
    }

    /** Waits (for the stand-in server's answer) until a text shows, up to twenty seconds. */
    fun waitFor(text: String, substring: Boolean = false) {
        runCatching { compose.waitUntil(20_000) { shows(text, substring) } }.onFailure {
            org.robolectric.shadows.ShadowLog.stream = System.out
            compose.onRoot(useUnmergedTree = true).printToLog("AppTest")
            throw AssertionError("\"$text\" is not on screen", it)
        }
    }

    fun shows(text: String, substring: Boolean = false) = compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
}
