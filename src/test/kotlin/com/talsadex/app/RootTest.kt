package com.talsadex.app

import androidx.test.espresso.Espresso
import org.junit.Assert.assertFalse
import org.junit.Test

class RootTest : AppTest() {
    @Test
    fun signInReachesHomeThenEachTabOpensItsDashboard() {
        signIn()
        waitFor("Around")
        tap("Journey"); waitFor("Live with dignity")
        tap("Access"); waitFor("Quick actions")
        tap("Participate"); waitFor("CIVIC POINTS")
        tap("Settings"); waitFor("Personal and Profile")
    }

    @Test
    fun signInShowsTheServersErrorAndTheAppsOwnMessage() {
        launch()
        submitSignIn("amara.okafor", "111111")
        waitFor("Account number, username or PIN is incorrect")
        submitSignIn("", "12-34")
        waitFor("Account number or username and a 6-digit PIN are required")
    }

    @Test
    fun deepLinkOpensThatUsersProfileAndBackClosesIt() {
        signIn(link = "https://talsadex.com/jonas.berg")
        waitFor("Jonas Berg", substring = true)
        Espresso.pressBack()
        compose.waitForIdle()
        waitFor("Around")
        assertFalse(shows("Jonas Berg", substring = true))
    }
}
