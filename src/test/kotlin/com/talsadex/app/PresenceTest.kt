package com.talsadex.app

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.talsadex.stubs.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Issue 12: checking in at nearby businesses by GPS, and the automatic presence at establishments. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class PresenceTest {
    @get:Rule val compose = createComposeRule()
    private val app: Application = RuntimeEnvironment.getApplication()

    /** Signed in, location allowed and a fresh GPS fix at the bakery of stubs/seed/home.json. */
    private fun atTheBakery(username: String, pin: String): Location {
        StubServer.ensureStarted()
        CitizenAccountSession.init(app)
        check(runBlocking { CitizenAccountSession.signIn(username, pin) } == null)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 14.5995; longitude = 120.9842; accuracy = 12f; time = System.currentTimeMillis() }
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).apply {
            setProviderEnabled(LocationManager.GPS_PROVIDER, true)
            simulateLocation(fix)
        }
        shadowOf(Looper.getMainLooper()).idle()
        return fix
    }

    private fun text(value: String) = compose.waitUntil(5_000) { compose.onAllNodesWithText(value, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun checksInAddsABusinessAndChecksOut() {
        atTheBakery("preview", "000000")
        val active = mutableStateOf(emptyList<TimelineLocationVisit>())
        compose.setContent { CitizenLocationCheckinPanel(active.value) {} }
        text("Sampaguita Bakery")
        compose.onAllNodesWithText("Check in")[1].performClick()
        text("Checked in at Sampaguita Bakery")

        compose.onNodeWithText("Add business").performClick()
        compose.onNodeWithText("Business name").performTextInput("Kanto Store")
        compose.onNodeWithText("Create and check in").performClick()
        text("Added and checked in at Kanto Store")
        text("Citizen added · unverified")

        val visit = StubServer.records("preview", "visit")[0].getString("checkin_id")
        active.value = listOf(TimelineLocationVisit(visit, "Sampaguita Bakery", "", "", "", null, null, "VISITOR", "", "", "OPEN", ""))
        compose.onNodeWithText("Check out").performClick()
        text("Checked out")
        assertEquals("CHECKED_OUT", StubServer.records("preview", "visit")[0].getString("status"))
    }

    @Test
    fun enteringAnEstablishmentChecksInAutomaticallyAndSetsItsReminders() {
        val fix = atTheBakery("jonas.berg", "135790")
        EstablishmentPresenceManager.registerAt(app, fix)
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        val deadline = System.currentTimeMillis() + 5_000
        while (notifications.allNotifications.isEmpty() && System.currentTimeMillis() < deadline) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() }
        val shown = notifications.allNotifications.single()
        assertEquals("Sampaguita Bakery", shown.extras.getString("android.title"))
        assertEquals(true, shown.extras.getString("android.text")!!.startsWith("Checked in automatically. Normal visit ends "))
        assertEquals(3, shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms.size)
        assertEquals("INSIDE", StubServer.records("jonas.berg", "presence")[0].getString("state"))
    }
}
