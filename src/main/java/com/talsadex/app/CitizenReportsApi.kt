package com.talsadex.app


/** The kinds of report that can be queued while offline, with the action each is sent as. */
internal enum class ReportKind(val action: String) { ENVIRONMENT("environment_report") }

/**
 * Reports written while offline. They wait in CitizenOfflineQueue under the signed-in user and are
 * sent with the queue's other operations when the server answers again.
 */
internal object CitizenReportsApi {
    fun enqueue(kind: ReportKind, receipt: String, location: String, place: String, detail: String, description: String, attestation: String) {
        CitizenOfflineQueue.enqueue(
            CitizenOfflineOperation(
                operationId = CitizenOfflineQueue.newOperationId(),
                owner = CitizenAccountSession.currentUsername(),
                targetAction = kind.action,
                caseId = CitizenOfflineQueue.newCaseId(),
                payload = CitizenEnvironmentApi.reportBody(kind.name, receipt, location, place, detail, description, attestation),
                createdAt = System.currentTimeMillis(),
            )
        )
    }
}
