/*
 * Accepts the relationship agreement for a process through CitizenStateApi, then either reports
 * success and reloads or passes on the failure message, clearing busy afterwards.
 */
package com.talsadex.app

suspend fun acceptExactAgreement(
    onBusy: (Boolean) -> Unit,
    username: String,
    process: CitizenOfficialProcess,
    onAction: (String) -> Unit,
    onReload: () -> Unit,
    onError: (String?) -> Unit
) {
    onBusy(true)
    runCatching { CitizenStateApi.acceptRelationshipAgreement(username, process.id) }
        .onSuccess {
            onAction("Relationship Agreement accepted")
            onReload()
        }
        .onFailure { onError(it.message) }
    onBusy(false)
}
