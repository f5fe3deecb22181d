/*
 * Requests termination of one agreement, then either reports it and reloads or passes the failure
 * message to setError.
 */
package com.talsadex.app

private suspend fun terminateAgreement(
    setBusy: (Boolean) -> Unit,
    username: String,
    agreement: CitizenRelationshipAgreement,
    onAction: (String) -> Unit,
    reload: () -> Unit,
    setError: (String?) -> Unit
) {
    setBusy(true)
    runCatching { CitizenStateApi.relationshipAction(username, agreement.agreementId, "TERMINATE") }
        .onSuccess { onAction("Agreement termination selected"); reload() }
        .onFailure { setError(it.message) }
    // Reached after a failed call too, since runCatching captures the request's exception.
    setBusy(false)
}
