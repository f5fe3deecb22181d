/*
 * Renders CountryButtonLabel alone under Robolectric and checks that its text follows the observed
 * code: a blank code shows the choose prompt and a set code shows the change prompt.
 */
package com.talsadex.app

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BuildSmokeTest {
    @get:Rule val compose = createComposeRule()

    @Test
    fun countryButtonLabelFollowsTheChosenCode() {
        val code = mutableStateOf(" ")
        compose.setContent { CountryButtonLabel(code) }
        compose.onNodeWithText("Choose incident country").assertExists()
        // Writing the state value recomposes the label, and the finder on the next line waits for
        // Compose to go idle before it matches.
        code.value = "US"
        compose.onNodeWithText("Change incident country").assertExists()
    }
}
