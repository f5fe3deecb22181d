/*
 * Exercises the mobility screens against the stub server, with location simulated through
 * Robolectric's location shadow. Tests feed readings with fix(), which builds a Location and hands
 * it to the shadow LocationManager. They then idle the main looper so the app's listeners run
 * before StubServer records are checked. Navigation into other apps is read from the shadow
 * activity's started intents or answered through receiveResult. The Timeline parser is also called
 * directly on files written to the cache directory.
 */
package com.talsadex.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.talsadex.stubs.StubServer
import java.io.File
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Issue 19: Around, Traffic Watch, directions, community guides, city search and the Timeline, as a user taps them. */
@Config(qualifiers = "w411dp-h2000dp")
class MobilityTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()

    /** A GPS fix at [lat], [lng], [seconds] after boot, as Android's location service hands it on. */
    private fun fix(lat: Double, lng: Double, seconds: Long) = Location("gps").apply {
        latitude = lat; longitude = lng; accuracy = 10f
        // elapsedRealtimeNanos takes the given seconds, so a test sets the spacing between
        // readings exactly, independent of wall-clock time.
        time = System.currentTimeMillis(); elapsedRealtimeNanos = seconds * 1_000_000_000L
        // The reading is delivered inside apply, so each call both builds and sends it.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(this)
    }

    private fun located() {
        // Both location permissions are granted before the first reading so the app may use it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Stamped at the current uptime so the reading counts as current.
        fix(45.764, 4.8357, SystemClock.elapsedRealtime() / 1000)
    }

    @Test
    fun aroundListsPeopleAndPlacesOpensAProfileAndABusinessAndPublishesMyPresence() {
        located()
        // Sharing is switched on before sign-in, so opening Around starts publishing.
        ProfileLiveLocationManager.setSharing(app, true)
        signIn()
        waitFor("Traffic Watch ·", substring = true)
        compose.onNode(hasContentDescription("Show list")).performClick()
        waitFor("Road works on Rue Garibaldi", substring = true)
        waitFor("Blood drive", substring = true)
        // Each fix while Around is open publishes my presence.
        fix(45.764, 4.8357, SystemClock.elapsedRealtime() / 1000 + 10)
        // Idling the main looper delivers the simulated reading to the app's listener.
        shadowOf(Looper.getMainLooper()).idle()
        compose.waitUntil(10_000) { StubServer.records("amara.okafor", "live_location").isNotEmpty() }
        assertEquals(45.764, StubServer.records("amara.okafor", "live_location").last().getDouble("latitude"), 1e-9)
        // A business row opens the business's portal page in the browser.
        tap("Boulangerie des Halles")
        lateinit var page: String
        // The business row starts an outside activity, and the data of its intent is the page
        // address.
        scenario.onActivity { page = shadowOf(it).nextStartedActivity.dataString!! }
        assertEquals("https://business.portal.example/profile/?business_id=BIZ-300", page)
        tap("Jonas Berg")
        // A person row opens that person's profile, which its summary line identifies.
        waitFor("41yo Bus driver in Lyon", substring = true)
    }

    @Test
    fun trafficWatchStartsAfterSignInAndContributesFlowThatTheOverlayShows() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        signIn("jonas.berg", "135790")
        // Pulls started services until the Traffic Watch one appears; generateSequence stops at
        // null, so first() throws if the service was never started.
        val started = generateSequence { shadowOf(app).nextStartedService }.first { it.component?.className == TrafficWatchService::class.java.name }
        // Robolectric does not run a started service on its own, so it is built from the captured
        // intent, created and given a start command.
        Robolectric.buildService(TrafficWatchService::class.java, started).create().startCommand(0, 1)
        // 55 m in 60 s, a walker's pace, is no vehicle flow; 300 m north in the next 30 s (36 km/h) is.
        fix(45.7500, 4.8500, 1_000)
        fix(45.7505, 4.8500, 1_060)
        fix(45.7532, 4.8500, 1_090)
        shadowOf(Looper.getMainLooper()).idle()
        // Observations are read across every account, and the wildcard query finds the one from
        // this user.
        compose.waitUntil(10_000) { StubServer.records("*", "traffic-observations").any { it.getString("user") == "jonas.berg" } }
        tap("Search")
        tap("Around")
        // The Around overlay's count reflects the observation just contributed.
        waitFor("Traffic Watch · 1 observations")
    }

    @Test
    fun directionsGiveRouteOptionsAndStepsOrTheServerError() {
        signIn()
        tap("Get directions")
        field("From").performTextInput("Lyon Part-Dieu")
        field("To").performTextInput("Atlantis")
        tap("Find route")
        // An unknown destination makes the server answer with an error, shown in place of routes.
        waitFor("No place found for Atlantis", substring = true)
        field("To").performTextReplacement("Villeurbanne")
        tap("Find route")
        // Replacing only the destination and searching again gives routes, the first labelled
        // Fastest, along with numbered steps.
        waitFor("Lyon Part-Dieu → Villeurbanne", substring = true)
        waitFor("Fastest ·", substring = true)
        waitFor("Alternative 2 ·", substring = true)
        waitFor("1. Head towards Villeurbanne", substring = true)
    }

    @Test
    fun communityGuidesAreFoundAndShared() {
        signIn()
        tap("Get directions")
        tap("Community directions")
        waitFor("Take tram T1 towards IUT Feyssine", substring = true)
        tap("Share")
        field("Starting place").performTextInput("Croix-Rousse")
        field("Destination").performTextInput("Bellecour")
        field("Step 1").performTextInput("Walk down the Montée de la Grande Côte")
        field("Step 2").performTextInput("Cross the Saône at Pont La Feuillée")
        tap("Submit for verification")
        // A shared guide reaches the server awaiting verification, so its status is PENDING.
        compose.waitUntil(10_000) { StubServer.records("*", "community-guides").any { it.getString("origin_label") == "Croix-Rousse" } }
        assertEquals("PENDING", StubServer.records("*", "community-guides").last().getString("status"))
    }

    @Test
    fun citySearchShowsTheChosenPlace() {
        signIn()
        tap("City")
        // A short prefix matches several cities, and choosing one shows only that place on the
        // map.
        field("City").performTextInput("Man")
        tap("Find City")
        tap("Manila, Metro Manila, Philippines")
        waitFor("MapLibre", substring = true)
        assertFalse(shows("Cebu City", substring = true))
    }

    @Test
    fun timelineShowsVisitsImportsAnExportAndDeletesIt() {
        signIn()
        tap("Timeline")
        waitFor("Croix-Rousse hospital", substring = true)
        waitFor("2026-12-14", substring = true)
        tap("Import Timeline file")
        // Answers the file picker the screen started with the export written below, as if the user
        // had chosen it.
        scenario.onActivity {
            val picked = shadowOf(it).nextStartedActivityForResult
            shadowOf(it).receiveResult(picked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(exportFile())))
        }
        // The preview counts the two visits and one journey kept from the export.
        waitFor("2 visits · 1 journeys", substring = true)
        val before = StubServer.records("amara.okafor", "timeline-import").size
        tap("Import 3")
        waitFor("Imported 2 places and 1 journeys.", substring = true)
        // Import adds one record per kept row, three in all.
        assertEquals(before + 3, StubServer.records("amara.okafor", "timeline-import").size)
        waitFor("Recent", substring = true)
        compose.onNode(hasContentDescription("Delete Timeline history")).performClick()
        waitFor("Delete imported Timeline history?")
        tap("Delete Timeline history")
        // Deleting the history empties the account's imported records on the server.
        compose.waitUntil(10_000) { StubServer.records("amara.okafor", "timeline-import").isEmpty() }
    }

    @Test
    fun timelineExportParsingKeepsVisitsAndJourneysAndRejectsOtherFiles() {
        val preview = GoogleTimelineFile.read(app, Uri.fromFile(exportFile()))
        // Three rows survive: the repeated old-style visit counts once, the untimed one is
        // dropped, and the order runs from the latest start to the earliest.
        assertEquals(listOf("TRAVEL", "VISIT", "VISIT"), preview.rows.map { it.type })
        val cafe = preview.rows.first { it.name == "Café des Fédérations" }
        assertEquals(45.7672, cafe.latitude, 1e-9)
        // A start of 10:00 at +01:00 is kept in UTC as 09:00Z.
        assertEquals("2026-11-02T09:00:00Z", cafe.startTime)
        // The journey's name is built from its activity type.
        assertEquals("In passenger vehicle journey", preview.rows[0].name)
        val other = File(app.cacheDir, "other.json").apply { writeText("""{"locations": []}""") }
        val error = runCatching { GoogleTimelineFile.read(app, Uri.fromFile(other)) }.exceptionOrNull()
        // A JSON file with neither supported key is refused with an IOException.
        assertTrue(error is IOException && error.message!!.startsWith("No supported Google Timeline"))
    }

    /**
     * A new-style export (a visit with a geo: point, a journey) and an old-style one (a place visit
     * in E7 degrees, repeated, and an entry without a start time, which is dropped).
     */
    private fun exportFile() = File(app.cacheDir, "timeline.json").apply {
        // E7 values are degrees times ten million, so 457606000 is 45.7606.
        writeText(
            """{"semanticSegments": [
              {"startTime": "2026-11-02T10:00:00+01:00", "endTime": "2026-11-02T11:00:00+01:00",
               "visit": {"topCandidate": {"placeLocation": {"latLng": "geo:45.7672,4.8334"}, "placeName": "Café des Fédérations"}}},
              {"startTime": "2026-11-03T08:00:00Z", "activity": {"start": {"latLng": "45.76,4.83"}, "end": {"latLng": "45.77,4.89"},
               "topCandidate": {"type": "IN_PASSENGER_VEHICLE"}}},
              {"visit": {"topCandidate": {"placeLocation": {"latLng": "geo:45.0,4.0"}}}}],
             "timelineObjects": [
              {"placeVisit": {"location": {"latitudeE7": 457606000, "longitudeE7": 48593000, "name": "Part-Dieu"},
               "duration": {"startTimestamp": "2026-10-30T07:00:00Z"}}},
              {"placeVisit": {"location": {"latitudeE7": 457606000, "longitudeE7": 48593000, "name": "Part-Dieu"},
               "duration": {"startTimestamp": "2026-10-30T07:00:00Z"}}}]}""",
        )
    }
}
