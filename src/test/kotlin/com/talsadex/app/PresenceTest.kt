/*
 * Tests GPS check-in at nearby businesses and the automatic presence started on sign-in, using
 * Robolectric shadows to grant permissions and inject a location fix. The atTheBakery helper must
 * run before signIn, so the app's first location read sees the fix. Each test then checks the
 * screen, and also the visit, place and presence records the stub server kept or the notification
 * and alarms the app posted.
 */
package com.talsadex.app

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.compose.ui.test.performTextReplacement
import com.talsadex.stubs.StubServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Issue 12: checking in at nearby businesses by GPS, and the automatic presence at establishments. */
@Config(qualifiers = "w400dp-h2400dp")
class PresenceTest : AppTest() {
    private val app: Application = RuntimeEnvironment.getApplication()

    /** Location allowed and a fresh GPS fix at the bakery of stubs/seed/home.json. */
    private fun atTheBakery(metres: Float = 12f) {
        // Grants both permissions up front, so no permission prompt blocks location or
        // notifications.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        // The accuracy in metres decides whether places are listed: 12 is precise enough, 400 is
        // not. The current time keeps the fix fresh.
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 14.5995; longitude = 120.9842; accuracy = metres; time = System.currentTimeMillis() }
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).apply {
            setProviderEnabled(LocationManager.GPS_PROVIDER, true)
            simulateLocation(fix)
        }
    }

    @Test
    fun checksInAddsABusinessAndChecksOut() {
        atTheBakery()
        signIn("preview", "000000")
        tap("Timeline"); waitFor("Sampaguita Bakery")
        tap("Check in"); waitFor("Checked in · Sampaguita Bakery")
        // The first visit record is the check-in at the seeded business "BIZ-1".
        assertEquals("BIZ-1", StubServer.records("preview", "visit")[0].getString("id"))

        tap("Add business")
        field("Business name").performTextReplacement("Kanto Store")
        tap("Create and check in")
        // The scan that follows clears the message; the new place is listed as the citizen's own.
        waitFor("Citizen added · unverified", substring = true)
        // The created place is stored under the name typed in.
        assertEquals("Kanto Store", StubServer.records("preview", "place")[0].getString("name"))

        // The newest open visit (Kanto Store) is listed first.
        tap("Check out"); waitFor("Checked out")
        // The bakery visit, recorded first, stays open, and the newer Kanto Store visit is the one
        // closed.
        assertEquals(listOf("CHECKED_IN", "CHECKED_OUT"), StubServer.records("preview", "visit").map { it.getString("status") })
    }

    @Test
    fun anImpreciseFixListsNoPlaceToCheckInAt() {
        atTheBakery(metres = 400f)
        signIn()
        tap("Timeline")
        waitFor("Unable to obtain accurate GPS. Move outdoors and try again.")
        // An imprecise fix lists no business at all.
        assertEquals(false, shows("Sampaguita Bakery"))
    }

    @Test
    fun signingInAtAnEstablishmentChecksInAutomaticallyAndSetsItsReminders() {
        atTheBakery()
        // Once signed in, the app starts the presence at establishments.
        signIn("jonas.berg", "135790")
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        val deadline = System.currentTimeMillis() + 10_000
        // Polls for up to 10 seconds, sleeping 50 ms and draining the main looper each round so
        // the app's posted work can run, until a notification appears.
        while (notifications.allNotifications.isEmpty() && System.currentTimeMillis() < deadline) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() }
        // Fails if no notification arrived, or if more than one did.
        val shown = notifications.allNotifications.single()
        // These are the standard title and text extras of the notification.
        assertEquals("Sampaguita Bakery", shown.extras.getString("android.title"))
        assertEquals(true, shown.extras.getString("android.text")!!.startsWith("Checked in automatically. Normal visit ends "))
        // Exactly three alarms must be scheduled for the visit's reminders.
        assertEquals(3, shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms.size)
        assertEquals("INSIDE", StubServer.records("jonas.berg", "presence")[0].getString("state"))
    }
}
