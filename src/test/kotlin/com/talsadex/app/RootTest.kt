/*
 * Checks the app's entry flow: sign-in reaching home and each tab's dashboard, and sign-in errors
 * from the server and from the app's own check. It also covers a profile link opened at sign-in
 * and closed by back, the Face ID gate refusing bad captures, and a rejected session token
 * returning to the form.
 */
package com.talsadex.app

import android.graphics.Bitmap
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
        // An empty username and a PIN that is not six digits bring the app's own message rather
        // than the server's.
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

    @Test
    fun faceIdGateRefusesAWrongPoseOrNoPictureAndUseAnotherAccountSignsOut() {
        launch()
        submitSignIn("amara.okafor", "246810")
        startFaceScan()
        // A turned face, a blank picture and a cancelled camera (null) are each refused at capture
        // 1.
        tap("Capture 1 of 5"); answerCamera(face(-25, 0))
        waitFor("Face the camera directly.")
        tap("Capture 1 of 5"); answerCamera(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888))
        waitFor("Exactly one face must be visible.")
        tap("Capture 1 of 5"); answerCamera(null)
        waitFor("Face capture was cancelled.")
        tap("Cancel")
        tap("Use another account")
        waitFor("Sign in")
    }

    @Test
    fun aSessionTheServerNoLongerAcceptsReturnsToTheForm() {
        signIn()
        // Reflection overwrites the private token, so the next server call, from the Participate
        // tab, is refused and the form returns.
        CitizenAccountSession::class.java.getDeclaredField("tokenValue").apply { isAccessible = true }.set(CitizenAccountSession, "revoked")
        tap("Participate")
        waitFor("Sign in")
    }
}
