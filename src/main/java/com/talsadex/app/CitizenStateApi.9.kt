package com.talsadex.app

import org.json.JSONObject

// Suspend calls that read and change a citizen's hospital intake and health records.
class CitizenStateApi {

    suspend fun hospitalAcceptanceStatus(username: String): JSONObject =
        request("citizen_hospital_intake_status", username = username)

    suspend fun requestHospitalAcceptance(
        username: String,
        facilityId: String,
        serviceCode: String
    ): JSONObject = request(
        "citizen_hospital_intake_create",
        "POST",
        username,
        JSONObject()
            .put("facilityId", facilityId)
            .put("serviceCode", serviceCode)
    )

    /**
     * Each array in the response is optional, and a missing key leaves its list empty.
     * getJSONObject throws if any element is not an object, so one malformed entry fails the whole
     * call instead of being skipped.
     */
    suspend fun healthCare(username: String): CitizenClinicalHealthData {
        val json = request("citizen_health", username = username)
        val appointments = mutableListOf<CitizenHealthAppointment>()
        json.optJSONArray("appointments")?.let { values ->
            for (i in 0 until values.length()) {
                val value = values.getJSONObject(i)
                // Arguments are positional and nearly all Strings, so their order must match the
                // constructor's parameter order. A swap still compiles and silently mixes fields.
                // optString turns a missing key into "".
                appointments.add(CitizenHealthAppointment(
                    value.optString("appointment_id"), value.optString("case_id"), value.optString("facility_id"), value.optString("facility_name"),
                    value.optString("clinic_label"), value.optString("appointment_type"), value.optString("scheduled_at"), value.optString("appointment_state"), value.optString("reason")
                ))
            }
        }
        val encounters = mutableListOf<CitizenHealthEncounter>()
        json.optJSONArray("encounters")?.let { values ->
            for (i in 0 until values.length()) {
                val value = values.getJSONObject(i)
                encounters.add(CitizenHealthEncounter(
                    value.optString("encounter_id"), value.optString("case_id"), value.optString("facility_name"), value.optString("encounter_type"),
                    value.optString("triage_level"), value.optString("encounter_state"), value.optString("location_label"), value.optString("admitted_at"),
                    value.optString("discharged_at"), value.optString("disposition")
                ))
            }
        }
        val diagnostics = mutableListOf<CitizenHealthDiagnostic>()
        json.optJSONArray("diagnostics")?.let { values ->
            for (i in 0 until values.length()) {
                val value = values.getJSONObject(i)
                // optInt gives 0 for a missing key, so only a critical_flag of exactly 1 marks the
                // result critical.
                diagnostics.add(CitizenHealthDiagnostic(
                    value.optString("diagnostic_id"), value.optString("case_id"), value.optString("diagnostic_type"), value.optString("study_label"),
                    value.optString("diagnostic_state"), value.optInt("critical_flag") == 1, value.optString("result_summary"), value.optString("resulted_at"),
                    value.optString("acknowledged_at")
                ))
            }
        }
        val prescriptions = mutableListOf<CitizenHealthPrescription>()
        json.optJSONArray("prescriptions")?.let { values ->
            for (i in 0 until values.length()) {
                val value = values.getJSONObject(i)
                prescriptions.add(CitizenHealthPrescription(
                    value.optString("prescription_id"), value.optString("case_id"), value.optString("medication"), value.optString("dose_label"),
                    value.optString("route_label"), value.optString("frequency_label"), value.optString("duration_label"), value.optString("prescription_state"),
                    value.optString("prescribed_at"), value.optString("dispensed_at")
                ))
            }
        }
        val referrals = mutableListOf<CitizenHealthReferral>()
        json.optJSONArray("referrals")?.let { values ->
            for (i in 0 until values.length()) {
                val value = values.getJSONObject(i)
                referrals.add(CitizenHealthReferral(
                    value.optString("referral_id"), value.optString("case_id"), value.optString("source_facility"), value.optString("destination_facility"),
                    value.optString("required_capability"), value.optString("referral_type"), value.optString("priority"), value.optString("referral_state"),
                    value.optString("transport_mode"), value.optString("reason"), value.optString("requested_at")
                ))
            }
        }
        val facilities = mutableListOf<CitizenHealthFacility>()
        json.optJSONArray("facilities")?.let { values ->
            for (i in 0 until values.length()) {
                val value = values.getJSONObject(i)
                // As with critical_flag, emergency_capable counts only when it is 1, and a missing
                // key means false.
                facilities.add(CitizenHealthFacility(
                    value.optString("facility_id"), value.optString("name"), value.optString("facility_type"), value.optString("address_label"),
                    value.optInt("emergency_capable") == 1, value.optString("trauma_level")
                ))
            }
        }
        val requests = mutableListOf<CitizenHealthRequest>()
        json.optJSONArray("requests")?.let { values ->
            for (i in 0 until values.length()) {
                val value = values.getJSONObject(i)
                requests.add(CitizenHealthRequest(
                    value.optString("request_id"), value.optString("request_type"), value.optString("facility_id"), value.optString("clinic_label"),
                    value.optString("preferred_at"), value.optString("request_state"), value.optString("reason"), value.optString("decision_note"),
                    value.optString("resulting_appointment_id")
                ))
            }
        }
        // Lists are passed in constructor order; swapping two of them would not compile only if
        // their element types differ, which they do here.
        return CitizenClinicalHealthData(appointments, encounters, diagnostics, prescriptions, referrals, facilities, requests)
    }

    /**
     * The JSON returned by these write calls is ignored, so a change shows up only on a later read
     * such as healthCare.
     */
    suspend fun bookHealthAppointment(username: String, facilityId: String, clinic: String, type: String, scheduledAt: String, reason: String) { request(
        "citizen_health_appointment", "POST", username,
        JSONObject().put("facility_id", facilityId).put("clinic_label", clinic).put("appointment_type", type).put("scheduled_at", scheduledAt).put("reason", reason)
    ) }
    suspend fun withdrawHealthRequest(username: String, id: String) { request("citizen_health_request_withdraw", "POST", username, JSONObject().put("request_id", id)) }
    /**
     * This call shares the submit endpoint with rescheduling, and request_type alone tells them
     * apart.
     */
    suspend fun reportHealthArrival(username: String, appointmentId: String) { request("citizen_health_request_submit", "POST", username, JSONObject().put("request_type", "ARRIVAL").put("appointment_id", appointmentId)) }
    /**
     * preferredAt is sent as given; the string is not parsed or checked here.
     */
    suspend fun rescheduleHealthAppointment(username: String, appointmentId: String, preferredAt: String, reason: String) { request(
        "citizen_health_request_submit", "POST", username,
        JSONObject().put("request_type", "RESCHEDULE").put("appointment_id", appointmentId).put("preferred_at", preferredAt).put("reason", reason)
    ) }
    suspend fun cancelHealthAppointment(username: String, appointmentId: String) { request("citizen_health_appointment_cancel", "POST", username, JSONObject().put("appointment_id", appointmentId)) }

}
