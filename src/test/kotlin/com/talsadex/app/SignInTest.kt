/*
 * Checks account-number sign-in directly against CitizenAccountSession, without the UI: a wrong
 * PIN returns an error message and leaves the user signed out, and the right PIN returns null,
 * signs in, resolves the username and stores a token.
 */
package com.talsadex.app

import android.content.Context
import android.os.Looper
import com.talsadex.stubs.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @Test
    fun signInWithAccountNumberAndPin() {
        StubServer.ensureStarted()
        val context = RuntimeEnvironment.getApplication()
        // The session keeps the first context it is given, and it outlives a test in one sandbox.
        CitizenAccountSession::class.java.getDeclaredField("appContext").apply { isAccessible = true }.set(CitizenAccountSession, null)
        CitizenAccountSession.init(context)

        // signIn returns an error message on failure and null on success.
        assertEquals("Account number, username or PIN is incorrect", runBlocking { CitizenAccountSession.signIn("104220003187", "111111") })
        // Session state is applied on the main looper, so the looper is drained before signedIn is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(CitizenAccountSession.signedIn)

        assertNull(runBlocking { CitizenAccountSession.signIn("104220003187", "246810") })
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(CitizenAccountSession.signedIn)
        // Sign-in by account number still results in the username being known.
        assertEquals("amara.okafor", CitizenAccountSession.username)
        // The token is persisted in the account preferences file, so a missing or blank token
        // fails the test.
        assertTrue(context.getSharedPreferences("talsadex_account", Context.MODE_PRIVATE).getString("token", "").orEmpty().isNotBlank())
    }
}
