/*
 * Sets up the app on launch: it turns on edge-to-edge drawing, initializes the citizen session and
 * PayQrStore with the application context, and starts EstablishmentPresenceManager. It then passes
 * the first deep-link path segment, or null, to the Compose root.
 */
package com.talsadex.app

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.fragment.app.FragmentActivity

class MainActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        CitizenAccountSession.init(applicationContext)
        PayQrStore.init(applicationContext)
        EstablishmentPresenceManager.start(applicationContext)
        setContent {
            // First path segment of a deep link, if any
            CitizenAuthenticatedRoot(intent?.data?.pathSegments?.firstOrNull())
        }
    }
}
