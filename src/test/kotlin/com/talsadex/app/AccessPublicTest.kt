/*
 * Drives the public information screens opened from the Access tab, plus Country Status opened
 * from Participate, and checks that each shows its expected text. Every test signs in first. The
 * access helper then taps Access and one action button by its label, so most tests only name an
 * action and the text to wait for.
 */
package com.talsadex.app

import androidx.compose.ui.test.performTextReplacement
import org.junit.Test
import org.robolectric.annotation.Config

/** Issue 8: the public information the Access tab opens (and Country Status, from Participate). */
@Config(qualifiers = "w411dp-h2400dp")
class AccessPublicTest : AppTest() {
    private fun access(action: String) { signIn(); tap("Access"); tap(action) }

    @Test
    fun natureShowsTheCallingProfile() {
        access("Nature")
        waitFor("Calling: Nursing (Care)"); waitFor("Fit 79 · STRONG")
    }

    @Test
    fun constitutionAndActsSwitchTabs() {
        access("Constitution & Acts")
        waitFor("Art. 1 · Dignity")
        tap("Acts of Parliament"); waitFor("Act 7 · Civil Registry Act")
    }

    @Test
    fun publicStateOpensASection() {
        access("Public State")
        waitFor("Seven members, elected 2026.")
        tap("Budget"); waitFor("Budget 2026")
    }

    @Test
    fun civilizationStatusOpensAnEraAndAPhase() {
        access("Civilization Status")
        tap("Industrial era"); tap("Steam"); waitFor("Guild")
    }

    @Test
    fun countryStatusOpensAGovernmentDetail() {
        signIn(); tap("Participate"); tap("Country Status")
        tap("Republic of the Eagle")
        waitFor("GOVERNMENT DETAIL"); waitFor("Transition Council")
    }

    @Test
    fun actsOpenTheirLinkedServices() {
        access("Act Delivery")
        tap("View"); tap("Choose online service")
        waitFor("Service standard: 10 working days")
        // A linked service the catalogue names otherwise opens by its own id.
        tap("Access"); tap("Act Delivery"); waitFor("Transit Act")
        // Filtering the Act list to "transit" brings up the Act whose linked pass has a
        // 3-working-day standard, which tells it apart from the 10-day service opened first.
        field("Search Acts or services").performTextReplacement("transit")
        tap("View"); tap("Monthly transit pass")
        waitFor("Service standard: 3 working days")
    }

    @Test
    fun disputesOpenTheDisputeForm() {
        access("Disputes")
        waitFor("Respondent UID")
    }
}
