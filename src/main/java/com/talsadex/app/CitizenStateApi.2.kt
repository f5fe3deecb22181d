package com.talsadex.app

import java.io.IOException
import org.json.JSONObject

// Loads the state directory, creates citizen cases with an offline fallback,
// checks pending offline cases and loads public events.
object CitizenStateApi {
    suspend fun stateDirectory(): List<CitizenStateDirectoryEntry> {
        val data = request(action = "state_directory")
        // A reply without a states array gives an empty directory.
        val states = data.optJSONArray("states") ?: return emptyList()
        return (0 until states.length()).map { index ->
            val x = states.getJSONObject(index)
            // For the fields filtered with takeIf, a JSON null read as the text "null" becomes an
            // empty string. The nullable ints are null when the key is missing or null. The
            // capacity, replication and independence fields take their default only when the key
            // is absent.
            CitizenStateDirectoryEntry(
                stateId = x.optString("stateId"),
                predecessorCountry = x.optString("predecessorCountry"),
                officialStateName = x.optString("officialStateName"),
                formalStateName = x.optString("formalStateName"),
                primaryAnimal = x.optString("primaryAnimal"),
                taxonomicGroup = x.optString("taxonomicGroup"),
                region = x.optString("region"),
                recognitionSet = x.optString("recognitionSet"),
                confidence = x.optString("confidence"),
                governmentName = x.optString("governmentName").takeIf { it != "null" }.orEmpty(),
                governmentStatus = x.optString("governmentStatus"),
                stateHealth = if (x.isNull("stateHealth")) null else x.optInt("stateHealth"),
                stateHealthBand = x.optString("stateHealthBand").takeIf { it != "null" }.orEmpty(),
                stateHealthUpdatedAt = x.optString("stateHealthUpdatedAt").takeIf { it != "null" }.orEmpty(),
                currentScenario = x.optString("currentScenario").takeIf { it != "null" }.orEmpty(),
                transitionMandateStatus = x.optString("transitionMandateStatus"),
                publicMandateStatus = x.optString("publicMandateStatus"),
                financialStatus = x.optString("financialStatus"),
                ciLevel = if (x.isNull("ciLevel")) null else x.optInt("ciLevel"),
                ciLabel = x.optString("ciLabel").takeIf { it != "null" }.orEmpty(),
                currentPresence = x.optString("currentPresence").takeIf { it != "null" }.orEmpty(),
                nextStage = x.optString("nextStage").takeIf { it != "null" }.orEmpty(),
                readinessStatus = x.optString("readinessStatus"),
                statusDataState = x.optString("statusDataState"),
                statusSource = x.optString("statusSource").takeIf { it != "null" }.orEmpty(),
                nameRegistryVersion = x.optString("nameRegistryVersion"),
                updatedAt = x.optString("updatedAt"),
                capacityPassivityStatus = x.optString("capacityPassivityStatus", "UNVERIFIED"),
                capacitySufferingStatus = x.optString("capacitySufferingStatus", "UNVERIFIED"),
                capacityGrowthStatus = x.optString("capacityGrowthStatus", "UNVERIFIED"),
                capacityTriggerStatus = x.optString("capacityTriggerStatus", "UNVERIFIED"),
                capacityInterventionState = x.optString("capacityInterventionState", "NOT_ACTIVE"),
                capacityCaseId = x.optString("capacityCaseId"),
                replicationState = x.optString("replicationState", "NOT_ACTIVE"),
                replicationInstanceId = x.optString("replicationInstanceId"),
                independenceState = x.optString("independenceState", "NOT_ACTIVE")
            )
        }
    }

    suspend fun createCase(username: String, serviceId: String): String {
        // Pending offline cases are pushed first; any failure while syncing is swallowed so it
        // never blocks creating this case.
        runCatching { syncOfflineQueue(username) }
        // The id is made on the device so the same case_id travels in the online request and in
        // the queued copy, and the caller gets a usable id either way.
        val caseId = CitizenOfflineQueue.newCaseId()
        val queuedOperation = CitizenOfflineOperation(
            operationId = CitizenOfflineQueue.newOperationId(),
            username = username,
            action = "citizen_cases",
            caseId = caseId,
            body = JSONObject()
                .put("service_id", serviceId)
                .put("origin_channel", "APP")
                .put("case_id", caseId),
            createdAt = System.currentTimeMillis()
        )
        // Only an IOException falls back to the queue; any other failure propagates and nothing is
        // queued.
        val online = try {
            request("citizen_cases", "POST", username, queuedOperation.body, queuedOperation, "AUTOMATED")
        } catch (_: IOException) {
            null
        }
        // A reply without case.case_id throws here and is not queued either.
        if (online != null) return online.getJSONObject("case").getString("case_id")
        // The queued copy keeps the operation and case ids but is marked DISCONNECTED instead of
        // APP.
        CitizenOfflineQueue.enqueue(
            queuedOperation.copy(
                body = JSONObject()
                    .put("service_id", serviceId)
                    .put("origin_channel", "DISCONNECTED")
                    .put("case_id", caseId)
            )
        )
        return caseId
    }

    /**
     * Checks the whole queue, not just one user's entries.
     */
    fun isPendingOfflineCase(caseId: String): Boolean = CitizenOfflineQueue.pending().any { it.caseId == caseId }

    fun pendingOfflineCount(username: String): Int = CitizenOfflineQueue.count(username)

    /**
     * Missing keys become empty strings, and expected_attendance becomes 0.
     */
    private fun publicEvent(x: JSONObject) = CitizenPublicEvent(
        eventId = x.optString("event_id"),
        caseId = x.optString("case_id"),
        eventType = x.optString("event_type"),
        themeClass = x.optString("theme_class"),
        title = x.optString("title"),
        organizerLabel = x.optString("organizer_label"),
        locationText = x.optString("location_text"),
        routeSummary = x.optString("route_summary"),
        startsAt = x.optString("starts_at"),
        endsAt = x.optString("ends_at"),
        expectedAttendance = x.optInt("expected_attendance"),
        noisePlan = x.optString("noise_plan"),
        sanitationPlan = x.optString("sanitation_plan"),
        emergencyAccessPlan = x.optString("emergency_access_plan"),
        safetyPlan = x.optString("safety_plan"),
        organizerDuties = x.optString("organizer_duties"),
        neutralityState = x.optString("neutrality_state"),
        permitState = x.optString("permit_state"),
        decisionReason = x.optString("decision_reason"),
        objectiveFindings = x.optString("objective_findings"),
        comparableEventBasis = x.optString("comparable_event_basis")
    )

    suspend fun publicEvents(username: String): List<CitizenPublicEvent> {
        val data = request(action = "citizen_public_event", username = username)
        val events = data.optJSONArray("events")
        // A reply without an events array gives an empty list.
        return if (events == null) emptyList() else (0 until events.length()).map { publicEvent(events.getJSONObject(it)) }
    }

}
