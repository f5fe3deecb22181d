/*
 * Acts as a click handler that joins or cancels one user's volunteer registration. Each click
 * launches a coroutine that sets loading, clears error and calls the API. On success it reports a
 * message through onAction and passes the shared states to reloadCivicPoints; on failure it stores
 * the message and clears loading.
 */
package com.talsadex.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CivicPointsVolunteerClick(
    private val scope: CoroutineScope,
    private val canCancel: Boolean,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val username: String,
    private val opportunity: CitizenCivicVolunteerOpportunity,
    private val onAction: (String) -> Unit,
    private val data: MutableState<CitizenCivicPointsData?>
) : () -> Unit {

    override fun invoke() {
        scope.launch {
            loading.value = true
            error.value = null
            // canCancel picks both the API action and the success message.
            val action = if (canCancel) "CANCEL" else "JOIN"
            runCatching {
                CitizenStateApi.civicVolunteer(username, opportunity.id, action)
            }.onSuccess {
                onAction(if (canCancel) "Volunteer registration cancelled" else "Volunteer opportunity joined")
                reloadCivicPoints(scope, loading, error, username, data)
            }.onFailure { e ->
                error.value = e.message ?: "Volunteer action failed"
                loading.value = false
            }
        }
    }
}
