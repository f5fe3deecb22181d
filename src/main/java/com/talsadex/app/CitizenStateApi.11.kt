package com.talsadex.app

import org.json.JSONObject

// Requests for citizen participation, integrity reports and legislation.
object CitizenStateApi {

    suspend fun submitParticipation(username: String, type: String, body: String): CitizenParticipationSubmission {
        val json = request("citizen_participation_submit", method = "POST", username = username, body = JSONObject().put("submission_type", type).put("body", body))
        // A missing "submission" object throws; missing fields inside it become "".
        val submission = json.getJSONObject("submission")
        return CitizenParticipationSubmission(submission.optString("submission_id"), submission.optString("submission_type"), submission.optString("body"), submission.optString("status"), submission.optString("created_at"), submission.optString("updated_at"))
    }

    /**
     * note is always sent, as "" when the caller gives none.
     */
    suspend fun respondParticipation(username: String, itemId: String, value: String, note: String = ""): CitizenParticipationResponse {
        val json = request("citizen_participation_response", method = "POST", username = username, body = JSONObject().put("item_id", itemId).put("response_value", value).put("note", note))
        val response = json.getJSONObject("response")
        return CitizenParticipationResponse(response.optString("response_id"), response.optString("item_id"), response.optString("response_value"), response.optString("note"), response.optString("created_at"), response.optString("updated_at"))
    }

    suspend fun integrityReports(username: String): List<CitizenIntegrityReport> {
        // A response without "reports" yields an empty list.
        val reports = request("citizen_integrity", username = username).optJSONArray("reports") ?: return emptyList()
        return buildList {
            for (i in 0 until reports.length()) {
                val item = reports.getJSONObject(i)
                add(CitizenIntegrityReport(item.optString("report_id"), item.optString("case_id"), item.optString("subject_type"), item.optString("subject_id"), item.optString("subject_label"), item.optString("allegation"), item.optString("triage_state"), item.optString("status"), item.optString("protection_state"), item.optString("created_at"), item.optString("updated_at")))
            }
        }
    }

    suspend fun submitIntegrityReport(username: String, subjectType: String, subjectId: String, subjectLabel: String, allegation: String, anonymous: Boolean, confidential: Boolean): String {
        // source_type is always "CITIZEN" here; callers cannot set it.
        val body = JSONObject().put("subject_type", subjectType).put("subject_id", subjectId).put("subject_label", subjectLabel).put("allegation", allegation).put("anonymous", anonymous).put("confidential", confidential).put("source_type", "CITIZEN")
        // The case id is read from camelCase "caseId"; if it is absent the caller gets "" rather
        // than an error.
        return request("citizen_integrity_report", method = "POST", username = username, body = body).optString("caseId")
    }

    suspend fun legislation(): List<CitizenLegislativeMatter> {
        // Unlike integrityReports, a response without "matters" throws instead of giving an empty
        // list.
        val matters = request("citizen_legislation").getJSONArray("matters")
        return buildList {
            for (i in 0 until matters.length()) {
                val item = matters.getJSONObject(i)
                val events = mutableListOf<CitizenLegislativeEvent>()
                // A matter without an "events" array gets an empty event list.
                val eventArray = item.optJSONArray("events")
                if (eventArray != null) {
                    for (j in 0 until eventArray.length()) {
                        val event = eventArray.getJSONObject(j)
                        events.add(CitizenLegislativeEvent(event.optString("event_type"), event.optString("title"), event.optString("detail"), event.optString("effective_at")))
                    }
                }
                // A missing matter_id or title throws and aborts the whole list; other fields fall
                // back to "". public_input_open counts as open only when it equals 1, and a
                // missing value reads as 0, so false.
                add(CitizenLegislativeMatter(item.getString("matter_id"), item.getString("title"), item.optString("matter_type"), item.optString("current_stage"), item.optString("status"), item.optString("plain_summary"), item.optString("why_considered"), item.optInt("public_input_open", 0) == 1, item.optString("hearing_at"), item.optString("outcome"), events))
            }
        }
    }

    suspend fun submitLegislationInput(username: String, matterId: String, type: String, body: String): String {
        val json = request("citizen_legislation_submission", method = "POST", username = username, body = JSONObject().put("matter_id", matterId).put("submission_type", type).put("body", body))
        // getString throws if "submissionId" is missing, so the caller never receives an empty id.
        return json.getString("submissionId")
    }
}
