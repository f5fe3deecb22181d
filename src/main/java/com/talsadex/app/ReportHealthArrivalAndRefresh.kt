/*
 * Reports arrival for a health appointment by id through CitizenStateApi, then calls refresh with
 * reload on success or stores the failure message in error, holding loading true meanwhile.
 */
package com.talsadex.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun reportHealthArrivalAndRefresh(
    loading: MutableState<Boolean>,
    username: String,
    id: String,
    reload: MutableIntState,
    error: MutableState<String?>,
) {
    loading.value = true
    runCatching {
        CitizenStateApi.reportHealthArrival(username, id)
    }.onSuccess {
        refresh(reload)
    }.onFailure {
        error.value = it.message
    }
    loading.value = false
}
