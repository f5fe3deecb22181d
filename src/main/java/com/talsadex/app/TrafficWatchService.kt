/*
 * Runs a foreground location service that samples high-accuracy fused GPS fixes while the user is
 * signed in and fine location is granted. Each fix with in-range coordinates goes to
 * TrafficWatchRecorder.onGps. onCreate sets up the session and posts the ongoing notification
 * first. onStartCommand then checks the preconditions and starts sampling. onDestroy unregisters
 * whatever callback is stored.
 */
package com.talsadex.app

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.Looper
import androidx.core.content.ContextCompat
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority

/**
 * Foreground service that samples GPS fixes for vehicle-flow measurements
 * and hands each valid fix to TrafficWatchRecorder.
 */
class TrafficWatchService : Service() {
  /**
   * Created lazily on first use, once the service has a usable context.
   */
  private val gps by lazy { LocationServices.getFusedLocationProviderClient(this) }
  /**
   * Non-null only while updates are registered, which lets beginSampling skip repeat registrations
   * and onDestroy know what to remove.
   */
  private var callback: LocationCallback? = null

  override fun onCreate() {
    super.onCreate()
    // Must run before onStartCommand reads CitizenAccountSession.signedIn.
    CitizenAccountSession.init(applicationContext)
    getSystemService(NotificationManager::class.java)?.createNotificationChannel(
      NotificationChannel(CHANNEL, "Traffic Watch", NotificationManager.IMPORTANCE_LOW),
    )
    val notification = Notification.Builder(this, CHANNEL)
      .setSmallIcon(android.R.drawable.ic_menu_mylocation)
      .setContentTitle("TALSADEX Traffic Watch")
      .setContentText("GPS vehicle-flow measurements contribute to anonymous traffic estimates")
      .setOngoing(true)
      .build()
    try {
      // From API 29 the overload also declares the location foreground-service type. Any failure
      // to enter the foreground stops the service.
      if (Build.VERSION.SDK_INT >= 29) {
        startForeground(
          NOTIFICATION_ID,
          notification,
          ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION,
        )
      } else {
        startForeground(NOTIFICATION_ID, notification)
      }
    } catch (_: Exception) {
      stopSelf()
    }
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // START_NOT_STICKY keeps the system from recreating a service that declined to run.
    if (!CitizenAccountSession.signedIn) {
      stopSelf()
      return START_NOT_STICKY
    }
    val fine = Manifest.permission.ACCESS_FINE_LOCATION
    if (ContextCompat.checkSelfPermission(this, fine) != PackageManager.PERMISSION_GRANTED) {
      stopSelf()
      return START_NOT_STICKY
    }
    beginSampling()
    // If the system recreates the service, onStartCommand runs again and re-checks sign-in and
    // permission before sampling.
    return START_STICKY
  }

  private fun beginSampling() {
    // Repeated start commands keep the existing registration instead of adding a second callback.
    if (callback != null) return
    val cb = object : LocationCallback() {
      override fun onLocationResult(result: LocationResult) {
        for (location in result.locations) {
          // Drops fixes with impossible coordinates, such as latitude 91.0 or longitude -181.0.
          if (location.latitude !in -90.0..90.0 || location.longitude !in -180.0..180.0) continue
          TrafficWatchRecorder.onGps(applicationContext, location)
        }
      }
    }
    callback = cb
    // Updates target every 12 s, arrive no faster than every 8 s, and come only after at least 35
    // m of movement.
    val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 12_000L)
      .setMinUpdateIntervalMillis(8_000L)
      .setMinUpdateDistanceMeters(35f)
      .build()
    try {
      gps.requestLocationUpdates(request, cb, Looper.getMainLooper())
    } catch (_: Exception) {
      // Reset so that onDestroy does not try to remove a callback that never registered.
      callback = null
      stopSelf()
    }
  }

  override fun onDestroy() {
    callback?.let(gps::removeLocationUpdates)
    callback = null
    super.onDestroy()
  }

  override fun onBind(intent: Intent?): IBinder? = null

  companion object {
    const val CHANNEL = "traffic_watch_location"
    const val NOTIFICATION_ID = 2704
  }
}
