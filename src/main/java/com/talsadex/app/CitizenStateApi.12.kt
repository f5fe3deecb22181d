package com.talsadex.app

import org.json.JSONObject

// Justice record, notice and ticket actions, the complaint and custody flows,
// and anonymous and confidential disputes.
class CitizenStateApi {

    /**
     * Each section is parsed on its own, and a missing array yields an empty list. A response with
     * none of the keys still returns a record, just with every list empty.
     */
    suspend fun justice(username: String): CitizenJusticeData {
        val response = request("citizen_justice", username = username)
        // Any element that is not a JSON object makes getJSONObject throw, which fails the whole
        // call. Missing string fields become empty strings.
        val notices =
            response.optJSONArray("notices")?.let { array ->
                List(array.length()) { index ->
                    val item = array.getJSONObject(index)
                    // A missing or non-numeric escalation_level reads as 0.
                    CitizenPoliceNotice(
                        item.optString("notice_id"),
                        item.optString("case_id"),
                        item.optString("notice_level"),
                        item.optString("title"),
                        item.optString("reason"),
                        item.optString("decisive_facts"),
                        item.optString("correction_deadline"),
                        item.optInt("escalation_level"),
                        item.optString("next_consequence"),
                        item.optString("status"),
                    )
                }
            }.orEmpty()
        val tickets =
            response.optJSONArray("tickets")?.let { array ->
                List(array.length()) { index ->
                    val item = array.getJSONObject(index)
                    // Amount becomes null when the key is absent or JSON null. A present but
                    // non-numeric value gives NaN from optDouble, not null.
                    CitizenPoliceTicket(
                        item.optString("ticket_id"),
                        item.optString("case_id"),
                        item.optString("rule_id"),
                        item.optString("description"),
                        if (item.isNull("amount")) null else item.optDouble("amount"),
                        item.optString("currency"),
                        item.optString("ticket_status"),
                        item.optString("due_at"),
                    )
                }
            }.orEmpty()
        val actions =
            response.optJSONArray("actions")?.let { array ->
                List(array.length()) { index ->
                    val item = array.getJSONObject(index)
                    CitizenPoliceAction(
                        item.optString("action_id"),
                        item.optString("case_id"),
                        item.optString("action_type"),
                        item.optString("stated_reason"),
                        item.optString("officer_id"),
                        item.optString("location_text"),
                        item.optString("occurred_at"),
                        item.optString("citizen_visibility"),
                    )
                }
            }.orEmpty()
        val custody =
            response.optJSONArray("custody")?.let { array ->
                List(array.length()) { index ->
                    val item = array.getJSONObject(index)
                    CitizenPoliceCustody(
                        item.optString("custody_id"),
                        item.optString("case_id"),
                        item.optString("custody_state"),
                        item.optString("authority_ids"),
                        item.optString("alleged_offenses"),
                        item.optString("facility_label"),
                        item.optString("detention_deadline"),
                        item.optString("counsel_requested_at"),
                        item.optJSONArray("timeline")?.let { timeline ->
                            List(timeline.length()) { eventIndex ->
                                val event = timeline.getJSONObject(eventIndex)
                                // A custody entry without a "timeline" array gets an empty event
                                // list. authority_ids and alleged_offenses are read as single
                                // strings, not arrays.
                                CitizenCustodyEvent(
                                    event.optString("event_type"),
                                    event.optString("from_state"),
                                    event.optString("to_state"),
                                    event.optString("authority_basis"),
                                    event.optString("location_label"),
                                    event.optString("event_at"),
                                )
                            }
                        }.orEmpty(),
                    )
                }
            }.orEmpty()
        val complaints =
            response.optJSONArray("complaints")?.let { array ->
                List(array.length()) { index ->
                    val item = array.getJSONObject(index)
                    CitizenPoliceComplaint(
                        item.optString("complaint_id"),
                        item.optString("case_id"),
                        item.optString("related_case_id"),
                        item.optString("related_action_id"),
                        item.optString("preservation_state"),
                        item.optString("review_state"),
                        item.optString("finding"),
                        item.optString("appeal_state"),
                        item.optString("updated_at"),
                    )
                }
            }.orEmpty()
        // True only when a policy is present and explicitly turns the physical default off.
        val physicalDefaultOff = response.optJSONObject("policy")?.optBoolean("physicalDefault", true) == false
        return CitizenJusticeData(
            notices = notices,
            tickets = tickets,
            actions = actions,
            custody = custody,
            complaints = complaints,
            physicalDefault = physicalDefaultOff,
        )
    }

    /**
     * Notice actions, ticket contests, counsel requests and complaints all share one endpoint. The
     * "action" field tells them apart, and the action text is sent unchecked here.
     */
    suspend fun justiceNoticeAction(username: String, noticeId: String, action: String, note: String = "") {
        request(
            "citizen_justice_action",
            method = "POST",
            username = username,
            body = JSONObject().put("action", action).put("notice_id", noticeId).put("note", note),
        )
    }

    /**
     * The note key is always sent, as an empty string when no note is given.
     */
    suspend fun contestTicket(username: String, ticketId: String, note: String = "") {
        request(
            "citizen_justice_action",
            method = "POST",
            username = username,
            body = JSONObject().put("action", "CONTEST_TICKET").put("ticket_id", ticketId).put("note", note),
        )
    }

    suspend fun requestCounsel(username: String, custodyId: String) {
        request(
            "citizen_justice_action",
            method = "POST",
            username = username,
            body = JSONObject().put("action", "REQUEST_COUNSEL").put("custody_id", custodyId),
        )
    }

    suspend fun policeComplaint(username: String, relatedCaseId: String, relatedActionId: String, text: String) {
        request(
            "citizen_justice_action",
            method = "POST",
            username = username,
            body =
                JSONObject()
                    .put("action", "POLICE_COMPLAINT")
                    .put("related_case_id", relatedCaseId)
                    .put("related_action_id", relatedActionId)
                    .put("complaint_text", text),
        )
    }

    suspend fun anonymousDisputeCatalog(): List<Pair<String, String>> {
        val response = request("dispute_catalog")
        // Categories are nested under "disputes". If either level is missing, the result is an
        // empty catalog. Pairs are code to label, in the order the server sends them.
        return response.optJSONObject("disputes")?.optJSONArray("categories")?.let { categories ->
            List(categories.length()) { index ->
                val item = categories.getJSONObject(index)
                item.optString("code") to item.optString("label")
            }
        }.orEmpty()
    }

    /**
     * Sends the same body fields as anonymousDisputeCreate, plus the username. The location goes
     * out under "location_text", and the raw response is returned.
     */
    suspend fun confidentialDisputeCreate(
        username: String,
        category: String,
        summary: String,
        narrative: String,
        location: String,
        occurredAt: String,
        desiredResolution: String,
    ): JSONObject =
        request(
            "confidential_dispute_create",
            method = "POST",
            username = username,
            body = JSONObject()
                .put("category", category)
                .put("summary", summary)
                .put("narrative", narrative)
                .put("location_text", location)
                .put("occurred_at", occurredAt)
                .put("desired_resolution", desiredResolution),
        )

    /**
     * No username is passed, so the request carries no account name.
     */
    suspend fun anonymousDisputeCreate(
        category: String,
        summary: String,
        narrative: String,
        location: String,
        occurredAt: String,
        desiredResolution: String,
    ): JSONObject =
        request(
            "anonymous_dispute_create",
            method = "POST",
            body = JSONObject()
                .put("category", category)
                .put("summary", summary)
                .put("narrative", narrative)
                .put("location_text", location)
                .put("occurred_at", occurredAt)
                .put("desired_resolution", desiredResolution),
        )

    /**
     * The receipt token is the only identifier sent, and it goes in a POST body.
     */
    suspend fun anonymousDisputeStatus(receiptToken: String): JSONObject {
        val response = request("anonymous_dispute_status", method = "POST", body = JSONObject().put("receipt_token", receiptToken))
        // getJSONObject throws a JSONException when "dispute" is missing or not an object, unlike
        // the opt lookups elsewhere that fall back to empty values.
        return response.getJSONObject("dispute")
    }
}
