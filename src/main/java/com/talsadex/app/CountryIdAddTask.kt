/*
 * Adds one supported ID type through the wallet API and stores any failure message in the shared
 * error state. It then clears the busy marker and reloads the country's catalog and wallet.
 */
package com.talsadex.app

import androidx.compose.runtime.MutableState

private class CountryIdAddTask(
    private val doc: SupportedIdType,
    private val error: MutableState<String?>,
    private val busyId: MutableState<String?>,
    private val countryCode: String,
    private val loading: MutableState<Boolean>,
    private val catalog: MutableState<CountryIdCatalog?>,
    private val wallet: MutableState<List<CitizenWalletId>>,
) {
    suspend fun execute() {
        runCatching {
            CitizenIdWalletApi.add(doc.documentTypeId)
        }.onFailure { err ->
            error.value = err.message
        }
        // This runs after success or failure alike, so the busy marker is cleared either way.
        busyId.value = null
        reloadCountryIds(
            countryCode = countryCode,
            loading = loading,
            error = error,
            catalog = catalog,
            wallet = wallet,
        )
    }
}
