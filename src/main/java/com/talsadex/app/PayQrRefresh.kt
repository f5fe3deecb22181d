package com.talsadex.app

import kotlinx.coroutines.CoroutineScope

/**
 * Refreshes PayQR data, ignoring any failure, then starts a sync.
 */
internal suspend fun CoroutineScope.refreshPayQrStore() {
  runCatching { PayQrStore.refresh() }
  // The sync starts whether or not the refresh above succeeded.
  PayQrStore.syncAsync()
}
