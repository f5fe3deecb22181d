/*
 * Exercises the social screens through the UI, signing in as a seeded account and checking both
 * the screen and the records the StubServer keeps. The helpers here add to AppTest: press taps a
 * clickable node by partial text, optionally limited to one post card through inPost, and postMenu
 * opens a card's overflow menu. Tests cover publishing a paid post after a fresh quote, comments,
 * evidence and sources, reporting, event reminders through AlarmManager and notifications, search,
 * profiles and connections. The Pair test adds a second WebSocket client that answers the app's
 * signalling so that matching, Next and End can be observed.
 */
package com.talsadex.app

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.talsadex.stubs.StubServer
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Issue 18: the feed, posts, comments, evidence, reports, search, profiles, connections and Pair, as a user taps them. */
@Config(qualifiers = "w411dp-h2000dp")
class SocialTest : AppTest() {
    /**
     * A getter, so each use gets the application of the current Robolectric sandbox.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Queries under the user key "*" with the kind prefixed by "social-", so a test can find a
     * record whichever account wrote it.
     */
    private fun shared(kind: String) = StubServer.records("*", "social-$kind")

    /** Taps the first clickable node whose text holds [part] (and that also matches [where]). */
    private fun press(part: String, where: SemanticsMatcher = SemanticsMatcher("any") { true }) {
        // Waits first, because the node may appear only after the server answers.
        waitFor(part, substring = true)
        compose.onAllNodes(hasText(part, substring = true) and hasClickAction() and where).onFirst()
            .apply { runCatching { performScrollTo() } }.performClick()
        compose.waitForIdle()
    }

    /** Nodes of the post card whose text holds [body]. */
    private fun inPost(body: String) = hasAnySibling(hasText(body, substring = true))

    /**
     * Finds the menu button by its content description, limited to the card containing [body],
     * because each post card has one.
     */
    private fun postMenu(body: String) {
        waitFor(body, substring = true)
        compose.onAllNodes(hasContentDescription("Post menu") and inPost(body)).onFirst().performClick()
        compose.waitForIdle()
    }

    private fun openFeed(user: String = "amara.okafor", pin: String = "246810") {
        signIn(user, pin)
        tap("Feed")
    }

    @Test
    fun feedShowsPostsAndPublishesAPaidPost() {
        openFeed()
        // This post already exists on the server before the test, written by another account.
        waitFor("Line 12 runs 15 minutes late", substring = true)
        press("Share something with your city")
        field("What's happening?").performTextInput("Cycle lane on Rue Garibaldi")
        tap("Review")
        // The price appears only once Review has produced a quote.
        waitFor("Pay EUR 1.00 & Publish")
        // An edit after the quote asks for a new review before anything is published.
        field("Cycle lane on Rue Garibaldi").performTextReplacement("Cycle lane on Rue Garibaldi is open")
        compose.waitForIdle()
        // Any publish button left on screen would mean a stale quote could still be paid.
        assertFalse(shows("& Publish", substring = true))
        tap("Review")
        tap("Pay EUR 1.00 & Publish")
        waitFor("Share something with your city", substring = true)
        waitFor("Cycle lane on Rue Garibaldi is open")
        // The record must also be marked published; a stored draft alone does not pass.
        assertTrue(shared("posts").any { it.getString("body") == "Cycle lane on Rue Garibaldi is open" && it.getBoolean("published") })
    }

    @Test
    fun quoteShowsUnmetRequirementsAndShortfall() {
        // An account whose balance does not cover the price, so the quote shows the shortfall.
        openFeed("preview", "000000")
        press("Share something with your city")
        field("What's happening?").performTextInput("The mayor took a bribe")
        tap("Basis")
        tap("Allegation")
        field("Who is it about?").performTextInput("The mayor")
        tap("Review")
        // The allegation basis adds requirements, and each unmet one is listed with a bullet.
        waitFor("• Describe the alleged act", substring = true)
        waitFor("Short by EUR 5.00", substring = true)
        assertFalse(shows("& Publish", substring = true))
    }

    @Test
    fun commentOnAPost() {
        openFeed()
        // "Comments (" is matched as a prefix because the count follows it.
        press("Comments (", inPost("Line 12 runs"))
        field("Write a comment").performTextInput("Same on line 9")
        tap("Send")
        // The server record is awaited first; the screen text is checked afterwards.
        compose.waitUntil(10_000) { shared("comments").any { it.getString("body") == "Same on line 9" && it.getString("username") == "amara.okafor" } }
        waitFor("Write a comment")
        waitFor("Same on line 9", substring = true)
    }

    @Test
    fun attestAJonasPostAndChallengeRulesShowTheServerError() {
        openFeed()
        press("Evidence ·", inPost("Line 12 runs"))
        field("Note").performTextInput("I take that bus")
        tap("Submit")
        // The attestation line lists the author, label, kind, weight and note; the whole string is
        // matched so a change to any part fails the test.
        waitFor("Amara Okafor (A) · FIRSTHAND · weight 0.937 · I take that bus", substring = true)
        // The status changes because of the attestation submitted above.
        waitFor("Unverified → Supported", substring = true)
        tap("Challenge")
        // Submitting without a reason lets the server reject the challenge, and its message is
        // shown.
        tap("Submit")
        waitFor("Give a reason for the challenge", substring = true)
    }

    @Test
    fun addASourceToAPost() {
        openFeed()
        press("Evidence ·", inPost("Line 12 runs"))
        tap("Add source")
        field("Source label").performTextInput("TCL timetable")
        tap("Submit")
        waitFor("Amara Okafor · TCL timetable · PENDING", substring = true)
        // 501 is the id of this post, as its copied link in the next test shows.
        assertTrue(shared("sources").any { it.getString("label") == "TCL timetable" && it.getLong("post_id") == 501L })
    }

    @Test
    fun postMenuCopiesTheLinkAndReportsOnlyOthersPosts() {
        openFeed()
        postMenu("Line 12 runs")
        tap("Copy post link")
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The link is built from the author's username and the post id.
        assertEquals("https://social.example/jonas.berg?post=501", clipboard.primaryClip!!.getItemAt(0).text)
        postMenu("Line 12 runs")
        tap("Report")
        waitFor("Report submitted")
        assertTrue(shared("reports").any { it.getLong("post_id") == 501L && it.getString("username") == "amara.okafor" })
        // This event post belongs to the signed-in account (its link below names that account),
        // and its menu offers no Report.
        postMenu("Blood drive")
        waitFor("Copy post link")
        assertFalse(shows("Report"))
    }

    @Test
    fun eventReminderRingsTenMinutesBeforeAndLinksToTheAuthor() {
        openFeed()
        postMenu("Blood drive")
        tap("Remind me")
        waitFor("Reminder set for 10 minutes before")
        // Robolectric's shadow exposes the alarm the app set.
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!
        // Worked value: the event time in seconds is multiplied by 1000, and 10 × 60 × 1000 =
        // 600,000 ms is subtracted.
        assertEquals(1893456000L * 1000 - 10 * 60 * 1000, alarm.triggerAtMs)
        // The alarm's intent is handed straight to the receiver, because Robolectric does not fire
        // alarms.
        PostReminderReceiver().onReceive(app, shadowOf(alarm.operation).savedIntent)
        val note = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Event starts in 10 minutes", note.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        // The notification opens a link to the author's profile, carrying the post id.
        assertEquals("https://social.example/amara.okafor?post=502", shadowOf(note.contentIntent).savedIntent.dataString)
        postMenu("Line 12 runs")
        // This post has no event time, so the menu offers no reminder.
        assertFalse(shows("Remind me"))
        // An event that starts within ten minutes, or a post without a time, gets no reminder.
        val soon = SocialApi.feed().first { it.id == 502L }.copy(eventEpoch = System.currentTimeMillis() / 1000 + 300)
        assertEquals(ReminderResult.TOO_LATE, PostReminderScheduler.schedule(app, soon))
        assertEquals(ReminderResult.NO_TIME, PostReminderScheduler.schedule(app, soon.copy(eventEpoch = null)))
        // The notification's link opens the app on the author's profile.
        scenario.close()
        launch(shadowOf(note.contentIntent).savedIntent.dataString)
        // After a new launch only the face gate is passed, not the sign-in form.
        unlockWithFace()
        waitFor("@amara.okafor")
    }

    @Test
    fun searchFindsPeopleAndBusinessesAndOpensAPerson() {
        signIn()
        tap("Search")
        search("Kape")
        waitFor("Businesses")
        waitFor("Kape Ni Lola", substring = true)
        // A business-only match shows no People heading.
        assertFalse(shows("People"))
        search("Atlantis")
        waitFor("No people or businesses found.")
        search("jonas")
        waitFor("People")
        press("Jonas Berg")
        // Opening the person shows the public profile's summary line.
        waitFor("41yo Bus driver in Lyon", substring = true)
    }

    @Test
    fun publicProfileShowsPostsAndLiveLocationAndAsksToConnect() {
        openFeed("preview", "000000")
        // The author name on a feed card leads to that author's profile.
        tap("Jonas Berg")
        waitFor("41yo Bus driver in Lyon", substring = true)
        waitFor("Line 12 runs 15 minutes late", substring = true)
        waitFor("Live location · Part-Dieu", substring = true)
        tap("Ask to connect")
        waitFor("Request sent · Friend")
        // The request is stored as PENDING, from the preview account to the requested user.
        assertTrue(shared("connections").any { it.getString("from") == "preview" && it.getString("to") == "jonas.berg" && it.getString("status") == "PENDING" })
    }

    @Test
    fun aLinkToAnUnknownProfileShowsTheServerError() {
        signIn(link = "https://social.example/nobody")
        // The server's error text for the unknown profile is shown on screen.
        waitFor("Profile 404")
    }

    @Test
    fun myProfileAcceptsAConnectionRequest() {
        signIn()
        tap("Settings")
        tap("Political Profile")
        // The signed-in account already has a request waiting on the server.
        waitFor("Connection requests")
        waitFor("Colleague", substring = true)
        tap("Accept")
        // The section disappears once no pending requests are left.
        compose.waitUntil(10_000) { !shows("Connection requests") }
        assertTrue(shared("connections").any { it.getString("from") == "jonas.berg" && it.getString("to") == "amara.okafor" && it.getString("status") == "ACTIVE" })
        tap("Connections")
        // Accepted connections are shown against a limit of 150.
        waitFor("1 / 150 accepted", substring = true)
        waitFor("Jonas Berg", substring = true)
        // Amara follows a debt of Jonas's, so he is marked as a required connection.
        waitFor("* Required")
    }

    @Test
    fun pairFindsSomeoneThenMutesAndEnds() {
        // Without camera and microphone grants, Pair could not start.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        signIn()
        tap("Pair")
        // The signal socket's opening hides the button for a moment ("Connecting"), so a tap may miss: tap until the search starts.
        tapUntil("Start Pair") { shows("Searching for someone", substring = true) }
        // The other person: a second client of the pair socket, which answers the app's offer.
        val heard = java.util.concurrent.CopyOnWriteArrayList<String>()
        // This second socket plays the other person in the pair queue.
        OkHttpClient().newWebSocket(Request.Builder().url("wss://signal.example/pair-signal").build(), object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                val type = JSONObject(text).getString("type").also { heard += it }
                // "ready" means this client is connected; "find" puts it in the matching queue.
                if (type == "ready") webSocket.send("""{"type":"find"}""")
                // Only the side told it is the initiator sends the offer, with a minimal SDP.
                if (type == "matched" && JSONObject(text).getBoolean("initiator")) webSocket.send(JSONObject().put("type", "offer").put("sdp", "v=0\r\nm=video 9 RTP/AVP 96\r\n").toString())
                // When the app is the initiator, its offer is answered so the call can proceed.
                if (type == "offer") webSocket.send(JSONObject().put("type", "answer").put("sdp", "v=0\r\nm=video 9 RTP/AVP 96\r\n").toString())
            }
        })
        tap("Mute")
        waitFor("Unmute")
        tap("Flip")
        // Next: the other person is told and matched again, and sends the offer this time.
        tap("Next")
        // After Next the peer is told "peer-left" and matched again, so "matched" has now arrived
        // twice.
        compose.waitUntil(10_000) { "peer-left" in heard && heard.count { it == "matched" } == 2 }
        waitFor("Next")
        // The "Finding someone new" note covers the buttons until it goes.
        compose.waitUntil(10_000) { !shows("Finding someone new") }
        tap("End")
        waitFor("Start Pair")
        // Ending the call sends this client a second "peer-left".
        compose.waitUntil(10_000) { heard.count { it == "peer-left" } == 2 }
    }
}
