/*
 * Two Robolectric UI tests drive the Weather tile through helpers inherited from AppTest. The
 * first seeds the weather preferences with a region and its saved forecast before sign-in and
 * expects that copy to show. It then picks another area and expects a live forecast with no
 * saved-copy notice. The second files a hail report for Manila, then checks the confirmation, the
 * listed entry and the last stored weather_report record.
 */
package com.talsadex.app

import android.content.Context
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.RuntimeEnvironment

/** Weather (issue 16), opened from the Access tab's "Weather" tile. */
class WeatherTest : AppTest() {
    @Test fun weatherByAreaWithTheSavedCopy() {
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("citizen_official_weather", Context.MODE_PRIVATE)
        // commit() writes at once, so the region and its saved forecast are in place before signIn
        // opens the screen.
        prefs.edit().putString("region", "OLD").putString("regionLabel", "Old town").putString("public_forecasts_OLD", """{"items":[{"location_name":"Old town","headline":"Saved sunshine"}]}""").putLong("public_forecasts_OLD_when", 5L).commit()
        signIn(); openTile("Weather")
        // The unknown area's feed is refused, so the saved copy shows.
        waitFor("Saved information", substring = true); waitFor("Saved sunshine", substring = true)
        tap("Old town"); tap("Cebu City")
        waitFor("Scattered showers", substring = true); assertFalse(shows("Saved information", substring = true))
    }

    @Test fun citizenReportAwaitsVerification() {
        signIn(); openTile("Weather")
        tap("Reports"); waitFor("You have not submitted any weather reports."); tap("Submit weather report")
        tap("Choose area"); tap("Manila"); tap("Heavy rain"); tap("Hail")
        field("What happened, where, and when?").performTextReplacement("Hail on Roxas Boulevard at noon"); tap("Send report")
        waitFor("Report submitted. A weather officer must verify it before it appears as an alert.")
        waitFor("Citizen report · hail")
        // The record keeps the area label as picked but the hazard as an upper-case code, while
        // the list above shows it lower-case.
        records("weather_report").last().let { assertEquals(listOf("Manila", "HAIL"), listOf(it.getString("area_description"), it.getString("hazard"))) }
    }
}
