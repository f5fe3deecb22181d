package com.talsadex.app

import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import com.talsadex.stubs.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Issue 18: the feed, posts, comments, evidence, reports, profiles and connections, as a user taps them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class SocialTest {
    @get:Rule val compose = createComposeRule()
    private val actions = mutableListOf<String>()
    private val opened = mutableListOf<Entry>()

    private fun text(value: String): SemanticsNodeInteraction {
        try { compose.waitUntil(8_000) { compose.onAllNodesWithText(value, substring = true).fetchSemanticsNodes().isNotEmpty() } }
        catch (e: Throwable) { println("DEBUG-TREE " + compose.onAllNodes(androidx.compose.ui.test.isRoot()).printToString()); throw e }
        return compose.onAllNodesWithText(value, substring = true)[0]
    }

    private fun shared(kind: String) = StubServer.records("*", "social-$kind")

    /** Jonas's seeded post, as the feed sends it to the signed-in user. */
    private fun jonasPost() = SocialApi.feed().first { it.id == 501L }

    @Test
    fun feedShowsPostsAndPublishesAPaidPost() {
        socialSignIn("amara.okafor", "246810")
        compose.setContent { FeedContent({ actions += it }, { opened += it }) }
        text("Line 12 runs 15 minutes late")
        text("Share something with your city").performClick()
        compose.onNodeWithText("What's happening?").performTextInput("Cycle lane on Rue Garibaldi is open")
        compose.onNodeWithText("Review").performClick()
        text("Pay EUR 1.00 & Publish").performClick()
        compose.waitUntil(8_000) { compose.onAllNodesWithText("Share something with your city", substring = true).fetchSemanticsNodes().isNotEmpty() }
        text("Cycle lane on Rue Garibaldi is open")
        assertTrue(shared("posts").any { it.getString("body") == "Cycle lane on Rue Garibaldi is open" && it.getBoolean("published") })
        text("Amara Okafor").performClick()
        assertEquals("amara.okafor", opened.last().profileUsername)
    }

    @Test
    fun quoteShowsUnmetRequirementsAndShortfall() {
        socialSignIn("preview", "000000")
        compose.setContent { FeedComposerCard(true, {}, {}, { actions += it }, { _, _ -> }) }
        compose.onNodeWithText("What's happening?").performTextInput("The mayor took a bribe")
        compose.onNodeWithText("Basis").performClick()
        compose.onNodeWithText("Allegation").performClick()
        compose.onNodeWithText("Who is it about?").performTextInput("The mayor")
        compose.onNodeWithText("Review").performClick()
        text("• Describe the alleged act")
        text("Short by EUR 5.00")
        compose.onNodeWithText("Review").assertExists()
    }

    @Test
    fun commentOnAPost() {
        socialSignIn("amara.okafor", "246810")
        val post = jonasPost()
        compose.setContent { SocialPostCard(post, {}, { actions += it }, { _, _ -> }, {}) }
        text("Comments (").performClick()
        text("Write a comment").performTextInput("Same on line 9")
        compose.onNodeWithText("Send").performClick()
        text("Same on line 9")
        assertTrue(shared("comments").any { it.getString("body") == "Same on line 9" && it.getString("username") == "amara.okafor" })
    }

    @Test
    fun attestAJonasPostAndChallengeRulesShowTheServerError() {
        socialSignIn("amara.okafor", "246810")
        val post = jonasPost()
        compose.setContent { SocialPostCard(post, {}, { actions += it }, { _, _ -> }, {}) }
        text("Evidence ·").performClick()
        compose.onNodeWithText("Note").performTextInput("I take that bus")
        compose.onNodeWithText("Submit").performClick()
        compose.waitUntil(8_000) { "Evidence recorded" in actions }
        text("Amara Okafor (A) · FIRSTHAND · weight 0.825 · I take that bus")
        text("Unverified → Supported")
        compose.onNodeWithText("Challenge").performClick()
        compose.onNodeWithText("Submit").performClick()
        text("Give a reason for the challenge")
    }

    @Test
    fun postMenuCopiesTheLinkAndReportsOnlyOthersPosts() {
        socialSignIn("amara.okafor", "246810")
        val posts = SocialApi.feed()
        compose.setContent {
            Column {
                SocialPostCard(posts.first { it.id == 501L }, {}, { actions += it }, { _, _ -> }, {})
                SocialPostCard(posts.first { it.id == 502L }, {}, { actions += it }, { _, _ -> }, {})
            }
        }
        compose.onAllNodesWithContentDescription("Post menu")[0].performClick()
        text("Copy post link").performClick()
        val clipboard = RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("https://social.example/jonas.berg?post=501", clipboard.primaryClip!!.getItemAt(0).text)
        compose.onAllNodesWithContentDescription("Post menu")[0].performClick()
        text("Report").performClick()
        compose.waitUntil(8_000) { "Report submitted" in actions }
        assertTrue(shared("reports").any { it.getLong("post_id") == 501L && it.getString("username") == "amara.okafor" })
        compose.onAllNodesWithContentDescription("Post menu")[1].performClick()
        text("Copy post link")
        assertEquals(0, compose.onAllNodesWithText("Report").fetchSemanticsNodes().size)
    }

    @Test
    fun publicProfileShowsPostsAndLiveLocationAndAsksToConnect() {
        socialSignIn("preview", "000000")
        compose.setContent { SocialPublicProfileScreen("jonas.berg", { opened += it }, { actions += it }) }
        text("41yo Bus driver in Lyon")
        text("Line 12 runs 15 minutes late")
        text("Live location · Part-Dieu").performClick()
        assertEquals(45.7606, opened.last().profileLocationLat!!, 0.0)
        assertEquals("profile-location", opened.last().serviceDomain)
        text("Ask to connect").performClick()
        text("Request sent · Friend")
        assertTrue(shared("connections").any { it.getString("from") == "preview" && it.getString("to") == "jonas.berg" && it.getString("status") == "PENDING" })
    }

    @Test
    fun myProfileAcceptsAConnectionRequest() {
        socialSignIn("amara.okafor", "246810")
        compose.setContent { ProfileContent { opened += it } }
        text("Connection requests")
        text("Colleague")
        compose.onNodeWithText("Accept").performClick()
        compose.waitUntil(8_000) { compose.onAllNodesWithText("Connection requests").fetchSemanticsNodes().isEmpty() }
        assertTrue(shared("connections").any { it.getString("from") == "jonas.berg" && it.getString("to") == "amara.okafor" && it.getString("status") == "ACTIVE" })
        compose.onNodeWithText("Connections").performClick()
        text("1 / 150 accepted")
        text("Jonas Berg")
    }
}

internal fun socialSignIn(username: String, pin: String) {
    StubServer.ensureStarted()
    CitizenAccountSession.init(RuntimeEnvironment.getApplication())
    check(runBlocking { CitizenAccountSession.signIn(username, pin) } == null)
    shadowOf(Looper.getMainLooper()).idle()
}
