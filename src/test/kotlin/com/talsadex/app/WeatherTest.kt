package com.talsadex.app

import android.content.Context
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Weather (issue 16): no entry of the app opens it yet, so the screen is shown directly after sign-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class WeatherTest {
    @get:Rule val compose = createComposeRule()

    @Test fun weatherByAreaWithTheSavedCopy() {
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("citizen_official_weather", Context.MODE_PRIVATE)
        prefs.edit().putString("region", "OLD").putString("regionLabel", "Old town").putString("public_forecasts_OLD", """{"items":[{"location_name":"Old town","headline":"Saved sunshine"}]}""").putLong("public_forecasts_OLD_when", 5L).apply()
        compose.signedIn { CitizenWeatherScreen() }
        // The unknown area's feed is refused, so the saved copy shows.
        compose.see("Saved information"); compose.see("Saved sunshine")
        compose.tap("Old town"); compose.tap("Cebu City")
        compose.see("Scattered showers"); assertFalse(compose.onAllNodes(hasText("Saved information", substring = true)).fetchSemanticsNodes().isNotEmpty())
    }
}
