/*
 * Removes a wallet identity through CitizenIdWalletApi and keeps any failure message in error,
 * then reloads screen state whether or not the removal succeeded.
 */
package com.talsadex.app

import androidx.compose.runtime.MutableState

/** Removes one wallet identity, then reloads the screen state. */
internal suspend fun removeCountryId(
  id: CitizenWalletId,
  error: MutableState<String?>,
  busyId: MutableState<String?>,
  countryCode: String?,
  loading: MutableState<Boolean>,
  catalog: MutableState<CountryIdCatalog>,
  wallet: MutableState<List<CitizenWalletId>>,
) {
  runCatching { CitizenIdWalletApi.remove(id.walletId) }
    .onFailure { error.value = it.message ?: "Unable to remove ID" }
  // Cleared even after a failure, so the row's Remove button is enabled again.
  busyId.value = null
  countryIdsScreenReload(countryCode, loading, error, catalog, wallet)
}
