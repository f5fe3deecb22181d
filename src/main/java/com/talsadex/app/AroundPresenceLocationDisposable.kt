/*
 * Stops location updates for the given callback on dispose. The removal is wrapped in runCatching
 * so any failure stays inside dispose.
 */
package com.talsadex.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

import com.google.android.gms.location.FusedLocationProviderClient

internal class AroundPresenceLocationDisposable(
    private val scope: DisposableEffectScope,
    private val client: FusedLocationProviderClient,
    private val callback: AroundPresenceLocationCallback
) : DisposableEffectResult {
    override fun dispose() {
        runCatching { client.removeLocationUpdates(callback) }
    }
}
