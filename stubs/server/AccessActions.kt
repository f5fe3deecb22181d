// Stand-in for the state's servers: the Access area (cases and case actions, justice record and its four
// actions, the calling profile, state directory, public portal, law, enacted-act services, RESCUELINK SOS),
// answered from what each user stored and from stubs/seed/access.json and stubs/seed/catalog.json.
package com.talsadex.stubs

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/**
 * Registers the portal and SOS handlers on one Actions builder. Reference data comes from the
 * access and catalog seeds, while cases, the justice record and SOS calls live in
 * StubServer.records under the caller's username. Creating a case or an SOS call first searches
 * that list, under a lock on it, for the client's case_id or requestId, and returns the stored
 * object when one is found. Later actions fetch the object by id, answer 404 when it is absent,
 * and change it in place, so the next read shows the change. Each justice operation edits only the
 * user's copy of the seeded record, which the first justice() call makes.
 */
private const val PORTAL = "state.citizen-portal.example state.example"
private const val SOS = "state.rescuelink.example"

private fun now() = Instant.now().toString()
private fun JSONArray.objects() = (0 until length()).map(::getJSONObject)
private fun access(key: String) = StubServer.seed("access").get(key)
private fun event(title: String) = JSONObject().put("at", now()).put("title", title)

/** The user's case [caseId]; 404 if none. */
private fun Call.case(caseId: String) = record("case", "case_id", caseId)

/** The user's justice record: the seeded record, copied on first read so the user's answers change only it. */
private fun Call.justice(): JSONObject = StubServer.records(me.username, "justice").let { list ->
    synchronized(list) { list.firstOrNull() ?: JSONObject(access("justice").toString()).also { list.add(it) } }
}

/** The item of [section] in the user's justice record whose [idField] is [id]; 404 if none. */
private fun Call.justiceItem(section: String, idField: String, id: String): JSONObject =
    justice().getJSONArray(section).objects().firstOrNull { it.optString(idField) == id } ?: throw Fail(404, "No $section item $id")

private fun Call.sosCall(callId: String) = record("sos", "callId", callId)

object AccessActions : Actions({
    // A replayed offline case carries the case_id it was queued with, so it is stored once.
    post(PORTAL, "citizen_cases") { call ->
        val (serviceId, caseId) = call.need("service_id", "case_id")
        val catalog = StubServer.seed("catalog")
        val service = catalog.getJSONArray("services").objects().firstOrNull { it.optString("service_id") == serviceId }
            ?: throw Fail(404, "No service $serviceId")
        val agency = catalog.getJSONArray("functions").objects().firstOrNull { it.optString("citizen_label") == service.optString("domain") }
            ?.optString("agency_name") ?: "State service desk"
        val cases = StubServer.records(call.me.username, "case")
        val case = synchronized(cases) {
            cases.firstOrNull { it.optString("case_id") == caseId } ?: JSONObject().put("case_id", caseId).put("service_id", serviceId)
                .put("service_name", service.optString("name")).put("domain", service.optString("domain")).put("lead_agency", agency)
                .put("execution_stage", "INTAKE").put("citizen_status", "RECEIVED").put("state", "OPEN")
                .put("origin_channel", call.param("origin_channel")).put("updated_at", now())
                .put("offline_operation", call.headers?.get("X-TALSADEX-OFFLINE-OPERATION")).put("operation_mode", call.headers?.get("X-TALSADEX-OPERATION-MODE"))
                .put("events", JSONArray().put(event("Case opened with $agency")))
                .put("offers", JSONArray((access("offers") as JSONObject).optJSONArray(service.optString("payment_rule"))?.toString() ?: "[]"))
                .put("citizen_actions", JSONArray().put("respond").put("provide_information"))
                .also { cases.add(it) }
        }
        JSONObject().put("case", case)
    }
    get(PORTAL, "citizen_cases") { call -> JSONObject().put("cases", call.list("case")) }
    get(PORTAL, "citizen_case_detail") { call -> JSONObject().put("detail", call.case(call.need("case_id")[0])) }
    post(PORTAL, "citizen_case_action") { call ->
        val (caseId, type) = call.need("case_id", "type")
        val case = call.case(caseId)
        when (type) {
            "acknowledge" -> case.put("acknowledged_at", now()).put("citizen_status", "ACKNOWLEDGED")
            "select_offer" -> {
                val offers = case.getJSONArray("offers").objects()
                val chosen = offers.firstOrNull { it.optString("offer_id") == call.need("offer_id")[0] } ?: throw Fail(404, "No offer ${call.param("offer_id")}")
                offers.forEach { it.put("selected", it === chosen) }
                case.put("execution_stage", "FULFILMENT")
            }
            else -> {
                val text = call.need("text")[0]
                case.getJSONArray("events").put(event("${type.replace('_', ' ')}: $text").put("label", call.param("label")))
                case.put("citizen_status", "RESPONDED")
            }
        }
        case.getJSONArray("events").put(event(type.replace('_', ' ')))
        JSONObject().put("case", case.put("updated_at", now()))
    }

    get(PORTAL, "citizen_justice") { call -> call.justice() }
    // The four justice actions share citizen_justice_action; the payload's "operation" tells them apart.
    post(PORTAL, "citizen_justice_action") { call ->
        when (call.need("operation")[0]) {
            "ACKNOWLEDGE" -> JSONObject().put("notice", call.justiceItem("notices", "notice_id", call.need("notice_id")[0]).put("status", "ACKNOWLEDGED"))
            "RESPOND" -> {
                val (noticeId, note) = call.need("notice_id", "note")
                JSONObject().put("notice", call.justiceItem("notices", "notice_id", noticeId).put("status", "RESPONDED").put("citizen_response", note))
            }
            "CONTEST_TICKET" -> {
                val ticket = call.justiceItem("tickets", "ticket_id", call.need("ticket_id")[0])
                JSONObject().put("ticket", ticket.put("ticket_status", "CONTESTED").put("contest_note", call.param("note")))
            }
            "REQUEST_COUNSEL" -> {
                val custody = call.justiceItem("custody", "custody_id", call.need("custody_id")[0])
                JSONObject().put("custody", custody.put("counsel_requested_at", now()))
            }
            "POLICE_COMPLAINT" -> {
                val (actionId, text) = call.need("related_action_id", "complaint_text")
                val action = call.justiceItem("actions", "action_id", actionId)
                val complaint = JSONObject().put("complaint_id", StubServer.newId("complaint")).put("case_id", StubServer.newId("case"))
                    .put("related_case_id", action.optString("case_id")).put("related_action_id", actionId).put("complaint_text", text)
                    .put("preservation_state", "EVIDENCE_PRESERVED").put("review_state", "RECEIVED").put("finding", "").put("appeal_state", "NOT_OPEN")
                    .put("updated_at", now())
                call.justice().getJSONArray("complaints").put(complaint)
                JSONObject().put("complaint", complaint)
            }
            else -> throw Fail(400, "Unknown justice operation ${call.param("operation")}")
        }
    }

    get(PORTAL, "citizen_nature") { access("nature") as JSONObject }
    get(PORTAL, "state_directory") { JSONObject().put("states", access("states")) }
    get(PORTAL, "citizen_law") { JSONObject().put("provisions", access("law")) }
    get(PORTAL, "public_portal") { call ->
        val section = call.need("section")[0]
        val items = (access("public_portal") as JSONObject).optJSONArray(section) ?: throw Fail(404, "No public section $section")
        JSONObject().put("section", section).put("release", JSONObject().put("version", StubServer.seed("catalog").getJSONObject("release").getString("version"))).put("items", items)
    }
    get("state.civic-portal.example", "act_implementation", public = true) { JSONObject().put("acts", access("acts")) }

    // One SOS call per requestId, so a resend returns the call already made.
    post(SOS, "emergency911_create") { call ->
        val (requestId, department) = call.need("requestId", "department")
        val calls = StubServer.records(call.me.username, "sos")
        val sos = synchronized(calls) {
            calls.firstOrNull { it.optString("requestId") == requestId } ?: JSONObject().put("requestId", requestId).put("department", department)
                .put("callId", StubServer.newId("call")).put("caseId", StubServer.newId("sos")).put("status", "RECEIVED")
                .put("messages", JSONArray()).put("created_at", now()).also { calls.add(it) }
        }
        JSONObject().put("sos", sos).put("onlineOperators", 0)
    }
    post(SOS, "emergency911_location") { call ->
        val (callId, latitude, longitude) = call.need("callId", "latitude", "longitude")
        JSONObject().put("sos", call.sosCall(callId).put("location", JSONObject().put("latitude", latitude.toDouble()).put("longitude", longitude.toDouble()).put("accuracyM", call.param("accuracyM"))))
    }
    post(SOS, "emergency911_message") { call ->
        val (callId, body) = call.need("callId", "body")
        if (body.length > 2000) throw Fail(400, "A message is at most 2000 characters")
        val sos = call.sosCall(callId)
        sos.getJSONArray("messages").put(JSONObject().put("actor_type", "citizen").put("body", body).put("created_at", now()))
        JSONObject().put("sos", sos)
    }
    get(SOS, "emergency911_status") { call ->
        val sos = call.sosCall(call.need("callId")[0])
        JSONObject().put("sos", sos).put("onlineOperators", 0).put("messages", sos.getJSONArray("messages"))
    }
})
