/*
 * On first composition, starts the traffic watch foreground service if location permission is
 * already granted. Otherwise it requests fine and coarse location once, recording in private
 * shared preferences that it asked. Whatever the user answers, the permission callback tries to
 * start the service. startLocationTraffic rechecks fine permission and the signed-in session
 * before it does anything.
 */
package com.talsadex.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat

@Composable
fun CitizenLocationLifecycle() {
    val context = LocalContext.current
    val preferences = remember { context.getSharedPreferences("talsadex_location_prompt", Context.MODE_PRIVATE) }
    // The result map is ignored because startLocationTraffic checks permission itself.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { startLocationTraffic(context) }
    LaunchedEffect(Unit) {
        if (context.grantedLocation()) {
            startLocationTraffic(context)
        } else if (!preferences.getBoolean("asked_once", false)) {
            // The permission prompt is shown only once.
            preferences.edit().putBoolean("asked_once", true).apply()
            launcher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
        }
    }
}

private fun Context.grantedLocation(): Boolean =
    ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

private fun startLocationTraffic(context: Context) {
    // A coarse-only grant passes grantedLocation but stops here, so the service needs fine
    // location and a signed-in session.
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || !CitizenAccountSession.signedIn) {
        return
    }
    // Any exception from starting the service is swallowed, so a failed start is silent.
    runCatching {
        ContextCompat.startForegroundService(
            context,
            Intent(context, TrafficWatchService::class.java),
        )
    }
}
